// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

/** A source of bytes; the stand-in reads media through none of them. */
public interface DataSource {
}
