/*
 * Handles clicks on TVLink items by switching on the link's type. Most types start one browsing
 * screen from the fragment, with a scene-transition bundle and the extras that screen reads, such
 * as mode, title and filter context. LOGOUT starts a guided step for a result from the outermost
 * parent fragment. SYSTEM_INFO shows a dialog fragment instead of starting an activity, and any
 * other type does nothing. The untyped onClick from ClickListener casts to TVLink and delegates.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.Presenter;
import android.support.v4.app.ActivityOptionsCompat;

import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.view.category.CategoryActivity;
import fi.lanrovia.hbx.api.client.tv.view.dialog.SystemInfoDialogFragment;
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.client.tv.view.programs.ProgramsActivity;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;

/**
 * Generic listener for all standard TVLink clicks.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LinkClickListener extends AbstractClickListener {

    public LinkClickListener(Fragment fragment) {
        super(fragment);
    }

    public void onClick(@NonNull TVLink link, @NonNull Presenter.ViewHolder itemViewHolder) {
        switch (link.getType()) {
            // Channel categories open the category screen in channel mode with only a title; no
            // filter context is passed.
            case CHANNEL_CATEGORIES: {
                Intent intent = new Intent(getFragment().getActivity(), CategoryActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("mode", CategoryActivity.Mode.CHANNEL);
                intent.putExtra("title", link.getTitle());
                getFragment().startActivity(intent, options);
                break;
            }
            // The VOD grid receives the link's own filter context, so the grid starts already
            // filtered as the link specifies.
            case VOD_GRID: {
                Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("mode", GridActivity.Mode.VOD);
                intent.putExtra("title", link.getTitle());
                intent.putExtra("filterContext", link.getFilterContext());
                getFragment().startActivity(intent, options);
                break;
            }
            // Both program types share one branch and open the programs screen without a mode
            // extra, so the launched intent differs only in the title and filter context each link
            // carries.
            case PROGRAMS_GRID:
            case EPG_PROGRAMS: {
                Intent intent = new Intent(getFragment().getActivity(), ProgramsActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("title", link.getTitle());
                intent.putExtra("filterContext", link.getFilterContext());
                getFragment().startActivity(intent, options);
                break;
            }
            // Providers use the grid in PROVIDER mode with the link's filter context.
            case EXPLICIT_PROVIDERS: {
                Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("mode", GridActivity.Mode.PROVIDER);
                intent.putExtra("title", link.getTitle());
                intent.putExtra("filterContext", link.getFilterContext());
                getFragment().startActivity(intent, options);
                break;
            }
            // The channel grid, like channel categories, gets no filter context.
            case CHANNEL_GRID: {
                Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("mode", GridActivity.Mode.CHANNEL);
                intent.putExtra("title", link.getTitle());
                getFragment().startActivity(intent, options);
                break;
            }
            case RECORDING_GRID: {
                Intent intent = new Intent(getFragment().getActivity(), GridActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("mode", GridActivity.Mode.RECORDING);
                intent.putExtra("title", link.getTitle());
                intent.putExtra("filterContext", link.getFilterContext());
                getFragment().startActivity(intent, options);
                break;
            }
            // The current/next EPG screen gets only its mode, with no title or filter context.
            case EPG_CURRENT_NEXT: {
                Intent intent = new Intent(getFragment().getActivity(), EpgActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("mode", EpgActivity.Mode.CURRENT_NEXT);
                getFragment().startActivity(intent, options);
                break;
            }
            // The guided step is started for a result, with request code 0, from the root
            // fragment, so the result is delivered back through the outermost fragment rather than
            // a nested child.
            case LOGOUT: {
                Intent intent = new Intent(getFragment().getActivity(), GuidedStepActivity.class);
                Bundle options = ActivityOptionsCompat.makeSceneTransitionAnimation(getFragment().getActivity())
                        .toBundle();
                intent.putExtra("action", GuidedStepActivity.Action.LOGOUT);
                getRootFragment(getFragment()).startActivityForResult(intent, 0, options);
                break;
            }
            // Any dialog already shown under the same tag is dismissed first, so a repeated click
            // replaces it rather than stacking a second dialog; a non-dialog fragment under that
            // tag would make the cast throw.
            case SYSTEM_INFO: {
                FragmentManager fragmentManager = getFragment().getFragmentManager();
                Fragment prevFragment = fragmentManager.findFragmentByTag("system_info_dialog");
                if (prevFragment != null) {
                    ((DialogFragment) prevFragment).dismiss();
                }
                SystemInfoDialogFragment fragment = new SystemInfoDialogFragment();
                fragment.show(fragmentManager, "system_info_dialog");
                break;
            }
            // Link types with no case here are ignored silently.
            default: {
                break;
            }
        }
    }

    /**
     * The cast throws ClassCastException for any item that is not a TVLink.
     */
    @Override
    public void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder) {
        onClick((TVLink) item, itemViewHolder);
    }

    /**
     * Climbs getParentFragment() until it returns null and returns the last fragment reached; a
     * fragment with no parent is returned as is.
     */
    private static Fragment getRootFragment(Fragment f) {
        Fragment parentFragment;

        while ((parentFragment = f.getParentFragment()) != null) {
            f = parentFragment;
        }

        return f;
    }

}
