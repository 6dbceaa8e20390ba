// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/**
 * Where a renderer's samples would come from. Stand-in only: an abstract class (not an
 * interface) so that the player can ask, through a protected method, for a known duration.
 */
public abstract class SampleSource {

    /** Milliseconds, or -1 when unknown (the default). */
    protected long knownDurationMs() {
        return -1;
    }
}
