// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.audio;

/** Holds the audio output's exception types; no audio is written, so neither is raised. */
public final class AudioTrack {

    private AudioTrack() {
    }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
