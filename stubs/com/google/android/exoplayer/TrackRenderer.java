// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer;

/** A renderer slot handed to {@link ExoPlayer#prepare}. It renders nothing. */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** The one track this renderer exposes to the player, or null for none. */
    final MediaFormat trackFormat;

    TrackRenderer(String trackMimeType) {
        this.trackFormat = trackMimeType == null ? null : new MediaFormat(trackMimeType);
    }

    /** Called by the player once it has prepared this renderer (it becomes READY). */
    void onPrepared() {
    }
}
