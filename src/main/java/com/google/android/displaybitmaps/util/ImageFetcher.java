/*
 * Builds a sized image URL from a string address and hands it to Glide, which loads it
 * asynchronously into an ImageView. The width, height and uniform values come from the
 * ImageResizer fields. The placeholder comes from an inherited loading resource id or loading
 * bitmap. While a placeholder shows, the view is forced to FIT_XY, and a Glide listener restores
 * the original scale type when the load succeeds or fails. Construction logs an error when no
 * active network is found but does not stop later loads.
 */
package com.google.android.displaybitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageFetcher extends ImageResizer {
  private static final String TAG = "ImageFetcher";

  public ImageFetcher(Context context, int imageSize) {
    super(context, imageSize);
    init(context);
  }

  public ImageFetcher(Context context, int imageWidth, int imageHeight) {
    super(context, imageWidth, imageHeight);
    init(context);
  }

  private void init(Context context) {
    checkConnection(context);
  }

  /**
   * Only logs. A missing or disconnected network changes no state, and loading still proceeds.
   */
  private void checkConnection(Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
      Log.e(TAG, "checkConnection - no connection found");
    }
  }

  /**
   * Returns the bitmap a BitmapDrawable shows, or the bitmap in layer 1 (the second layer) of a
   * TransitionDrawable. Any other drawable, or no drawable, yields null.
   */
  public static Bitmap getCurrentBitmapDrawable(ImageView imageView) {
    Drawable drawable = imageView.getDrawable();
    BitmapDrawable bitmapDrawable = null;
    if(drawable != null) {
      if (drawable instanceof BitmapDrawable) {
        // we only process the generic BitmapDrawable
        bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
      } else {
        if (drawable instanceof TransitionDrawable) {
          TransitionDrawable td = (TransitionDrawable) drawable;
          bitmapDrawable = (BitmapDrawable) td.getDrawable(1);
        }
      }
    }
    return bitmapDrawable == null ? null : bitmapDrawable.getBitmap();
  }

  /**
   * Load an image specified by the data parameter into an ImageView.
   */
  public void loadImage(Object data, ImageView imageView) {
    // Defaults to showing the placeholder and the temporary FIT_XY scale type.
    loadImage(data, imageView, true);
  }

  /**
   * Load an image specified by the data parameter into an ImageView.
   */
  public void loadImage(Object data, ImageView imageView, boolean loadPlaceholderBitmap) {
    // Null or empty data is ignored and nothing is loaded. Any other data is treated as a URL
    // string.
    if(data == null || data == null || ((String)data).isEmpty()) {
      return;
    }
    try {
      // build URI
      Uri.Builder uriBuilder = Uri.parse((String)data).buildUpon();
      // A zero dimension adds no parameter. With 200x300 and uniform false, the result is
      // ...?width=200&height=300&uniform=false. After setImageSize(300), only ?height=300 is
      // added, because uniform is sent only when both sides are positive.
      if(mImageWidth != 0) {
        uriBuilder.appendQueryParameter("width", String.valueOf(mImageWidth));
      }
      if(mImageHeight != 0) {
        uriBuilder.appendQueryParameter("height", String.valueOf(mImageHeight));
      }
      if(mImageHeight > 0 && mImageWidth > 0) {
        uriBuilder.appendQueryParameter("uniform", String.valueOf(mUniform)).build();
      }
      String filename = uriBuilder.toString();
      Log.v(TAG, "Loading image: "+filename);
      DrawableTypeRequest<String> dtr = Glide.with(mContext).load(filename);
      // set scale type
      final ImageView.ScaleType orgScaleType = imageView.getScaleType();
      if(orgScaleType != ImageView.ScaleType.FIT_XY && loadPlaceholderBitmap) {
        // set this scale type while the image is loading
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
      }
      // set placeholder image
      if(mLoadingResource!= 0 && loadPlaceholderBitmap) {
        dtr.placeholder(mLoadingResource);
      } else if (mLoadingBitmap!= null && loadPlaceholderBitmap) {
        dtr.placeholder(new BitmapDrawable(mLoadingBitmap));
      }
      // restore the original scale type once loading finishes
      if (loadPlaceholderBitmap) {
        // Both callbacks return false, so Glide still carries out its own handling of the result
        // or error on the target.
        dtr.listener(new RequestListener<String, GlideDrawable>() {
          @Override
          public boolean onException(Exception e, String s,
                                     Target<GlideDrawable> glideDrawableTarget, boolean b) {
            Log.e(TAG, "Glide image load exception: " + e);
            imageView.setScaleType(orgScaleType);
            return false;
          }

          @Override
          public boolean onResourceReady(GlideDrawable glideDrawable, String s,
                                         Target<GlideDrawable> glideDrawableTarget, boolean b,
                                         boolean b2) {
            imageView.setScaleType(orgScaleType);
            return false;
          }
        });
      }
      // Starts the request. The listener runs later, when it completes.
      dtr.into(imageView);
    } catch (Exception ex) {
      // Failures while building the URL or setting up the request are logged, and the view is left
      // as it was apart from any scale type already changed.
      Log.e(TAG, "Exception while building URI.", ex);
    }
  }
}
