/*
 * Shows a single guided step chosen by the ACTION extra: LOGOUT shows LogoutFragment and any other
 * Action shows OptionsFragment. Missing extras, or an extra that is not an Action, fall back to
 * LOGOUT.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.app.Activity;
import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;

import com.google.common.base.Optional;

/**
 *
 * Guided step activity.
 *
 */
public class GuidedStepActivity extends Activity {
    /**
     * Callers put one of these values under ACTION; being an enum, it is Serializable and comes
     * back from bundle.get as the same constant.
     */
    public enum Action {
        LOGOUT, OPTIONS
    }

    public static final String ACTION = "action";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final GuidedStepFragment fragment;
        // Yields the extras, or null when the intent has none.
        final Bundle bundle =
                Optional.fromNullable(getIntent().getExtras()).orNull();

        Action action = Action.LOGOUT;

        if (null != bundle) {
            final Object object = bundle.get(ACTION);

            if (object instanceof Action) {
                action = (Action) object;
            }
        }

        // The step is added only on first creation; after recreation the framework restores it.
        if (savedInstanceState == null) {
            switch (action) {
                case LOGOUT:
                    fragment = new LogoutFragment();
                    break;
                default:
                    fragment = new OptionsFragment();
                    break;
            }

            // The step becomes the root, filling the activity's content view.
            GuidedStepFragment.addAsRoot(this, fragment, android.R.id.content);
        }
    }
}
