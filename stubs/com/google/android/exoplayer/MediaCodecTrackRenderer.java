// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

/**
 * A renderer that would decode with MediaCodec. No decoder is created; when the player has
 * prepared it, it reports its decoder initialized to its event listener, as a real one does.
 */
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

    private final Handler eventHandler;
    private final EventListener eventListener;

    MediaCodecTrackRenderer(String trackMimeType, Handler eventHandler, EventListener eventListener,
            SampleSource... sources) {
        super(trackMimeType, sources);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    void onPrepared() {
        if (eventHandler != null && eventListener != null) {
            final long now = SystemClock.elapsedRealtime();
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The decoder name is a fixed string and the start-up time is always 0;
                    // ExoPlayer reports the chosen codec's name and how long it took to
                    // initialize.
                    eventListener.onDecoderInitialized("stand-in", now, 0);
                }
            });
        }
    }
}
