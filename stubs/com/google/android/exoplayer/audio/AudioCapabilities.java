// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.audio;

import android.content.Context;

/** The device's audio output capabilities; nothing is probed. */
public final class AudioCapabilities {

    private static final AudioCapabilities DEFAULT = new AudioCapabilities();

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        // Always the one shared instance, and nothing is probed, whereas ExoPlayer reads the HDMI
        // audio plug broadcast.
        return DEFAULT;
    }
}
