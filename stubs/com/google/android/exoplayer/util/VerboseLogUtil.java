// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.util;

/** Verbose logging switch; no tag is enabled. */
public final class VerboseLogUtil {

    private VerboseLogUtil() {
    }

    public static boolean isTagEnabled(String tag) {
        // Fixed false here; ExoPlayer's answers true for tags switched on through setEnabledTags
        // or setEnableAllTags.
        return false;
    }
}
