// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

import android.content.Context;

public final class DefaultHlsTrackSelector implements HlsTrackSelector {

    private DefaultHlsTrackSelector() {
    }

    /** For the variant streams. */
    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        // All three factories give the same empty selector, whereas ExoPlayer's pick variants,
        // audio or subtitle renditions.
        return new DefaultHlsTrackSelector();
    }

    /** For the alternate audio renditions. */
    public static DefaultHlsTrackSelector newAudioInstance() {
        return new DefaultHlsTrackSelector();
    }

    /** For the subtitle renditions. */
    public static DefaultHlsTrackSelector newSubtitleInstance() {
        return new DefaultHlsTrackSelector();
    }
}
