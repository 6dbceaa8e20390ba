/*
 * Replaces the app's Application in tests and, after each test, polls every 20 ms for up to 10
 * seconds until Host.backgroundTasksRunning turns false; on timeout it simply returns.
 */
package fi.lanrovia.hbx.api;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import fi.lanrovia.hbx.api.app.LanroviaMobileApplication;

/**
 * The app's application under Robolectric (robolectric.properties): at the end of a test it lets
 * the background tasks of that test finish, so that none answers into the next test.
 */
public class HostApplication extends LanroviaMobileApplication implements TestLifecycleApplication {

    /**
     * Required by TestLifecycleApplication; nothing is needed before a test.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        long end = System.currentTimeMillis() + 10000;
        while (Host.backgroundTasksRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without failing the test.
                return;
            }
        }
    }
}
