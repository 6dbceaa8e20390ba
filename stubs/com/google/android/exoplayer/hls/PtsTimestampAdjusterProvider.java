// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

/** Shares timestamp offsets between chunk sources; there are no timestamps here. */
public final class PtsTimestampAdjusterProvider {

    public PtsTimestampAdjusterProvider() {
    }
}
