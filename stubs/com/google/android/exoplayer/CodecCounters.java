// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** Decoder counters; there is no decoder, so it counts nothing. */
public final class CodecCounters {
}
