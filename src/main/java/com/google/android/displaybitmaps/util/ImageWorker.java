/*
 * Base image loader that keeps the placeholder resource id for subclasses to show while an image
 * is loading.
 */
package com.google.android.displaybitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Base of the image loaders: holds the placeholder shown while an image loads.
 */
public class ImageWorker {
  protected int mLoadingResource;
  protected Bitmap mLoadingBitmap;

  protected ImageWorker(Context context) {
  }

  /**
   * Set the placeholder image shown while an image loads.
   */
  public void setLoadingImage(int resId) {
    // Only the resource id is stored here; mLoadingBitmap is not touched.
    mLoadingResource = resId;
  }
}
