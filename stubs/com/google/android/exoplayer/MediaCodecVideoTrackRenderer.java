// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

/** Video renderer: one video track of unknown format; the surface message is accepted and ignored. */
public final class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    /**
     * Only the source, handler and listener are used; no frames are drawn, so the size,
     * dropped-frame and drawn-to-surface callbacks never fire here.
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super("video/x-unknown", eventHandler, eventListener, source);
    }
}
