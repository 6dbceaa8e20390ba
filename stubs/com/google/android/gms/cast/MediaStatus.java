// Plain stand-in for the Google Cast API (not served here); holds only the members the app calls.
package com.google.android.gms.cast;

/**
 * A receiver's playback state. No cast device exists here, so nothing produces one
 * (RemoteMediaClient.getMediaStatus() answers null).
 */
public final class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_ERROR = 4;

    private final int playerState;
    private final int idleReason;

    private MediaStatus(int playerState, int idleReason) {
        this.playerState = playerState;
        this.idleReason = idleReason;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }
}
