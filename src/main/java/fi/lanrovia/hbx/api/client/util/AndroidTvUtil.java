/*
 * Helpers for Android TV: detect television UI mode and load a blurred background image into a
 * leanback BackgroundManager.
 */
package fi.lanrovia.hbx.api.client.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v4.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import fi.lanrovia.hbx.api.client.R;

public class AndroidTvUtil {

    /**
     * Check if the device is an Android TV device
     */
    public static boolean isTVDevice(@NonNull Context context) {
        UiModeManager uiManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // True only when the current UI mode type is television.
        return uiManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Does nothing if backgroundManager is null. A null URI clears the background. Any other URI
     * is loaded asynchronously by Glide, and the bitmap is set from the load callback, so the
     * background changes some time after this returns.
     */
    public static void setBackground(final Context context, final BackgroundManager
            backgroundManager, final Uri backgroundUri, final int backgroundWidth, final int
            backgroundHeight)
    {
        if (backgroundManager != null)
        {
            // Set blurred background to television
            final Drawable mDefaultBackground = ContextCompat.getDrawable(context, R.drawable
                    .tv_default_background);
            // Integer resource sent to the server as the blur query parameter.
            int blurRadius = context.getResources().getInteger(R.integer.tv_background_blur);
            if (backgroundUri == null)
                backgroundManager.setBitmap(null);
            else
            {
                // Add request parameters
                Uri adjustedBackgroundUri =
                        backgroundUri.buildUpon().appendQueryParameter("width", String.valueOf
                                (backgroundWidth)).appendQueryParameter("blur", String.valueOf
                                (blurRadius)).build();

                // Load the background
                Glide.with(context)
                        .load(adjustedBackgroundUri)
                        .asBitmap()
                        .centerCrop()
                        .fallback(mDefaultBackground)
                        .error(mDefaultBackground)
                        .into(new SimpleTarget<Bitmap>(backgroundWidth, backgroundHeight) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation
                                    glideAnimation)
                            {
                                backgroundManager.setBitmap(resource);
                            }
                        });
            }
        }
    }
}
