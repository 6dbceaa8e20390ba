// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** A playback failure; the stand-in player never raises one. */
public final class ExoPlaybackException extends Exception {
}
