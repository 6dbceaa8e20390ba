// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Shares the details logo with the launching screen: the activity's enter transition is
 * postponed until the logo is bound to an image (or at most one second), and the logo view
 * gets the shared element name.
 */
public class FullWidthDetailsOverviewSharedElementHelper extends FullWidthDetailsOverviewRowPresenter.Listener {
    private static final long MAX_POSTPONE_MS = 1000L;

    private Activity activity;
    private String sharedElementName;
    private boolean started = true;

    public FullWidthDetailsOverviewSharedElementHelper() {
    }

    public void setSharedElementEnterTransition(Activity activity, String sharedElementName) {
        this.activity = activity;
        this.sharedElementName = sharedElementName;
        started = false;
        if (activity != null && sharedElementName != null && Build.VERSION.SDK_INT >= 21) {
            activity.postponeEnterTransition();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startTransition();
                }
            }, MAX_POSTPONE_MS);
        }
    }

    @Override
    public void onBindLogo(FullWidthDetailsOverviewRowPresenter.ViewHolder viewHolder) {
        if (activity == null || sharedElementName == null || started) {
            return;
        }
        View logo = viewHolder.logoHolder.view;
        ViewCompat.setTransitionName(logo, sharedElementName);
        logo.post(new Runnable() {
            @Override
            public void run() {
                startTransition();
            }
        });
    }

    private void startTransition() {
        if (!started) {
            started = true;
            if (activity != null && Build.VERSION.SDK_INT >= 21) {
                activity.startPostponedEnterTransition();
            }
        }
    }
}
