// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

/** Chooses which playlist entries a chunk source uses; nothing is chosen here. */
public interface HlsTrackSelector {
}
