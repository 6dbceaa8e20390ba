/*
 * Holds the target width, height and uniform-scaling flag that ImageFetcher turns into URL query
 * parameters, plus the context it passes to Glide. A zero size means no limit is sent for that
 * side.
 */
package com.google.android.displaybitmaps.util;

import android.content.Context;
import android.util.Log;

public class ImageResizer extends ImageWorker {
  private static final String TAG = "ImageResizer";
  protected Context mContext;
  protected int mImageWidth;
  protected int mImageHeight;
  /**
   * Stored as the literal text that is sent as the uniform parameter value.
   */
  protected String mUniform = "false";

  public ImageResizer(Context context) {
    super(context);
    setImageSize(0, 0);
    mContext = context;
  }

  public ImageResizer(Context context, int imageSize) {
    super(context);
    setImageSize(imageSize);
    mContext = context;
  }

  public ImageResizer(Context context, int imageWidth, int imageHeight) {
    super(context);
    setImageSize(imageWidth, imageHeight);
    mContext = context;
  }

  public int getImageHeight() {
    return mImageHeight;
  }

  public int getImageWidth() {
    return mImageWidth;
  }

  /**
   * Set only the target image height and enable uniform scaling.
   */
  public void setImageSize(int size) {
    // Width becomes zero, so a fetch sends only the height. Uniform is set to true, but it is sent
    // only when both sides are positive.
    setImageSize(0, size);
    mUniform = "true";
  }

  public void setImageSize(int width, int height) {
    Log.v(TAG, "Got new image size" + width + "x" + height);
    mImageWidth = width;
    mImageHeight = height;
  }

  /**
   * Set the desired uniform fill behavior
   */
  public void setUniform(boolean uniform) {
    mUniform = uniform ? "true" : "false";
  }
}
