/*
 * Extends the base action bar setup. When the theme names a custom layout, the bar shows that
 * layout centered in place of the home area, and it drops the bar's shadow in either case.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.CustomActionBarBase;

public class CustomActionBar extends CustomActionBarBase
{
	private static final String className = CustomActionBar.class.getSimpleName();

	/**
	 * Becomes true only when the theme resolves customActionbarLayout to a resource and the custom
	 * view has been installed.
	 */
	private boolean customLayoutApplied = false;

	
	public CustomActionBar(AppCompatActivity activity)
	{
		super(activity);
	}


	@Override
	public void setupActionBar()
	{
		super.setupActionBar();
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setElevation(0);

        	int[] attrs = { R.attr.customActionbarLayout };
        	TypedValue value = new TypedValue();
            // resolveAttribute follows references, so resourceId is 0 when the theme leaves the
            // attribute unset or it is not a reference. The bar then keeps its default content.
            mActivity.getTheme().resolveAttribute(R.attr.customActionbarLayout, value, true);
            if (value.resourceId != 0)
            {
            	customLayoutApplied = true;
            	actionBar.setCustomView(value.resourceId);
            	// Within the mask SHOW_CUSTOM|SHOW_HOME, this turns the custom view on and home
            	// off, and leaves all other display flags untouched.
            	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
            			                    ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_SHOW_HOME);
            	// Wrap-content size with centre gravity keeps the custom view centred in the
            	// toolbar instead of stretching it.
            	Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, 
            			                                               Toolbar.LayoutParams.WRAP_CONTENT);
            	params.gravity = Gravity.CENTER;
            	actionBar.getCustomView().setLayoutParams(params);
            }
        }
	}
}
