/*
 * Shows video through the platform VideoView and adapts it to the LanroviaMediaPlayer interface.
 * The underlying MediaPlayer is obtained only when VideoView reports it prepared; at that point
 * the remaining MediaPlayer listeners are attached to this view and the prepared event is passed
 * on. By default the prepared event starts playback, unless a caller installs its own prepared
 * listener. Track queries read MediaPlayer.getTrackInfo and use the array index as the track id.
 * Layout is handled in two ways: resizeVideo fixes an explicit size and position, and
 * scaleVideoView fits the video to the screen on each size change. Both require RelativeLayout
 * layout parameters.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for using Android's internal "native" Mediaplayer (VideoView); class to manage the underlying SurfaceHolder and the media player.
 **/
public class InternalMediaPlayer extends VideoView implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener, LanroviaMediaPlayer {

    protected static final String TAG = InternalMediaPlayer.class.getSimpleName();

    /**
     * Null until onPrepared runs, so getSelectedTrack and the track queries need the video to have
     * been prepared first.
     */
    MediaPlayer mediaPlayer;

    /** Width (dimension) of the currently rendered video. */
    private int videoWidth;

    /** Height (dimension) of the currently rendered video. */
    private int videoHeight;

    /** Aspect ratio of the currently rendered video. */
    private float aspectRatio;
    /**
     * False until a size change reports a non-zero width and height; while false, scaleVideoView
     * leaves the view at MATCH_PARENT.
     */
    private boolean videoSizeValid = false;

    /** Handler for the event when a seek operation has completed. */
    private LanroviaMediaPlayer.OnSeekCompleteListener seekCompleteListener;

    /** Handler for the playback completion event. */
    private LanroviaMediaPlayer.OnCompletionListener completionListener;
    private LanroviaMediaPlayer.OnErrorListener errorListener;
    private LanroviaMediaPlayer.OnInfoListener infoListener;
    private LanroviaMediaPlayer.OnPreparedListener preparedListener;
    private LanroviaMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private LanroviaMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;

    private boolean uriSet = false;
    /**
     * While both fixed dimensions are non-zero, onMeasure reports them instead of the incoming
     * specs; only resizeVideo sets them.
     */
    private int fixedHeight = 0;
    private int fixedWidth = 0;

    Context context;

    /**
     * Default prepared listener installed by every constructor, so playback begins as soon as the
     * player is ready; setOnHBPreparedListener replaces it.
     */
    private final LanroviaMediaPlayer.OnPreparedListener startOnPrepared = new LanroviaMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared() {
            start();
        }
    };

    /**
     * Constructor for the class.
     * 
     * @param context
     */
    public InternalMediaPlayer(Context context) {
        super(context);
        // VideoView delivers its prepared MediaPlayer here, which is where mediaPlayer and the
        // other listeners are set up.
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(startOnPrepared);
        this.context = context;
    }

    /**
     * Constructor for the class.
     * 
     * @param context
     * @param attrs
     */
    public InternalMediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(startOnPrepared);
        this.context = context;
    }

    /**
     * Constructor for the class.
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public InternalMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnPreparedListener(this);
        setOnErrorListener(this);
        setOnHBPreparedListener(startOnPrepared);
        this.context = context;
    }

    @Override
    public String buildTrackName(int cc, int aa) {
        return "Not available";
    }

    @Override
    public void destroy() {

    }

    @Override
    public int getSelectedTrack(int trackType) {

        // Below Lollipop no selection can be queried, so -1 is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? mediaPlayer.getSelectedTrack(trackType) : -1;
    }

    @Override
    public int getTrackCount(int trackType) {
        // Counts the tracks of the given type; type 0 (MEDIA_TRACK_TYPE_UNKNOWN) counts every
        // track.
        return getTracksInfo(trackType).size();
    }

    @Override
    public LanroviaTrackInfo getTrackInfo(int trackId) {
        // Searches across all track types, because ids are indexes into the full track array;
        // returns null when no track has that id.
        Iterator iterator = getTracksInfo().iterator();
        while (iterator.hasNext()) {
            LanroviaTrackInfo lanroviaTrackInfo = (LanroviaTrackInfo) iterator.next();
            if (lanroviaTrackInfo.getId() == trackId) {
                return lanroviaTrackInfo;
            }
        }
        return null;
    }

    private List getTracksInfo() {
        // Passing 0, MEDIA_TRACK_TYPE_UNKNOWN, matches every track; before Jelly Bean the list is
        // empty.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? getTracksInfo(0) : new ArrayList();
    }

    @Override
    public List getTracksInfo(int trackType) {
        List tracks = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaPlayer.TrackInfo[] trackInfoArr = mediaPlayer.getTrackInfo();
            if (trackInfoArr != null) {
                for (int i = 0; i < trackInfoArr.length; i++) {
                    MediaPlayer.TrackInfo trackInfo = trackInfoArr[i];
                    // The id stored is i, the position in the player's full array, so filtered
                    // lists can have gaps, e.g. audio tracks with ids 1 and 3.
                    if (trackInfo.getTrackType() == trackType || trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_UNKNOWN) {
                        tracks.add(new LanroviaTrackInfo(trackInfo.getTrackType(), i, trackInfo.getLanguage()));
                    }
                }
            }
        }

        return tracks;
    }

    @Override
    public void initMediaPlayer(Context context) {

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        new StringBuilder("Buffering update: ").append(percent).append("%");
        if (bufferingUpdateListener != null) {
            bufferingUpdateListener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (completionListener != null) {
            completionListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With no listener registered, false is returned, meaning the error is left unhandled.
        return errorListener != null ? errorListener.onError(what, extra) : false;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return infoListener != null ? infoListener.onInfo(what, extra) : false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.fixedWidth != 0 && this.fixedHeight != 0) {
            setMeasuredDimension(this.fixedWidth, this.fixedHeight);
        } else {
            // Without a fixed size, the incoming measure specs are passed straight to
            // setMeasuredDimension.
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

        // This is the only place the field is assigned; VideoView creates a new player on each
        // open, so this keeps it pointing at the current one.
        this.mediaPlayer = mp;

        // Holds a partial wake lock during playback so the CPU keeps running when the screen turns
        // off.
        mediaPlayer.setWakeMode(getContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Set listeners...
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);

        // The buffering listener is attached here rather than in the constructor, because the
        // player does not exist until it is prepared.
        mediaPlayer.setOnBufferingUpdateListener(this);

        // Notify the listener that we have been prepared.
        preparedListener.onPrepared();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (seekCompleteListener != null) {
            seekCompleteListener.onSeekComplete();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        Log.v(TAG, "onVideoSizeChanged called");
        this.videoWidth = width;
        this.videoHeight = height;
        // A zero dimension makes videoSizeValid false, so scaleVideoView falls back to full screen
        // instead of dividing by an unusable size.
        if (width != 0 && height != 0) {
            videoSizeValid = true;
        } else {
            videoSizeValid = false;
            Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
        }
        // A 16:9 aspect ratio is assumed.
        aspectRatio = 1.7777778F;
        // Scale video to fit the new proportions.
        scaleVideoView();
    }

    @Override
    public void openVideo() {

    }

    @Override
    public void preferredPeakBitRate(int bps) {

    }

    @Override
    public void release(boolean clear) {
        // VideoView's stopPlayback stops and releases the player; the clear flag is not used.
        stopPlayback();
    }

    @Override
    public void resizeVideo(int x, int y, int resizedWidth, int resizedHeight) {
        // Stored so that onMeasure keeps reporting this size on later layout passes.
        fixedHeight = resizedHeight;
        fixedWidth = resizedWidth;
        getHolder().setFixedSize(resizedWidth, resizedHeight);
        ViewGroup.LayoutParams params = this.getLayoutParams();
        // removeRule exists only from API 17, so on older versions a CENTER_IN_PARENT rule stays
        // in place next to the margins.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((RelativeLayout.LayoutParams) params).removeRule(RelativeLayout.CENTER_IN_PARENT);
        }
        ((RelativeLayout.LayoutParams) params).leftMargin = x;
        ((RelativeLayout.LayoutParams) params).topMargin = y;
        this.setLayoutParams(params);
        requestLayout();
        invalidate();
    }

    /**
     * Rescales the video display based on the device screen size and the video aspect ratio.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void scaleVideoView() {
        Point size = new Point();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            manager.getDefaultDisplay().getRealSize(size);
        } else {
            manager.getDefaultDisplay().getSize(size);
        }
        // Holds width divided by height: a 1080x1920 portrait screen gives 0.5625 and a 2340x1080
        // landscape screen gives about 2.17.
        float height_width_ratio = (float) size.x / size.y;

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();

        // Center vertically in parent if in landscape orientation (otherwise ensure correct margin).
        if (size.x > size.y) {
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.topMargin = 0;
        } else {
            lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            // In portrait the video is placed below an action-bar-height margin instead of being
            // centered; passing 0 to addRule clears the CENTER_VERTICAL rule.
            lp.topMargin = getContext().getResources().getDimensionPixelSize(R.dimen.actionbar_default_height);
        }

        // Default to full screen mode.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        if (videoSizeValid) {
            // For a 1080x1920 screen, 1.78 >= 0.5625, so the width fills 1080 and the height
            // becomes (int)(1080 / 1.7777778) = 607.
            if (aspectRatio >= height_width_ratio) {
                lp.width = size.x;
                lp.height = (int) (size.x / aspectRatio);
            }
            else if (aspectRatio < height_width_ratio) {
                // For a 2340x1080 screen, 1.78 < 2.17, so the height fills 1080 and the width
                // becomes (int)(1080 * 1.7777778) = 1920.
                lp.height = size.y;
                lp.width = (int) (size.y * aspectRatio);
            }
        }

        setLayoutParams(lp);
    }

    /**
     * Set callback for Activity implementations to receive the onCompletion event.
     * 
     * @param l
     */
    @Override
    public void setOnBHCompletionListener(LanroviaMediaPlayer.OnCompletionListener l) {
        completionListener = l;
        // The view registers itself with VideoView for completion only once a listener is
        // supplied; onCompletion then forwards the event.
        setOnCompletionListener(this);
    }

    @Override
    public void setOnBufferingUpdateListener(LanroviaMediaPlayer.OnBufferingUpdateListener l) {
        // Only takes effect after onPrepared has attached this view as the player's buffering
        // listener.
        bufferingUpdateListener = l;
    }

    @Override
    public void setOnHBErrorListener(LanroviaMediaPlayer.OnErrorListener h) {
        errorListener = h;
    }

    @Override
    public void setOnHBInfoListener(LanroviaMediaPlayer.OnInfoListener h) {
        infoListener = h;
    }

    /**
     * Set callback for Activity implementations to receive the onPrepared event.
     * 
     * @param l
     */
    @Override
    public void setOnHBPreparedListener(LanroviaMediaPlayer.OnPreparedListener l) {
        // Replaces startOnPrepared, so playback no longer starts on its own and the new listener
        // must call start() itself.
        preparedListener = l;
    }

    /**
     * Set callback for Activity implementations to receive the seekComplete event.
     * 
     * @param l
     */
    @Override
    public void setOnHBSeekCompleteListener(LanroviaMediaPlayer.OnSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    /**
     * Set callback for Activity implementations to receive the onVideoSizeChanged event.
     * 
     * @param l
     */
    @Override
    public void setOnHBVideoSizeChangedListener(LanroviaMediaPlayer.OnVideoSizeChangedListener l) {
        videoSizeChangedListener = l;
    }

    @Override
    public void setSelectedTrack(int group, int rendererIndex) {

    }

    @Override
    public void setVideoURI(Uri uri) {
        this.uriSet = true;
        // VideoView opens the source and later reports the prepared player through onPrepared.
        super.setVideoURI(uri);
    }

    @Override
    public void setVideoURI(Uri uri, Map headers) {
        this.uriSet = true;
        super.setVideoURI(uri, headers);
    }

    @Override
    public void setupSurfaceView() {

    }

}
