package fi.lanrovia.hbx.api;

import android.os.AsyncTask;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import fi.lanrovia.hbx.api.app.LanroviaMobileApplication;

/**
 * The app's application under Robolectric (robolectric.properties): at the end of a test it lets
 * the background tasks of that test finish, so that none answers into the next test.
 */
public class HostApplication extends LanroviaMobileApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
