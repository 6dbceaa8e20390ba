/*
 * Creates ImageFetcher instances that show a placeholder drawable while loading, registering each
 * with the hosting activity when it is a DataAccessActivity, and clears Glide's memory and disk
 * caches.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.Activity;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

public class ImageFetcherHelper {
	private static final String logTag = ImageFetcher.class.getSimpleName();

	/**
	 * Passes 0 as the width and the given value as the height.
	 */
	public static ImageFetcher getImageFetcher(final Activity activity, int resWithHeightInDp) {
		return getImageFetcher(activity, 0, resWithHeightInDp);
	}

	/**
	 * Must be called on the main thread: memory is cleared synchronously here, while disk clearing
	 * runs on a new thread and may finish after this method returns.
	 */
	public static void clearCache(final Context context) {
		Thread clearCacheThread = new Thread() {
			@Override
			public void run() {
				Glide.get(context).clearDiskCache();
			}
		};

		final Glide glide = Glide.get(context);

		// This call must be done on the main thread.
		glide.clearMemory();

		// This one on a background thread.
		clearCacheThread.start();
	}

	public static ImageFetcher getImageFetcher(final Activity activity, int width, int height) {
		ImageFetcher imageFetcher = new ImageFetcher(activity, width, height);
		imageFetcher.setLoadingImage(R.drawable.image_placeholder);
		// Fetchers created for any other activity are returned without being registered.
		if (activity instanceof DataAccessActivity) {
			((DataAccessActivity) activity).registerImageFetcher(imageFetcher);
		}
		return imageFetcher;
	}
}
