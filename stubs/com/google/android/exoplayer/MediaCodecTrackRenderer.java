// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

import android.media.MediaCodec;

/** A renderer that would decode with MediaCodec. No decoder is created, so no event is sent. */
public abstract class MediaCodecTrackRenderer extends SampleSourceTrackRenderer {

    /** Decoder failed to start; the stand-in never raises it. */
    public static class DecoderInitializationException extends Exception {
    }

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs,
                long initializationDurationMs);
    }

    public final CodecCounters codecCounters = new CodecCounters();

    MediaCodecTrackRenderer(String trackMimeType, SampleSource... sources) {
        super(trackMimeType, sources);
    }
}
