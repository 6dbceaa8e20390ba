// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player behind {@link ExoPlayer.Factory} (package-private). prepare() steps the state
 * IDLE -> PREPARING -> BUFFERING -> READY, one handler post per step; the position is a clock that
 * runs while play-when-ready and READY, and playback ENDs when it reaches a known duration.
 * Every non-dummy renderer exposes one track.
 */
final class StandInPlayer implements ExoPlayer {

    private static final long UNKNOWN = -1;

    private final Handler handler;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final int[] selectedTracks;

    private TrackRenderer[] renderers;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    /** Bumped by prepare/stop/release so that steps posted by an older prepare are dropped. */
    private int generation;

    /** position = basePositionMs, plus the time since baseRealtimeMs while running. */
    private long basePositionMs;
    private long baseRealtimeMs;

    /**
     * Playback ends only by this timer, unlike ExoPlayer, which ends when its renderers run out of
     * media; with duration 2500 and position 2000 the next check runs in 500 ms.
     */
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (!running()) {
                return;
            }
            long duration = getDuration();
            long position = getCurrentPosition();
            if (duration != UNKNOWN && position >= duration) {
                setState(STATE_ENDED);
            } else {
                // The duration may only become known later (an HLS variant playlist), so keep polling.
                handler.postDelayed(this, duration == UNKNOWN ? 1000 : Math.min(1000, duration - position));
            }
        }
    };

    StandInPlayer(int rendererCount) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        selectedTracks = new int[rendererCount];
        Arrays.fill(selectedTracks, TRACK_DEFAULT);
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
    }

    /** May be called again at any time; it starts over from the current position. */
    @Override
    public void prepare(TrackRenderer... renderers) {
        if (released) {
            throw new IllegalStateException("Player is released");
        }
        this.renderers = renderers.clone();
        final int prepareGeneration = ++generation;
        // No media is loaded, unlike ExoPlayer: READY always comes two handler posts later,
        // whatever the sources contain.
        setState(STATE_PREPARING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (prepareGeneration != generation) {
                    return;
                }
                setState(STATE_BUFFERING);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (prepareGeneration == generation) {
                            setState(STATE_READY);
                            for (TrackRenderer renderer : StandInPlayer.this.renderers) {
                                renderer.onPrepared();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public int getTrackCount(int rendererIndex) {
        if (renderers == null || rendererIndex < 0 || rendererIndex >= renderers.length
                || renderers[rendererIndex] == null || renderers[rendererIndex].trackFormat == null) {
            return 0;
        }
        // Each renderer that has a format exposes exactly one track here; ExoPlayer reports as
        // many tracks as the source actually holds.
        return 1;
    }

    @Override
    public MediaFormat getTrackFormat(int rendererIndex, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= getTrackCount(rendererIndex)) {
            throw new IndexOutOfBoundsException("No track " + trackIndex + " for renderer " + rendererIndex);
        }
        return renderers[rendererIndex].trackFormat;
    }

    @Override
    public int getSelectedTrack(int rendererIndex) {
        return selectedTracks[rendererIndex];
    }

    @Override
    public void setSelectedTrack(int rendererIndex, int trackIndex) {
        // The index is only recorded: no track is switched or disabled, and TRACK_DISABLED changes
        // neither getTrackCount nor playback.
        selectedTracks[rendererIndex] = trackIndex;
    }

    /** Nothing is buffered for real: 100 once READY or ENDED, else 0. */
    @Override
    public int getBufferedPercentage() {
        return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebaseClock();
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayWhenReadyCommitted();
                }
            }
        });
        updateEndCheck();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /** Moves the position (clamped to 0 and a known duration); a seek out of ENDED makes it READY. */
    @Override
    public void seekTo(long positionMs) {
        long duration = getDuration();
        long position = Math.max(0, positionMs);
        if (duration != UNKNOWN) {
            position = Math.min(position, duration);
        }
        basePositionMs = position;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && (duration == UNKNOWN || position < duration)) {
            setState(STATE_READY);
        }
        updateEndCheck();
    }

    /** Back to IDLE, position 0, renderers dropped; prepare may be called again. */
    @Override
    public void stop() {
        generation++;
        setState(STATE_IDLE);
        renderers = null;
        basePositionMs = 0;
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    /** Drops pending events and listeners; the player is not to be used again. */
    @Override
    public void release() {
        generation++;
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        rebaseClock();
        state = STATE_IDLE;
        renderers = null;
    }

    @Override
    public long getCurrentPosition() {
        // The position is wall-clock time rather than the time of rendered media; with a base of
        // 1000 ms and 300 ms of running it reads 1300, capped at a known duration.
        long position = basePositionMs;
        if (running()) {
            position += SystemClock.elapsedRealtime() - baseRealtimeMs;
        }
        long duration = getDuration();
        return duration != UNKNOWN ? Math.min(position, duration) : position;
    }

    /** The longest duration any renderer's sample source knows, else -1. */
    @Override
    public long getDuration() {
        long duration = UNKNOWN;
        if (renderers != null) {
            for (TrackRenderer renderer : renderers) {
                if (renderer instanceof SampleSourceTrackRenderer) {
                    for (SampleSource source : ((SampleSourceTrackRenderer) renderer).sources) {
                        if (source != null) {
                            // Every source reports -1 unless a SampleSource subclass overrides
                            // knownDurationMs, so the duration stays -1 by default; ExoPlayer
                            // reads it from the loaded media.
                            duration = Math.max(duration, source.knownDurationMs());
                        }
                    }
                }
            }
        }
        return duration;
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    /** Folds the running time into basePositionMs; call before anything that changes running(). */
    private void rebaseClock() {
        basePositionMs = getCurrentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        rebaseClock();
        state = newState;
        notifyStateChanged();
        updateEndCheck();
    }

    private void updateEndCheck() {
        handler.removeCallbacks(endCheck);
        if (running()) {
            handler.post(endCheck);
        }
    }

    private void notifyStateChanged() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
                }
            }
        });
    }
}
