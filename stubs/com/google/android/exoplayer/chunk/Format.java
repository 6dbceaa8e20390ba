// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.chunk;

/** A loaded chunk's format; no chunks are loaded, so none is created. */
public final class Format {

    private Format() {
    }
}
