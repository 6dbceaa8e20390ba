/*
 * Records every controller it hands out, and after the test pauses, stops and destroys each one in
 * the order it was started.
 */
package fi.lanrovia.hbx.api;

import android.app.Activity;
import android.content.Intent;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Test rule: starts screens as the app does and closes them when the test ends, as the user
 * leaves them, so nothing of one test runs on in the next.
 */
public class Screens extends ExternalResource {

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    public <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible, so
        // after() may begin with pause.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        started.add(screen);
        return screen;
    }

    /**
     * For tests that need only the activity, not its controller; the screen is still recorded for
     * teardown.
     */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        return controller(type, intent).get();
    }

    @Override
    protected void after() {
        for (ActivityController<? extends Activity> screen : started) {
            screen.pause().stop().destroy();
        }
    }
}
