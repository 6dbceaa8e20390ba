/*
 * Keeps visibility in a boolean. Only when flag bit 2 is set do hide and show add or clear the
 * window's FLAG_FULLSCREEN. The listener hears of every hide and show either way.
 */
package fi.lanrovia.hbx.api.client.util;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

/**
 * The system UI hider for old platforms: full screen through the window flags.
 */
public class SystemUiHiderBase extends SystemUiHider {

	/**
	 * Starts true: the bars count as shown until hide is called.
	 */
	private boolean mVisible = true;

	protected SystemUiHiderBase(AppCompatActivity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);
	}

	@Override
	public void setup() {
		// Only when bit 2 is clear does setup let the window lay out over the whole screen and
		// beyond its edges.
		if ((mFlags & 2) == 0) {
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
					WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public void hide() {
		if ((mFlags & 2) != 0) {
			mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// The listener runs before mVisible changes, so isVisible called inside the callback still
		// returns the old state.
		mOnVisibilityChangeListener.onVisibilityChange(false);
		mVisible = false;
	}

	@Override
	public void show() {
		if ((mFlags & 2) != 0) {
			// setFlags(0, mask) clears only FLAG_FULLSCREEN and leaves the other window flags as
			// they were.
			mActivity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mOnVisibilityChangeListener.onVisibilityChange(true);
		mVisible = true;
	}
}
