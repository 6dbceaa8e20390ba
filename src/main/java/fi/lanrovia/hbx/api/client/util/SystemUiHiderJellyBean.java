/*
 * Shows and hides the system UI by applying flag sets to the inherited anchor view, and follows
 * the resulting state through a visibility listener. The constructor derives the show flags, the
 * hide flags and the mask from mFlags and the SDK level. setup must be called to attach the
 * listener. After that, each change the system reports updates visible and notifies
 * mOnVisibilityChangeListener, and before Jelly Bean it also toggles the action bar and the
 * fullscreen window flag by hand. hide and show only request a change, so isVisible changes only
 * once the listener has reported it.
 */
package fi.lanrovia.hbx.api.client.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * An API 11 and above implementation of {@link SystemUiHider}.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderJellyBean extends SystemUiHiderBase {
	/**
	 * Whether or not the system UI is currently visible, as last reported
	 * to the visibility listener.
	 */
	private boolean visible = true;

	/**
	 * Flags to pass to {@link View#setSystemUiVisibility(int)} when the system
	 * UI is shown.
	 */
	private int showFlags = View.SYSTEM_UI_FLAG_VISIBLE;

	/**
	 * Flags to pass to {@link View#setSystemUiVisibility(int)} when the system
	 * UI is hidden.
	 */
	private int hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	/**
	 * Flags to test against the first parameter in
	 * {@link android.view.View.OnSystemUiVisibilityChangeListener
	 * #onSystemUiVisibilityChange(int)} to determine the system UI visibility
	 * state.
	 */
	private int visibilityMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;

	/**
	 * Updates the window, the registered listener and the cached visibility
	 * state when the system UI visibility changes.
	 */
	private View.OnSystemUiVisibilityChangeListener visibilityListener = new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int vis) {
			// Any mask bit present counts as hidden. With the default mask, a report that has low
			// profile set takes this branch.
			if ((visibilityMask & vis) != 0) {
				// Pre-Jelly-Bean, we must manually hide the action bar
				// and use the old window flags API.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if (mActivity.getSupportActionBar() != null) {
						mActivity.getSupportActionBar().hide();
					}
					mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				// Trigger the registered listener and cache the visibility
				// state.
				mOnVisibilityChangeListener.onVisibilityChange(false);
				// The listener is notified before visible changes, so it still sees the old
				// isVisible value.
				visible = false;
			} else {
				// Reapplies showFlags on every visible report, so the layout flags in showFlags
				// are set again.
				mAnchorView.setSystemUiVisibility(showFlags);

				// Pre-Jelly-Bean, clear the fullscreen window flag
				// using the old window flags API.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					if (mActivity.getSupportActionBar() != null) {
						mActivity.getSupportActionBar().show();
					}
					// The mask argument limits the change to FLAG_FULLSCREEN, and a value of 0
					// clears just that bit.
					mActivity.getWindow().setFlags(
							0,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				// Trigger the registered listener and cache the visibility
				// state.
				mOnVisibilityChangeListener.onVisibilityChange(true);
				visible = true;
			}
		}
	};

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected SystemUiHiderJellyBean(AppCompatActivity activity, View anchorView, int flags) {
		// super runs first because mFlags is read from the base class here.
		super(activity, anchorView, flags);

		if ((mFlags & 2) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		// Checks the bits in 6 (2 or 4), so any mFlags value that passed the test above also
		// enters this branch.
		if ((mFlags & 6) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Before Jelly Bean, low profile mode marks the hidden state.
				hideFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
				visibilityMask |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
			} else {
				// On Jelly Bean, the hidden navigation flag marks the hidden state.
				visibilityMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
		}
	}

	@Override
	public void hide() {
		// Only requests hiding; visible changes when the listener is called.
		mAnchorView.setSystemUiVisibility(hideFlags);
	}

	@Override
	public boolean isVisible() {
		// Starts as true and is accurate only after setup has attached the listener.
		return visible;
	}

	@Override
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(visibilityListener);
	}

	@Override
	public void show() {
		mAnchorView.setSystemUiVisibility(showFlags);
	}
}
