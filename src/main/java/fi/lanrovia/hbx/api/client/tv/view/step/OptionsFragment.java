/*
 * Generic single-choice step driven by the host activity's intent. The bundle extra under
 * KEY_ARGUMENTS supplies the title, description, breadcrumb and a string array of options. Each
 * option becomes an action whose id is its array index. Clicking one returns RESULT_OK with that
 * index under KEY_SELECTED_OPTION; for example, options {"A", "B", "C"} with "C" chosen return 2.
 */
package fi.lanrovia.hbx.api.client.tv.view.step;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;

import java.util.List;

/**
 * Options step fragment.
 *
 */
public class OptionsFragment extends GuidedStepFragment {
    /**
     * Key of the bundle extra that holds all the other keys below.
     */
    public static final String KEY_ARGUMENTS = "arguments";

    public static final String KEY_OPTIONS = "options";

    public static final String KEY_TITLE = "title";

    public static final String KEY_DESCRIPTION = "description";

    public static final String KEY_BREADCRUMB = "breadcrumb";

    public static final String KEY_SELECTED_OPTION = "selected-option";

    @Override
    public void onCreateActions(@NonNull final List actions,
            final Bundle savedInstanceState) {
        final Intent intent = getActivity().getIntent();

        // The options come from the KEY_ARGUMENTS bundle.
        final String[] options =
                intent.getBundleExtra(KEY_ARGUMENTS).getStringArray(
                    KEY_OPTIONS);

        // A missing options array shows the guidance with no actions.
        if (null != options) {
            for (int i = 0; i < options.length; i++) {
                // The loop index is the action id, so the order of the array defines the value
                // returned on click.
                actions.add(new GuidedAction.Builder(getActivity())
                    .title(options[i])
                    .id(i).build());
            }
        }
    }

    @NonNull
    @Override
    public GuidanceStylist.Guidance onCreateGuidance(
            final Bundle savedInstanceState) {
        final Intent intent = getActivity().getIntent();

        final Bundle bundle = intent.getBundleExtra(KEY_ARGUMENTS);

        // Callers must always pass the arguments bundle; without it the step cannot be built.
        if (bundle == null) {
            throw new IllegalArgumentException(
                    "Expected a bundle of arguments");
        }

        // Absent keys default to empty strings, so the guidance never shows null text.
        final String title = bundle.getString(KEY_TITLE, "");
        final String description = bundle.getString(KEY_DESCRIPTION, "");
        final String breadcrumb = bundle.getString(KEY_BREADCRUMB, "");

        // No icon is shown.
        return new GuidanceStylist.Guidance(title, description, breadcrumb,
                null);
    }

    @Override
    public void onGuidedActionClicked(final GuidedAction action) {
        final Intent result = new Intent();
        // The id came from an int loop index, so narrowing it back to int keeps its value.
        result.putExtra(KEY_SELECTED_OPTION, (int) action.getId());
        getActivity().setResult(Activity.RESULT_OK, result);

        // Ends the step, so the result set above is delivered to the caller.
        finishGuidedStepFragments();
    }
}
