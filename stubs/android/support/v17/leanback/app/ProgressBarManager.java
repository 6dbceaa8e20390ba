// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.app;

import android.view.View;

/** Shows or hides the given progress bar view (VerticalGridFragment shows it while loading). */
public final class ProgressBarManager {
    private View progressBarView;
    private boolean showing;

    ProgressBarManager() {
    }

    public void setProgressBarView(View progressBarView) {
        this.progressBarView = progressBarView;
        apply();
    }

    void show() {
        showing = true;
        apply();
    }

    void hide() {
        showing = false;
        apply();
    }

    private void apply() {
        if (progressBarView != null) {
            progressBarView.setVisibility(showing ? View.VISIBLE : View.GONE);
        }
    }
}
