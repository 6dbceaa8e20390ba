/*
 * Declares the player contract used by this package: playback control over a URI, track listing
 * and selection by track type, and seven listener setters for buffering, info, error, seek,
 * completion, size and prepared events. The TYPE_ constants choose the track type in the track
 * methods and match the renderer array positions built for HLS playback. The MEDIA_INFO_ and
 * MEDIA_ERROR_ codes are plain ints handed to the listeners. LanroviaMediaPlayerBase supplies the
 * listener plumbing, and LanroviaMediaPlayerService drives an implementation through
 * initMediaPlayer, setVideoURI, openVideo, start and release.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.net.Uri;

import java.util.List;
import java.util.Map;

public interface LanroviaMediaPlayer {

    public static final int TRACK_DISABLED = -1;
    public static final int TRACK_DEFAULT = 0;

    // Track types
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;
    /**
     * Track types are used as the trackType argument of the track methods. LanroviaTrackInfo.UNKNOWN
     * carries type 0, which is TYPE_VIDEO.
     */
    public static final int TYPE_METADATA = 3;

    /**
     * Info and error codes overlap: MEDIA_INFO_UNKNOWN and MEDIA_ERROR_UNKNOWN are both 1, so a
     * code only has meaning together with the listener that delivered it. The values follow
     * android.media.MediaPlayer's codes of the same names, such as 701 and 702 for buffering start
     * and end.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_DRM_ERROR = 500;
    public static final int MEDIA_DRM_REQUIRE_RELOGIN = 501;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    public interface OnInfoListener {
        /**
         * The no-op info listener in LanroviaMediaPlayerBase returns false, which is what a player
         * sees when no real listener is set.
         */
        boolean onInfo(int i, int arg1);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(int width, int height);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(final int bufferingPercentage);
    }

    public interface OnPreparedListener {
        void onPrepared();
    }

    public interface OnCompletionListener {
        void onCompletion();
    }

    public interface OnErrorListener {
        /**
         * The service's implementation logs both codes, releases its player and returns true,
         * whatever the codes are.
         */
        boolean onError(final int errorCode, final int errorType);

        public void setErrorMessage(final String message);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete();
    }

    /**
     * The service calls this right after constructing the player, before registering its error and
     * prepared listeners and setting the URI.
     */
    void initMediaPlayer(final Context context);

    boolean isPlaying();

    void stopPlayback();

    boolean canSeekForward();

    boolean canSeekBackward();

    /**
     * LanroviaMediaPlayerService passes true when it discards the player for good.
     */
    void release(final boolean cleartargetstate);

    int getDuration();

    int getCurrentPosition();

    void destroy();

    void setOnBufferingUpdateListener(
            final OnBufferingUpdateListener listener);

    void setOnHBInfoListener(final OnInfoListener listener);

    void setOnHBErrorListener(final OnErrorListener listener);

    void setOnHBSeekCompleteListener(final OnSeekCompleteListener listener);

    void setOnBHCompletionListener(final OnCompletionListener listener);

    void setOnHBVideoSizeChangedListener(
            final OnVideoSizeChangedListener listener);

    void setOnHBPreparedListener(final OnPreparedListener listener);

    /**
     * The service calls setVideoURI and then openVideo, and calls start only from onPrepared, so
     * under the service an implementation must report prepared for playback to begin.
     */
    void setVideoURI(final Uri uri);

    /**
     * headerMap is a raw Map; the interface does not fix its key or value types.
     */
    void setVideoURI(final Uri uri, final Map headerMap);

    void setupSurfaceView();

    void openVideo();

    void pause();

    void scaleVideoView();

    void suspend();

    void resume();

    void seekTo(final int i);

    void start();

    /**
     * Returns a raw List whose element type the interface does not fix.
     */
    List getTracksInfo(final int trackType);

    int getTrackCount(int trackType);

    int getSelectedTrack(final int trackType);

    void setSelectedTrack(final int trackType, final int track);

    String buildTrackName(final int trackType, final int trackIndex);

    /**
     * Unlike the other track methods, this one takes no track type, only a track value.
     */
    LanroviaTrackInfo getTrackInfo(final int track);

    void preferredPeakBitRate(final int preferredPeakBitRate);

    /**
     * Parameters are matched by position. LanroviaMediaPlayerBase names the last two rotationDegrees
     * and pixelWidthHeightRatio, so implementations must agree on the order, not on the names.
     */
    void resizeVideo(final int width, final int height, int pixelWidthHeightRatio, int pixelWidthHeightRatioF);
}
