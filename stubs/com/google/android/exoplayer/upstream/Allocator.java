// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

/** Hands out buffer memory; none is needed here. */
public interface Allocator {
}
