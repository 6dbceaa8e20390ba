// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** The player. Create one with {@link Factory#newInstance}; call it from the creating thread. */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    int TRACK_DISABLED = -1;
    int TRACK_DEFAULT = 0;

    /** Something messages can be sent to (the renderers). */
    interface ExoPlayerComponent {
    }

    /** Player events, delivered on the looper of the thread that created the player. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    final class Factory {
        private Factory() {
        }

        /** The two buffer sizes are accepted and ignored: nothing is buffered. */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new StandInPlayer(rendererCount);
        }
    }

    void addListener(Listener listener);

    /** Accepted and dropped: the renderers render nothing. */
    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** Accepted and dropped: the renderers render nothing. */
    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    void prepare(TrackRenderer... renderers);

    MediaFormat getTrackFormat(int rendererIndex, int trackIndex);

    int getTrackCount(int rendererIndex);

    int getSelectedTrack(int rendererIndex);

    void setSelectedTrack(int rendererIndex, int trackIndex);

    int getBufferedPercentage();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    /** Milliseconds; advances with wall time while play-when-ready and READY. */
    long getCurrentPosition();

    /** Milliseconds, or -1 when unknown. */
    long getDuration();
}
