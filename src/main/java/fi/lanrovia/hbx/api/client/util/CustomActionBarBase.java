/*
 * Fades the support action bar's background from transparent to the action bar color as an
 * ObservableScrollView scrolls. setUpScrollFade makes the bar transparent and registers this
 * object as the scroll callback. onScrollChanged then sets the opacity from the scroll offset.
 * setSolidActionbar and resetActionbarBackground switch to full color and back, but only once a
 * scroll view was found.
 */
package fi.lanrovia.hbx.api.client.util;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.common.primitives.Floats;

import fi.lanrovia.hbx.api.client.R;

public class CustomActionBarBase implements ObservableScrollViewCallbacks
{
	private static final String TAG = CustomActionBarBase.class.getSimpleName();

	interface CustomActionbar
	{
		
	}
	protected AppCompatActivity mActivity;
	private ActionBar actionBar;
	private boolean fadeEnabled = false;
	private View rootView;
	private ObservableScrollView scrollView;

	public CustomActionBarBase(AppCompatActivity activity)
	{
		this.mActivity = activity;
		// Null when the activity has no support action bar; setupActionBar checks for that, while
		// the fade methods expect a bar to exist.
		this.actionBar = this.mActivity.getSupportActionBar();
	}

	private int getActionBarColor()
	{
		// From API 23 (M) the color is resolved through the activity theme; older versions use the
		// theme-less getColor.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mActivity.getResources().getColor(R.color.actionbar_background, mActivity.getTheme()) : mActivity.getResources().getColor(R.color.actionbar_background);
	}



	// Custom toolbar setup if needed...
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    public void setupActionBar() 
    { 
		if (this.actionBar != null)
		{
	        this.actionBar.setElevation(0f);
		}
    }
	
	/**
	 * The id must point to an ObservableScrollView or to nothing, because the found view is cast
	 * to that type. The bar turns transparent either way, but the fade only turns on when the view
	 * exists.
	 */
	public void setUpScrollFade(View view, int id)
	{
		this.rootView = view;
        this.actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
		this.scrollView = (ObservableScrollView) view.findViewById(id);
		if (scrollView != null)
        {
            fadeEnabled = true;
            // Touch events can be observed from outside of the ListView/ScrollView/WebView.
            scrollView.setScrollViewCallbacks(CustomActionBarBase.this);
		}
	}


	public void resetActionbarBackground()
	{
		if (fadeEnabled)
		{
			int baseColor = getActionBarColor();
			// Reapplies the opacity for the current scroll offset, e.g. after setSolidActionbar.
			float alpha = Floats.min(1, (float) (0.01 * scrollView.getScrollY()));
			actionBar.setBackgroundDrawable(new ColorDrawable(ScrollUtils.getColorWithAlpha(alpha, baseColor)));
		}
	}

	public void setSolidActionbar()
	{
		if (fadeEnabled)
		{
			int baseColor = getActionBarColor();
			// Full color regardless of scroll position; does nothing when no scroll view was
			// found.
			actionBar.setBackgroundDrawable(new ColorDrawable(baseColor));
		}
	}
	
	
	public void onResume()
	{
		
	}
	
	public void onPause()
	{
		
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        int baseColor = getActionBarColor();
        // Opacity rises by 0.01 per pixel and stops at 1: scrollY 40 gives 0.4, and 100 or more
        // gives a fully opaque bar.
        float alpha = Floats.min(1, (float) (0.01 * scrollY));
        actionBar.setBackgroundDrawable(new ColorDrawable(ScrollUtils.getColorWithAlpha(alpha, baseColor)));
	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {

	}
}
