/*
 * Base for the hiders of the status and navigation bars. getInstance picks a subclass by platform
 * level. Subclasses implement setup, isVisible, hide and show, and toggle chooses between the last
 * two from isVisible. Subclasses share the activity, anchor view, flags and visibility listener
 * fields.
 */
package fi.lanrovia.hbx.api.client.util;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows and hides the system UI (status and navigation bars) of a full-screen activity, and
 * tells a listener when it does. Flag 2 asks for full screen, 6 also hides the navigation.
 */
public abstract class SystemUiHider {

	protected AppCompatActivity mActivity;
	protected View mAnchorView;
	protected int mFlags;
	/**
	 * Starts as the no-op listener, and setOnVisibilityChangeListener turns null back into it.
	 * Subclasses can therefore call it without a null check.
	 */
	protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

	public static SystemUiHider getInstance(AppCompatActivity activity, View anchorView, int flags) {
		// Honeycomb and later get SystemUiHiderJellyBean; earlier levels get SystemUiHiderBase.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return new SystemUiHiderJellyBean(activity, anchorView, flags);
		}
		return new SystemUiHiderBase(activity, anchorView, flags);
	}

	protected SystemUiHider(AppCompatActivity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public abstract void setup();

	public abstract boolean isVisible();

	public abstract void hide();

	public abstract void show();

	public void toggle() {
		if (isVisible()) {
			hide();
		} else {
			show();
		}
	}

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		mOnVisibilityChangeListener = listener != null ? listener : sDummyListener;
	}

	/**
	 * Static, so it exists before any instance field initializer refers to it.
	 */
	private static final OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	public interface OnVisibilityChangeListener {
		void onVisibilityChange(boolean visible);
	}
}
