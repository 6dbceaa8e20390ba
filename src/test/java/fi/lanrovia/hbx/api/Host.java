package fi.lanrovia.hbx.api;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helper doing the Android host's part under Robolectric: runs the services the app starts
 * (one instance a service, as Android keeps a started service) and lets background work finish.
 */
public final class Host {

    private static Application application;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Runs the app's main looper, background tasks and started services until the condition holds. */
    public static void settle(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app's background work did not finish");
            }
            ShadowLooper.idleMainLooper();
            runStartedServices();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the services the app started since the last call; true when there were any. */
    @SuppressWarnings("unchecked")
    public static boolean runStartedServices() throws ClassNotFoundException {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
        }
        boolean ran = false;
        Intent intent;
        while ((intent = Shadows.shadowOf(application).getNextStartedService()) != null) {
            ran = true;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return ran;
    }
}
