/*
 * Confirmation step for logging out. It offers a yes action and a no action, then sets the host
 * activity's result to RESULT_OK for yes and RESULT_CANCELED otherwise. It then closes the guided
 * steps; it does not log anyone out itself, but leaves that to whoever reads the result.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import fi.lanrovia.hbx.api.client.R;

import java.util.List;

/**
 * Logout user.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LogoutFragment extends GuidedStepFragment {
    @Override
    public void onCreateActions(@NonNull final List actions,
            final Bundle savedInstanceState) {
        final Resources resources = getResources();

        final String yes = resources.getString(R.string.general_yes);
        final String no = resources.getString(R.string.general_no);

        // Ids 0 for yes and 1 for no are the values onGuidedActionClicked compares against.
        actions.add(new GuidedAction.Builder(getActivity()).title(yes)
            .id(0L).build());
        actions.add(new GuidedAction.Builder(getActivity()).title(no)
            .id(1L).build());
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(
            final Bundle savedInstanceState) {
        final Resources resources = getResources();

        final String logout = resources.getString(R.string.general_logout);
        final String sure =
                resources.getString(R.string.general_are_you_sure);
        // Guidance takes title, description, breadcrumb and icon in that order, so the question is
        // shown as the description and the breadcrumb is left empty.
        final String desc = "";
        final Drawable icon =
                ContextCompat.getDrawable(getActivity(),
                    R.drawable.tv_logout);

        return new GuidanceStylist.Guidance(logout, sure, desc, icon);
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        // Only id 0 (yes) gives RESULT_OK; id 1, or any other id, gives RESULT_CANCELED.
        getActivity().setResult((action.getId()
                == 0L) ? Activity.RESULT_OK
                        : Activity.RESULT_CANCELED);

        // The step was added as root, so this finishes the host activity, which hands the result
        // to the caller.
        finishGuidedStepFragments();
    }
}
