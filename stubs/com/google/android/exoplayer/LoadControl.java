// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** Decides how much to buffer; nothing is buffered here. */
public interface LoadControl {
}
