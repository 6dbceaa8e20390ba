// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public final class DefaultLoadControl implements LoadControl {

    /**
     * The allocator is ignored; ExoPlayer's DefaultLoadControl sizes its buffering through it.
     */
    public DefaultLoadControl(Allocator allocator) {
    }
}
