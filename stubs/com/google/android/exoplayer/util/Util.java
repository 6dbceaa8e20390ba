// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    private Util() {
    }

    /** "applicationName/appVersion (Linux;Android release) ExoPlayerLib-standin". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // Ends in ExoPlayerLib-standin, whereas ExoPlayer appends ExoPlayerLib/ and its version.
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib-standin";
    }
}
