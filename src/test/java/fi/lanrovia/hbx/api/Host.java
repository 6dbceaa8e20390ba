/*
 * Does the Android host's part that Robolectric leaves out: it runs the services the app starts
 * and waits for its background work. settle polls a condition and, between polls, drains the main
 * looper and hands every queued service start to runStartedServices. That method keeps one created
 * controller per service class for the current Application and feeds each start to it with a
 * rising start id. eventService creates the service that the manifest registers for an action.
 */
package fi.lanrovia.hbx.api;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper doing the Android host's part under Robolectric: runs the services the app starts
 * (one instance a service, as Android keeps a started service) and lets background work finish.
 */
public final class Host {

    /**
     * The Application the cached controllers belong to; when the current one differs, the cache is
     * dropped.
     */
    private static Application application;
    /**
     * Created controllers by service class, so a second start of a service reaches the existing
     * instance instead of a new onCreate.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services and never reset, so start ids keep rising from test to test: 1, 2, 3,
     * and so on.
     */
    private static int startId;

    private Host() {
    }

    /** Runs the app's main looper, background tasks and started services until the condition holds. */
    public static void settle(Callable<Boolean> done) throws Exception {
        // Gives up after 30 seconds and checks the condition about every 20 ms; an exception
        // thrown by the condition ends the wait at once.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app's background work did not finish");
            }
            // Looper work may start services and services may post to the looper, so both run each
            // round.
            ShadowLooper.idleMainLooper();
            runStartedServices();
            Thread.sleep(20);
        }
        // One more idle after success lets callbacks posted by the last step run before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** Whether AsyncTasks run or wait on the app's thread pool. */
    public static boolean backgroundTasksRunning() {
        // Only this pool is looked at; a task counts while it runs or is still queued.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }

    /** The app's service for this event (Firebase's), found through the manifest and created as the host does. */
    @SuppressWarnings("unchecked")
    public static Service eventService(String action) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent(action).setPackage(app.getPackageName());
        // Takes the first matching service; with none registered for the action, get(0) throws.
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        // Only create() runs, so onCreate has happened but no start command has been delivered.
        return Robolectric.buildService((Class<? extends Service>) Class.forName(name), event).create().get();
    }

    /** Runs the services the app started since the last call; true when there were any. */
    @SuppressWarnings("unchecked")
    public static boolean runStartedServices() throws ClassNotFoundException {
        // Controllers of an earlier test's Application must not receive this test's starts.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        boolean ran = false;
        Intent intent;
        // Drains the queued start intents in the order they were started; each must name a
        // component, or getComponent() yields null and the lookup throws.
        while ((intent = Shadows.shadowOf(application).getNextStartedService()) != null) {
            ran = true;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // Flags are 0 and startId is pre-incremented, so the first start in the run gets id 1.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return ran;
    }
}
