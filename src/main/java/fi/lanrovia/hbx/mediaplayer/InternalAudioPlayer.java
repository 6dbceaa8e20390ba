/*
 * Plays audio through a single android.media.MediaPlayer and forwards its buffering, completion,
 * error, info and prepared callbacks to the listener fields of LanroviaMediaPlayerBase.
 * initMediaPlayer must run first, because it creates the player and stores the context that every
 * setDataSource call needs. setVideoURI keeps the URI (and headers) so that openVideo can later
 * prepare it asynchronously and resume can prepare and start it synchronously. release drops the
 * player, so any later call needs a fresh initMediaPlayer.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Audio-only player built on android.media.MediaPlayer. Track, seek, position and duration queries
 * return fixed values, and the player's callbacks are forwarded to the listeners inherited from
 * LanroviaMediaPlayerBase.
 */
public class InternalAudioPlayer extends LanroviaMediaPlayerBase implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener {
    /** Class TAG for logging. */
    private final static String logTag = InternalAudioPlayer.class.getSimpleName();

    /**
     * Set only by initMediaPlayer; passed to every setDataSource call.
     */
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Assigned before setDataSource is attempted, so openVideo and resume retry this URI even when
     * the last setVideoURI failed.
     */
    private Uri sourceUri;
    /**
     * Stays null until the two-argument setVideoURI runs; the one-argument overload leaves any
     * earlier headers in place for openVideo and resume.
     */
    private Map headers;

    @Override
    public String buildTrackName(int arg0, int arg1) {
        return null;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public void destroy() {

    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public int getSelectedTrack(int arg0) {
        return 0;
    }

    @Override
    public int getTrackCount(int arg0) {
        return 0;
    }

    @Override
    public LanroviaTrackInfo getTrackInfo(int index) {
        return null;
    }

    @Override
    public List getTracksInfo(int arg0) {
        return new ArrayList();
    }

    @Override
    public void initMediaPlayer(Context context) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        // The stream type has to be set before the player is prepared.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mOnBufferingUpdateListener != null) {
            mOnBufferingUpdateListener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(what, extra);
        }
        // Returning false tells MediaPlayer the error was not handled, so it also calls
        // onCompletion and the listener may receive onError followed by onCompletion.
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(what, extra);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared();
        }
    }

    @Override
    public void openVideo() {
        try {
            // The source is set again from the stored URI, so the stream also reopens after
            // suspend() has reset the player.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, sourceUri, headers);
            // Returns at once; readiness arrives later through onPrepared, so callers start
            // playback from their prepared listener rather than right after this call.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException | IOException e) {
            // Ignored when the player is not in a state that allows preparing.
        }
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void preferredPeakBitRate(int bitrate) {

    }

    @Override
    public void release(boolean clear) {
        // After this the field is null and every method that touches the player throws until
        // initMediaPlayer creates a new one.
        mediaPlayer.release();
        mediaPlayer = null;
    }

    @Override
    public void resume() {
        try {
            mediaPlayer.setDataSource(context, sourceUri, this.headers);
            // Blocks until the source is ready, so start() is safe on the next line; unlike
            // openVideo, no reset is done first.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void scaleVideoView() {

    }

    @Override
    public void seekTo(int arg0) {

    }

    @Override
    public void setSelectedTrack(int arg0, int arg1) {

    }

    @Override
    public void setVideoURI(Uri uri) {
        this.sourceUri = uri;
        try {
            // A playing or prepared player takes a new source only after a reset.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnErrorListener != null) {
                // A failed setDataSource is reported with MEDIA_ERROR_UNKNOWN as both what and
                // extra, since IOException carries no MediaPlayer codes.
                mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        }
    }

    @Override
    public void setVideoURI(Uri uri, Map headers) {
        this.sourceUri = uri;
        this.headers = headers;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, uri, headers);
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        }
    }

    @Override
    public void setupSurfaceView() {

    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void stopPlayback() {
        mediaPlayer.stop();
        // stop() alone leaves the player in the stopped state; reset returns it to idle so
        // setVideoURI or openVideo can set a source again.
        mediaPlayer.reset();
    }

    @Override
    public void suspend() {
        // Discards the source and prepared state; only openVideo sets the stored URI again
        // afterwards.
        mediaPlayer.reset();
    }
}
