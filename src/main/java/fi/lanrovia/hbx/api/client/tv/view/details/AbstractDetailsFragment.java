/*
 * Base class for Leanback details screens that share a themed window background. onActivityCreated
 * attaches a BackgroundManager to the activity window and records the display metrics. Subclasses
 * then call updateBackground with an image URI, which is passed on together with the screen width
 * and height. onDestroy releases the manager.
 */
package fi.lanrovia.hbx.api.client.tv.view.details;

import android.net.Uri;
import android.os.Bundle;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.DetailsFragment;
import android.util.DisplayMetrics;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;

public abstract class AbstractDetailsFragment extends DetailsFragment {

    private BackgroundManager backgroundManager;
    private DisplayMetrics displayMetrics;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background);
        backgroundManager.attach(getActivity().getWindow());
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }


    @Override
    public void onDestroy() {
        backgroundManager.release();
        super.onDestroy();
    }


    /**
     * Callable only after onActivityCreated has run, since backgroundManager and displayMetrics
     * are null until then.
     */
    protected void updateBackground(Uri uri) {
        AndroidTvUtil.setBackground(getActivity(), backgroundManager, uri, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

}
