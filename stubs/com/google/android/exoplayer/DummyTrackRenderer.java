// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** Fills an unused renderer slot: no tracks. */
public final class DummyTrackRenderer extends TrackRenderer {

    public DummyTrackRenderer() {
        super(null);
    }
}
