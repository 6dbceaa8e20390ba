// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * What the browse and grid fragments share: a title bar (badge or title, search button) above
 * their content, focus on that content when a top-level screen starts, and a progress bar view
 * shown from prepareEntranceTransition until startEntranceTransition.
 */
public class BaseFragment extends Fragment {
    private final ProgressBarManager progressBarManager = new ProgressBarManager();
    private TitleBar titleBar;

    private CharSequence title;
    private Drawable badge;
    private Integer brandColor;
    private Integer searchAffordanceColor;
    private View.OnClickListener searchClickedListener;

    /** A vertical layout with the title bar on top; the content goes below it. */
    LinearLayout createRootWithTitleBar(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        titleBar = new TitleBar(context);
        titleBar.setTitle(title);
        titleBar.setBadge(badge);
        titleBar.setBrandColor(brandColor);
        titleBar.setSearchColor(searchAffordanceColor);
        titleBar.setSearchListener(searchClickedListener);
        root.addView(titleBar.view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** The content view that takes the focus when a top-level screen starts; null while there is none. */
    View getContentFocusView() {
        return null;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getParentFragment() != null) {
            return;
        }
        // A top-level screen starts with focus in its content rather than on the search button.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null || titleBar == null || getContentFocusView() == null) {
                    return;
                }
                View focused = getActivity().getCurrentFocus();
                if (focused == null || titleBar.view.hasFocus()) {
                    getContentFocusView().requestFocus();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        titleBar = null;
        super.onDestroyView();
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    public void setBadgeDrawable(Drawable drawable) {
        badge = drawable;
        if (titleBar != null) {
            titleBar.setBadge(drawable);
        }
    }

    public void setBrandColor(int color) {
        brandColor = color;
        if (titleBar != null) {
            titleBar.setBrandColor(color);
        }
    }

    public void setSearchAffordanceColor(int color) {
        searchAffordanceColor = color;
        if (titleBar != null) {
            titleBar.setSearchColor(color);
        }
    }

    public void setOnSearchClickedListener(View.OnClickListener listener) {
        searchClickedListener = listener;
        if (titleBar != null) {
            titleBar.setSearchListener(listener);
        }
    }

    public ProgressBarManager getProgressBarManager() {
        return progressBarManager;
    }

    /** Shows the progress bar view; nothing is animated. */
    public void prepareEntranceTransition() {
        progressBarManager.show();
    }

    /** Hides the progress bar view; the content is already shown. */
    public void startEntranceTransition() {
        progressBarManager.hide();
    }
}
