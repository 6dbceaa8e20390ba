// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;

/** Audio renderer: one audio track of unknown format. DRM is not supported: pass null for it. */
public final class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    /**
     * The codec selector, DRM manager, clear-sample flag, audio capabilities and stream type are
     * all ignored, and no audio is written, so the audio-track callbacks never fire here.
     */
    public MediaCodecAudioTrackRenderer(SampleSource[] sources, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        super("audio/x-unknown", eventHandler, eventListener, sources);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector,
            Object drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
            EventListener eventListener, AudioCapabilities audioCapabilities, int streamType) {
        super("audio/x-unknown", eventHandler, eventListener, source);
    }
}
