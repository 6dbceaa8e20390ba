// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

import java.io.IOException;

/** Playback fell behind a live window; the stand-in never raises it. */
public final class BehindLiveWindowException extends IOException {
}
