// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** A track's format. The stand-in knows only a track's kind (its MIME type); the rest is NO_VALUE. */
public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public final String trackId;
    public final String mimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final boolean adaptive;

    MediaFormat(String mimeType) {
        this.trackId = null;
        this.mimeType = mimeType;
        this.bitrate = NO_VALUE;
        this.width = NO_VALUE;
        this.height = NO_VALUE;
        this.channelCount = NO_VALUE;
        this.sampleRate = NO_VALUE;
        this.language = null;
        this.adaptive = false;
    }
}
