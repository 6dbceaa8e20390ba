/*
 * Creates both kinds of player. createMediaPlayer wraps the activity and its SurfaceView in an
 * ExoMediaPlayer. createRadioPlayer builds an InternalAudioPlayer, initializes it with the context
 * and attaches a prepared listener that starts playback. Both return the LanroviaMediaPlayer type,
 * so callers do not depend on which class they get.
 */
package fi.lanrovia.hbx.mediaplayer.util;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;

import fi.lanrovia.hbx.mediaplayer.ExoMediaPlayer;
import fi.lanrovia.hbx.mediaplayer.InternalAudioPlayer;
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer;

/**
 * Creates the players: the video player of this build's flavour ("exoplayer") and the audio
 * player for radio.
 */
public class PlayerHelper {

    public static LanroviaMediaPlayer createMediaPlayer(Activity activity, SurfaceView surfaceView) {
        // Always an ExoMediaPlayer; the activity and the surface are passed straight through.
        return new ExoMediaPlayer(activity, surfaceView);
    }

    /** Radio starts as soon as its stream is prepared, as LanroviaMediaPlayerService starts it. */
    public static LanroviaMediaPlayer createRadioPlayer(Context context) {
        final LanroviaMediaPlayer player = new InternalAudioPlayer();
        // Initialized before the prepared listener is attached.
        player.initMediaPlayer(context);
        player.setOnHBPreparedListener(new LanroviaMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared() {
                // The player is final so the anonymous listener can capture it and start it.
                player.start();
            }
        });
        return player;
    }
}
