// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

/** Told about data transfers; the stand-in transfers no media. */
public interface TransferListener {
}
