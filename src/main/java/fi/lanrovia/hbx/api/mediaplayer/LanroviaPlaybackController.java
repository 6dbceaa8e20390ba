/*
 * Drives one full-screen video screen: it builds a LanroviaMediaPlayer on the host activity's
 * views, picks what to play from a Bundle according to the mode (live channel, VOD or NPTV), and
 * keeps the controls, seek bar, progress bar and dialogs in step with the player's callbacks. The
 * host must call the constructor, then initViews, which finds the views and creates the player,
 * then setupMedia; onResume, onPause, suspend and destroy follow the activity lifecycle. While the
 * controls are visible, a one-second timer posts a tick to the main thread, and a delayed runnable
 * hides the controls after three seconds. Channels without a direct stream resolve it through
 * async HAL tasks. When a Cast session is connected, the media is loaded on the remote device
 * instead of the local player. The playback position is shared between sessionConstraints,
 * playerPosition and seekOffset.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.android.displaybitmaps.util.Utils;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.cast.CastableMedia;
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.client.ui.CategoryFilterFragment;
import fi.lanrovia.hbx.api.client.util.CollectionUtil;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.client.util.SystemUiHider;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.IntentForm;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.SessionForm;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.PostFormAsyncHalContentTask;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.mediaplayer.datastructures.SeekLimits;
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer;
import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper;
import fi.lanrovia.kled.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.Period;
import org.joda.time.format.DateTimeFormatter;

/**
 * Serves as the click, key and seek bar listener for its own controls and as every player
 * listener. The host therefore only forwards lifecycle calls, and all player events land on this
 * one object.
 */
public class LanroviaPlaybackController implements View.OnClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener, ChannelMediaHolder.ProgramSetChangedListener,
        LanroviaMediaPlayer.OnBufferingUpdateListener, LanroviaMediaPlayer.OnCompletionListener, LanroviaMediaPlayer.OnErrorListener,
		LanroviaMediaPlayer.OnInfoListener, LanroviaMediaPlayer.OnPreparedListener, LanroviaMediaPlayer.OnSeekCompleteListener {

    protected static final String TAG = LanroviaPlaybackController.class.getSimpleName();

    //Arguments
    public static final String ARG_STREAM_URI = "stream_uri";
    /**
     * Bundle keys read by setupVideoMode and setupMedia: a channel id for CHANNEL mode, a stream
     * URI, title, description and poster for VOD, and optional Cast MediaInfo and session
     * constraint bundles for any mode.
     */
    public static final String ARG_STREAM_ID = "stream_id";
    public static final String ARG_VIDEO_MODE = "video_mode";
    public static final String ARG_VIDEO_TITLE = "stream_title";
    public static final String ARG_VIDEO_DESCRIPTION = "stream_description";
    public static final String ARG_VIDEO_POSTER_LINK = "stream_poster";
    public static final String ARG_SESSION_CONSTRAINT_BUNDLE = "session_constraint_bundle";
    public static final String ARG_MEDIA_INFO = "media_info_bundle";
    private ImageView logoView;
    private TextView titleView;
    private TextView detailView;
    private TextView startTimeView;
    private TextView stopTimeView;
    private ProgressBar progressBar;
    private ImageView playPauseButton;
    private FrameLayout stepForwardButton;
    private FrameLayout stepBackwardButton;
    private TextView stepForwardNum;
    private TextView stepBackwardNum;
    private SeekBar seekBar;
    /**
     * True while the user drags the seek bar, while a step-button seek is pending or while a
     * started seek has not completed; updateSeekProgress leaves the bar alone while it is set.
     */
    private boolean seeking;

    private TextView channelNumberView;
    private ImageView placeholderView;
    private ImageFetcher placeholderFetcher;
    private TextView messageView;
    private TextView channelNameView;
    View overlayFrame;
    ActionBar actionBar;
    private View progressGroup;
    private View descriptionView;
    private FrameLayout controlsFrame;
    private RecyclerView liveTvList;
    private CategoryFilterFragment categoryFragment;
    private RecyclerView genericList;
    private View fullscreenView;

    /**
     * Created once in the constructor and shown or dismissed many times; the wait dialog is shown
     * by startPlayback and dismissed by onPrepared, onError or a failed open.
     */
    protected ProgressDialog mWaitDialog = null;
    protected ProgressDialog mBufferingDialog = null;

    /**
     * Both handlers bind to the looper of the thread that builds the controller, so runnables
     * posted from the Timer thread or async tasks run there and may touch views.
     */
    Handler mainHandler = new Handler();
    Handler secHandler = new Handler();
    boolean controlsAutoHide = true;
    private boolean started = false;
    /**
     * False from each startPlayback until onPrepared; while false, updateDuration shows 00:00
     * instead of the player's duration.
     */
    private boolean prepared = false;
    private int errorCode = 0;
    private int errorExtra = 0;
    private String errorMessage;
    /**
     * Start position in ms applied by onPrepared once the player can seek; set from session
     * constraints, setPlayerProgress or the last reading of getPlayerProgress.
     */
    private int playerPosition;

    LanroviaMediaPlayer mediaPlayer;

    public enum VideoMode {
        CHANNEL,
        VOD,
        NPTV
    };

    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    };

    public static VideoMode getVideoMode(Bundle arguments) {
        // Only a null Bundle yields CHANNEL here; a Bundle without the key returns what
        // getSerializable gives for a missing key, whereas setupVideoMode falls back to CHANNEL in
        // both cases.
        return (arguments != null)?(VideoMode)arguments.getSerializable(ARG_VIDEO_MODE):VideoMode.CHANNEL;
    }

    private Media currentMedia;
    private MediaInfo mediaInfo;
    private ProgramMedia currentProgram;
    private PlaybackLocation playbackLocation;
    private Uri streamUri;
    /**
     * Holds the session's seek limits, position, duration and expiry form; openChannel clears it
     * for each new channel and setupMedia or the session-create task fills it.
     */
    private final SessionConstraints sessionConstraints;
    private CompletionHandler completionHandler;
    private ChannelAccessDelegate channelAccessDelegate;
    private DateTimeFormatter timeFormatter;
    private SystemUiHider uiHider;
    /**
     * Starts at -1, which matches no Configuration orientation value, so the first setOrientation
     * call always applies its layout.
     */
    private int orientation = -1;
    boolean largeScreen;
    private ImageFetcher imageFetcher;
    Activity activity;
    private VideoMode videoMode;
    /** Accumulated seek offset in milliseconds */
    private int seekOffset = 0;
    /**
     * Keeps Wi-Fi up during playback; it is acquired in onPrepared and onResume only when not
     * held, and released only in suspend.
     */
    WifiManager.WifiLock wifiLock;
    private boolean developerMode;
    /**
     * Set only by pause and cleared by play, so onBufferingUpdate can tell a user pause from a
     * stall and show the buffering dialog only for the latter.
     */
    private boolean userPaused;

    /**
     * Taken once from the shared CastContext when the enable_cast flag is set, and replaced by
     * CastSessionListener when a session starts or resumes; null means local playback only.
     */
    private CastSession castSession;

    public LanroviaPlaybackController(Activity hostActivity, Bundle arguments, ImageFetcher imageFetcher) {
        // The constructor sets the mode first because the tick runnable and initViews switch on
        // videoMode. It also creates, but does not acquire, the Wi-Fi lock.
        activity = hostActivity;
        sessionConstraints = new SessionConstraints();
        setupVideoMode(arguments);
        timeFormatter = DateFormatHelper.getTimeFormat(activity);
        this.imageFetcher = imageFetcher;
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "video_lock");

        // Both dialogs use the themed wrapper so they take the AuraProgressDialog style rather
        // than the activity's theme; the buffering dialog's max of 100 matches the percent passed
        // to onBufferingUpdate.
        ContextThemeWrapper auraThemeWrapper = new ContextThemeWrapper(hostActivity, R.style.AuraProgressDialog);

        mWaitDialog = new ProgressDialog(auraThemeWrapper);
        mWaitDialog.setMessage(getString(R.string.general_loading));

        mBufferingDialog = new ProgressDialog(auraThemeWrapper);
        mBufferingDialog.setMessage(getString(R.string.general_buffering));
        mBufferingDialog.setMax(100);

        //Fetch developer mode setting
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        // Developer mode only changes showErrorPopup, which then shows the raw error message
        // instead of the numeric code.
        developerMode = mPreferences.getBoolean("DEVELOPER_VALUE", false);
        userPaused = false;
        // Defaults that a host can replace through the setters: a toast when playback completes,
        // and the Wi-Fi and purchase checks before a channel opens.
        setCompletionHandler(new DefaultCompletionHandler(activity));
        setChannelAccessDelegate(new DefaultChannelAccessDelegate());
        if (activity.getResources().getBoolean(R.bool.enable_cast))
            castSession = CastContext.getSharedInstance(activity).getSessionManager().getCurrentCastSession();
    }

    final Runnable secTickRunnable = new Runnable() {
        @Override
        public void run() {
            // Live channels only refresh the current programme and its percentage; seekable modes
            // re-read duration and position each second.
            switch (videoMode) {
                case CHANNEL:
                    updateProgramData();
                    break;
                case NPTV:
                case VOD:
                    updateDuration();
                    updateSeekProgress();
                    break;
            }
        }
    };

    private Timer secTimer;
    private TimerTask secTimerTask;

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI. This is to prevent the jarring behavior of controls going away
     * while interacting with activity UI.
     */
    public View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touches on the controls frame restart the three-second hide countdown while the bars
            // are visible and auto-hide is on.
            boolean ignoreReset = false;

            if (uiHider != null && uiHider.isVisible() && controlsAutoHide) {
                scheduleHideControls();
            }
                
            // Touches on the category list, the programme detail and the two lists are not
            // consumed, so those views can still scroll and handle clicks; any other touch returns
            // true and is consumed.
            switch (view.getId()) {
                case R.id.channel_categories_container:
                case R.id.tv_current_program_detail:
                case R.id.hlist_live_tv:
                case R.id.generic_recycler_view:
                    ignoreReset = true;
                    break;
            }
                
            return !ignoreReset;
        }
    };

    private boolean hideWhenIdle = true;

    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // The hide may fire after the activity starts finishing, so the system UI is left
            // alone then.
            if (activity.isFinishing())
                return;

            if (hideWhenIdle && uiHider != null) {
                uiHider.hide();
            }
        }
    };

    final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // A step that seeks nothing (refused by the limits or too small) completes no seek, so
            // the bar follows the player again at once.
            if (activity.isFinishing() || !seek(seekOffset + mediaPlayer.getCurrentPosition())) {
                seeking = false;
            }
            // The offset is cleared in any case, so the next step press starts counting from the
            // player's new position.
            seekOffset = 0;
            scheduleHideControls();
        }
    };

    View.OnTouchListener toggleTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (uiHider != null) {
                uiHider.toggle();
            }
            // Returning false lets the touch reach the view's own handling after the system UI
            // toggles.
            return false;
        }
    };

    /** Seek helper */
    private void seekBy(int i) {
        // Each press cancels the pending seek and hides, and adds its seconds to the offset, so
        // quick presses collapse into one seek a second after the last press. For example, two
        // presses of a 10 s forward step at position 30000 give offset 20000; the bar shows 50000,
        // and seekRunnable then calls seek with 20000 plus the current position.
        cancelHideControls();
        mainHandler.removeCallbacks(seekRunnable);
        seeking = true;
        seekOffset += i * 1000;
        seekBar.setProgress(seekOffset + mediaPlayer.getCurrentPosition());
        mainHandler.postDelayed(seekRunnable, 1000);
    }

    /** Interfaces **/
    public interface ChannelAccessDelegate {
        boolean shouldOpenChannel(ChannelMedia channel);
    }

    public interface CompletionHandler {
        void onCompletion();
    }

    private void refreshProgress() {
        switch (videoMode) {
            case CHANNEL:
                if (!activity.isFinishing()) {
                    if (progressBar == null) {
                        Log.w(TAG, "Progress bar is not initialized");
                    } else {
                        ProgramMedia current = null;

                        // Only a ChannelMedia has a current programme; without one, the bar drops
                        // to zero instead of keeping the last programme's percentage.
                        if (currentMedia instanceof ChannelMedia)
                            current = ((ChannelMedia) currentMedia).getCurrentProgram();
                        if (current != null) {
                            progressBar.setProgress(current.getProgressPercent());
                        } else
                            progressBar.setProgress(0);
                    }
                }
                break;
            case NPTV:
            case VOD:
                updateDuration();
                updateSeekProgress();
                break;
        }
    }


    /**
     * Handles a channel in up to two passes. With resolveLink set and neither a URI nor a playback
     * link, it first fetches the channel's full resource and calls itself again with resolveLink
     * false, so at most one fetch happens. A failed fetch reopens the original object. The second
     * pass either plays the channel or shows the placeholder when the access delegate refuses it.
     */
    private void openChannel(@NonNull final ChannelMedia channel, boolean resolveLink) {
     //Test is the media object has its uri set
        if (resolveLink && !channel.hasPlaybackUri() && !channel.hasPlaybackLink()) {
            Log.w(TAG, "Stream has no uri defined.");
            // Hiding is cancelled so the controls stay up while the channel resource loads.
            cancelHideControls();
            AsyncHALContentTask mAsyncHALContentTask =
                    new AsyncHALContentTask(activity, 101) {
                        @Override
                        protected void onPostExecute(Void avoid)
                        {
                            super.onPostExecute(avoid);
                            if (getTaskRR() != null) {
                                ChannelMedia detailed = (ChannelMedia) HalObjectInstantiator
                                        .getObjectFromReadableRepresentation(getTaskRR());
                                openChannel(detailed,false);
                            } else {
                                openChannel(channel, false);
                            }
                        }
                    };

            Link channelLink = channel.getResourceLink();
            mAsyncHALContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, channelLink.getHref());

        } else if (channelAccessDelegate == null || channelAccessDelegate.shouldOpenChannel(channel)) {
            placeholderView.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.INVISIBLE);
            // Session data from the previous channel must not carry over, because startPlayback
            // seeks to the constraints' position.
            sessionConstraints.clearSession();
            currentMedia = channel;
            {
                /* Update UI */
                streamUri = Uri.parse(((ChannelMedia) currentMedia).getPlaybackUriHref());
                updateProgramData();
                updateChannelInfo();
                // mediaInfo is rebuilt for the new channel before any Cast load, since
                // loadCastMedia sends whatever mediaInfo holds.
                updateCastInfo(currentMedia);

                // A connected Cast session takes precedence over both local routes, and the wait
                // dialog is dismissed because no local prepare will follow.
                if (castSession != null && castSession.isConnected()) {
                    mWaitDialog.dismiss();
                    loadCastMedia(true);
                } else if (channel.hasPlaybackUri()) {
                    startPlayback();
                } else if (channel.hasPlaybackLink()) {
                    //resolve stream url from link
                    SessionCreateAsyncHALContentTask mSessionCreateTask =
                            new SessionCreateAsyncHALContentTask(
                                    (AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks) activity,
                                    R.id.async_task_create_playback_session) {
                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Playback starts only when the session request returned a
                                    // redirect location; otherwise nothing is played and no error
                                    // is shown.
                                    if (getRedirectLocation() != null) {
                                        streamUri = Uri.parse(getRedirectLocation());
                                        startPlayback();
                                    }
                                }

                                /**
                                 * Creates a playback session if the stream resource has session attachments.
                                 * */
                                @Override
                                protected Void doInBackground(String... uris) {

                                    // Runs on a worker thread after the base task has read the
                                    // response, so the constraints and playerPosition are set
                                    // before onPostExecute calls startPlayback, which seeks to
                                    // that position.
                                    super.doInBackground(uris);

                                    Bundle constraints =
                                            SessionConstraints.populateSessionConstraints(mTaskRR);

                                    sessionConstraints.setSessionConstraintBundle(constraints);
                                    playerPosition = sessionConstraints.getPosition();

                                    return null;
                                }
                            };

                    Link playbackLink = channel.getPlaybackLink();
                    mSessionCreateTask.setJsonData("");
                    mSessionCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playbackLink.getHref());
                }
            }
        } else {
            // A refused channel still becomes current, so suspend saves it as the last channel and
            // the programme info still updates, while the player is stopped and the placeholder
            // and the message set by the delegate are shown.
            currentMedia = channel;
            mediaPlayer.stopPlayback();
            placeholderView.setVisibility(View.VISIBLE);
            if (placeholderFetcher != null) {
                // The fetcher was built in initViews with the view's size at that time, so the
                // size is set again here from the current layout.
                placeholderFetcher.setImageSize(placeholderView.getWidth(), placeholderView.getHeight());
                placeholderFetcher.setUniform(true);
                placeholderFetcher.loadImage(getString(R.string.service_url) + getString(R.string.channel_placeholder_uri), placeholderView);
            }
            if (messageView != null)
                messageView.setVisibility(View.VISIBLE);

            /* Update UI */
            updateProgramData();
            updateChannelInfo();
        }
    }

    private void updateCastInfo(Media media) {
        // Without media or a stream URI, the previous mediaInfo is kept. The media must implement
        // CastableMedia, because the cast is unchecked.
        if (media == null || streamUri == null) {
            return;
        }
        mediaInfo = ((CastableMedia)media).getMediaInfo(activity, ((CastableMedia)media).getCastHref());
    }

    private void setActionTitle(String title) {
        if (actionBar != null)
            actionBar.setTitle(title);
    }

    private void loadCastMedia(boolean autoPlay) {
        if (castSession == null && mediaInfo != null) {
            return;
        }

        // Returns early when the session has no remote media client.
        final RemoteMediaClient client = castSession.getRemoteMediaClient();
        if (client == null) {
            return;
        }
        // The listener removes itself on the first status update, so each load leaves no listener
        // behind; the other callbacks are required by the interface and do nothing.
        client.addListener(new RemoteMediaClient.Listener() {
            @Override
            public void onStatusUpdated() {
                client.removeListener(this);
            }

            @Override
            public void onMetadataUpdated() {
            }

            @Override
            public void onQueueStatusUpdated() {
            }

            @Override
            public void onPreloadStatusUpdated() {
            }

            @Override
            public void onSendingRemoteMediaRequest() {
            }

            @Override
            public void onAdBreakStatusUpdated() {
            }
        });
        client.load(mediaInfo, autoPlay);
    }

    /**
     * Clamps in this order: to the duration, up to zero, down to the session maximum, then up to
     * the session minimum, so the minimum wins last. With duration 60000 and limits 5000..40000, a
     * progress of 70000 becomes 40000 and a progress of -2000 becomes 5000.
     */
    private int clampSeek(int progress) {
        SeekLimits limits = sessionConstraints.getSeekLimits();
        int duration = getPlayerDuration();
        int pos = Math.max(Math.min(Math.max(Math.min(progress, duration), 0), limits.mMaxPos), limits.mMinPos);
        return pos;
    }

    private void updateDuration() {
        if (mediaPlayer != null && !activity.isFinishing()) {
            int duration = mediaPlayer.getDuration();
            // The duration is pushed into the session constraints on every tick, before the
            // prepared check, so the limits can follow the media length.
            sessionConstraints.setMediaDuration(duration);
            if (prepared && duration >= 0) {
                stopTimeView.setText(DateFormatHelper.msDurationFormatter(duration));
                seekBar.setMax(duration);
            } else {
                stopTimeView.setText("00:00");
                seekBar.setSecondaryProgress(0);
            }
        }
    }

    /**
     * Sets currentMedia even when the id is unknown, and returns false then so the caller can fall
     * back to a stored stream URI. When found, the live list scrolls to the channel, keeping a
     * default_gap offset, and marks it selected before the channel opens.
     */
    private boolean openChannelById(String id) {
        boolean result = false;
        final ChannelMedia channelMedia = ChannelMediaHolder.getInstance().getChannelById(id);
        currentMedia = channelMedia;
        if (channelMedia != null) {
             int channelPosition = ChannelMediaHolder.getInstance().getChannelMediaList().indexOf(channelMedia);
             if (liveTvList != null) {
                 LinearLayoutManager layoutManager = (LinearLayoutManager) liveTvList.getLayoutManager();
                 layoutManager.scrollToPositionWithOffset(channelPosition, activity.getResources().getDimensionPixelSize(R.dimen.default_gap));
                 ((ChannelMediaRVAdapter)liveTvList.getAdapter()).setSelectedChannel(channelMedia);
             }
            openMedia(channelMedia);
            result = true;
        }
        return result;
    }

    private void updateSeekProgress() {
        if (!activity.isFinishing()) {
            if (seekBar == null) {
                Log.w(TAG, "Seek bar is not initialized");
            } else if (mediaPlayer == null) {
                seekBar.setProgress(0);
                startTimeView.setText("00:00");
                seekBar.setSecondaryProgress(0);
            } else {
                try {
                    // While seeking, the bar keeps the dragged or stepped position instead of
                    // snapping back to the player's. The secondary progress marks the session's
                    // maximum seek position, unless that maximum is the end of the media.
                    if (!seeking) {
                        int pos = mediaPlayer.getCurrentPosition();
                        seekBar.setProgress(pos);
                        sessionConstraints.setPosition(pos);
                        startTimeView.setText(DateFormatHelper.msDurationFormatter(pos));
                        SeekLimits limits = sessionConstraints.getSeekLimits();
                        if (!limits.mMaxIsEnd) {
                            seekBar.setSecondaryProgress(limits.mMaxPos);
                        }
                    }
                } catch (IllegalStateException ise) {
                    //ignore
                }
            }
        }
    }

    private void updateChannelInfo() {
        // Assumes currentMedia is a ChannelMedia; callers reach this only after setting a channel.
        String channelLogoUri = ((ChannelMedia) currentMedia).getChannelLogoUri();
        if (imageFetcher != null)
            imageFetcher.loadImage(channelLogoUri, logoView);

        if (channelNumberView != null)
            channelNumberView.setText(((ChannelMedia) currentMedia).getChannelNumber());
        if (channelNameView != null)
            channelNameView.setText(currentMedia.getName());
    }
    
    /**
     * Prepares the player for streamUri and leaves the start to onPrepared. prepared is cleared so
     * the duration shows 00:00 until then, and the constraints' position is requested before
     * preparation so a resumed session starts where it left off.
     */
    final void startPlayback() {
        if (streamUri == null) {
            Log.w(TAG, "Current channel uri was not set");
        } else {
            prepared = false;
            cancelHideControls();
            mWaitDialog.show();

            updateCastInfo(currentMedia);

            if (castSession != null && castSession.isConnected()) {
                mWaitDialog.dismiss();
                loadCastMedia(true);
            } else {

                try {
                    mediaPlayer.setVideoURI(streamUri);
                    mediaPlayer.seekTo(sessionConstraints.getPosition());
                } catch (IllegalStateException exc) {
                    Log.e(TAG, "Unable to open stream: " + exc.getMessage());
                    mWaitDialog.dismiss();
                }
            }
        }
    }

    final void scheduleHideControls() {
        // Cancelling first keeps at most one pending hide, so every call restarts the full
        // three-second delay.
        cancelHideControls();
        mainHandler.postDelayed(hideRunnable, 3000);
    }

    final void cancelHideControls() {
        mainHandler.removeCallbacks(hideRunnable);
    }

    public void closePlaybackController() {
        mWaitDialog.dismiss();
    }

    /**
     * Releases the player's resources; it does nothing if initViews never created a player.
     */
    public void destroy() {
        if (mediaPlayer != null) {
            cancelHideControls();
            mediaPlayer.destroy();
        }
    }

    public View findViewById(int id) {
        return activity.findViewById(id);
    }

    public int getPlayerDuration() {
        return (mediaPlayer != null)?mediaPlayer.getDuration():0;
    }

    /**
     * Refreshes the cached position from the player when there is one, so the last known value
     * survives when there is none.
     */
    public int getPlayerProgress() {
        if (mediaPlayer != null) {
            playerPosition = mediaPlayer.getCurrentPosition();
        }
        return playerPosition;
    }

    public SessionManagerListener getSessionManagerListener() {
        // A new listener object is returned on each call; the host registers it with the Cast
        // session manager, and its session callbacks move playback to the remote device.
        return new CastSessionListener();
    }

    public final String getString(int resId) {
        return activity.getString(resId);
    }

    public VideoMode getVideoMode() {
        return videoMode;
    }

    /**
     * Must run before setupMedia and before any player callback, because it assigns almost every
     * view field and creates the player. Missing description, placeholder and message views are
     * replaced by detached dummy views, so later code can set them without null checks. The
     * fullscreen_content view must exist and be a SurfaceView.
     */
    public void initViews() {
        if (activity instanceof AppCompatActivity)
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        startTimeView = (TextView)findViewById(R.id.tv_program_start);
        stopTimeView = (TextView)findViewById(R.id.tv_program_stop);
        playPauseButton = (ImageView)findViewById(R.id.iv_play_pause);
        stepBackwardButton = (FrameLayout)findViewById(R.id.step_backward);
        stepForwardButton = (FrameLayout)findViewById(R.id.step_forward);
        stepBackwardNum = (TextView)findViewById(R.id.step_backward_num);
        stepForwardNum = (TextView)findViewById(R.id.step_forward_num);
        detailView = (TextView)findViewById(R.id.tv_current_program_detail);
        titleView = (TextView)findViewById(R.id.tv_current_program_title);
        logoView = (ImageView)findViewById(R.id.logo);
        channelNameView = (TextView)findViewById(R.id.tv_current_channel);
        overlayFrame = findViewById(R.id.video_overlay_frame);
        progressGroup = findViewById(R.id.progress_bar_group);
        descriptionView = findViewById(R.id.video_activity_description);
        channelNumberView = (TextView)findViewById(R.id.channel_number);
        if (descriptionView == null)
            descriptionView = new View(activity);
        //View placeholder
        placeholderView = (ImageView)findViewById(R.id.iv_placeholder);
        if (placeholderView == null)
            placeholderView = new ImageView(activity);
        else {
            // The placeholder fetcher exists only when the layout has a real placeholder view, so
            // openChannel skips loading an image into a dummy.
            placeholderFetcher = ImageFetcherHelper.getImageFetcher(activity, placeholderView.getWidth(), placeholderView.getHeight());
            placeholderView.setVisibility(View.INVISIBLE);
            final String noAccessUrl = getString(R.string.channel_no_access_url);
            // The placeholder opens the no-access page in a browser only when a no-access path is
            // configured.
            if (!Strings.isNullOrEmpty(noAccessUrl))
                placeholderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                getString(R.string.channel_no_access_server) + noAccessUrl
                        ));
                        activity.startActivity(intent);
                    }
                });
        }
        //Message view
        messageView = (TextView)findViewById(R.id.channel_message);
        if (messageView == null)
            messageView = new TextView(activity);

        fullscreenView = findViewById(R.id.fullscreen_content);
        fullscreenView.setOnTouchListener(toggleTouchListener);

        if (overlayFrame != null)
            overlayFrame.setOnTouchListener(toggleTouchListener);

        //Configure the player and view
        mediaPlayer = PlayerHelper.createMediaPlayer(activity, (SurfaceView) fullscreenView);
        mediaPlayer.initMediaPlayer(activity);
        mediaPlayer.setupSurfaceView();
        mediaPlayer.setOnHBPreparedListener(this);
        mediaPlayer.setOnBHCompletionListener(this);
        mediaPlayer.setOnHBErrorListener(this);
        mediaPlayer.setOnHBInfoListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnHBSeekCompleteListener(this);

        controlsFrame = (FrameLayout)findViewById(R.id.fullscreen_content_controls_frame);
        controlsFrame.setOnTouchListener(mDelayHideTouchListener);
        /* Mode specific setup */
        switch (videoMode) {
            case CHANNEL:
                progressBar = (ProgressBar)findViewById(R.id.progress_bar);
                if (progressBar != null)
                    progressBar.setActivated(true);
                break;
            case NPTV:
            case VOD:
                /* Set up seek bar */
                seekBar = (SeekBar)findViewById(R.id.seek_bar);
                seekBar.setOnSeekBarChangeListener(this);
                playPauseButton.setImageResource(R.drawable.selector_btn_pause);
                // The step buttons are wired only when all four step views exist; each label shows
                // its configured jump in seconds.
                if (CollectionUtil.allNonNull(stepBackwardButton, stepForwardButton, stepBackwardNum, stepForwardNum)) {
                    stepBackwardNum.setText(Integer.toString(activity.getResources().getInteger(R.integer.player_jump_backward_seconds)));
                    stepForwardNum.setText(Integer.toString(activity.getResources().getInteger(R.integer.player_jump_forward_seconds)));
                    stepBackwardButton.setOnClickListener(this);
                    stepForwardButton.setOnClickListener(this);
                }
                playPauseButton.setOnClickListener(this);
                playPauseButton.setOnKeyListener(this);
                break;
        }
        // The programme title is shown only on large and extra-large screen layouts.
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }


        largeScreen =  (activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        setOrientation(activity.getResources().getConfiguration().orientation);

        /* Initialize existing screen with the above set appearance */
        if (activity instanceof AppCompatActivity) {
            // The system UI hider, and with it auto-hiding and the per-second timer, is set up
            // only for an AppCompatActivity.
            uiHider = SystemUiHider.getInstance((AppCompatActivity)activity, fullscreenView, 6);
            uiHider.setup();
        }
        View categories = findViewById(R.id.channel_categories_container);
        if (categories != null) {
            categories.setOnTouchListener(mDelayHideTouchListener);
        }
        if (activity.getResources().getBoolean(R.bool.uses_channel_category_filters)
                && categories != null){
            categoryFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, 0);
            if (activity instanceof AppCompatActivity) {
                FragmentManager fm = ((AppCompatActivity) activity).getSupportFragmentManager();
                // The pending transaction is executed at once so the fragment's
                // generic_recycler_view exists for the findViewById call just below.
                fm.beginTransaction().replace(categories.getId(), categoryFragment).commit();
                fm.executePendingTransactions();
            }
            genericList = (RecyclerView) activity.findViewById(R.id.generic_recycler_view);
            if (genericList != null) {
                genericList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                        // Touches on the category list restart the hide countdown without being
                        // intercepted, so the list still scrolls.
                        mDelayHideTouchListener.onTouch(recyclerView, motionEvent);
                        return false;
                    }

                    @Override
                    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

                    }

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallow) {

                    }
                });
            }
        } else if (categories != null)
            categories.setVisibility(View.GONE);

        if (uiHider != null) {
            scheduleHideControls();

            final FrameLayout frame = controlsFrame;
            uiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                private int viewHeight;
                private int animDuration;

                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
                public void onVisibilityChange(boolean visible) {
                    // On large screens from API 13 the controls slide down by their own height
                    // instead of disappearing, and the programme data is refreshed as they move;
                    // other screens simply show or hide the frame.
                    if (Utils.hasHoneycombMR2() && largeScreen) {
                        //Animate the controls frame vertically
                        viewHeight = frame.getHeight();
                        if (animDuration == 0) {
                            animDuration = activity.getResources().getInteger(
                                    android.R.integer.config_shortAnimTime);
                        }
                        frame.animate()
                                .translationY(visible ? 0 : viewHeight)
                                .setDuration(animDuration)
                                .start();
                        //refresh program data
                        updateProgramData();
                    } else {
                        frame.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }

                    if (overlayFrame != null)
                        overlayFrame.setVisibility(visible?View.VISIBLE:View.GONE);
                    if (actionBar != null) {
                        if (visible)
                            actionBar.show();
                        else
                            actionBar.hide();
                    }

                    // The hide countdown runs only while the controls are visible and auto-hide is
                    // on; portrait mode turns auto-hide off in setOrientation.
                    if (controlsAutoHide && visible) {
                        scheduleHideControls();
                    } else if(controlsAutoHide && !visible) {
                        cancelHideControls();
                    }
                    // The per-second tick runs only while the controls are visible, because
                    // nothing it updates can be seen otherwise.
                    if (visible)
                        startSecTimer();
                    else
                        stopSecTimer();
                }
            });
        }
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public void onBufferingUpdate(int percent) {
        Log.v(TAG, "buffering: " + percent + "%");
        /* Update buffering progress */

        mBufferingDialog.setProgress(percent);

        // At 100% the dialog is closed and not re-shown.
        if (percent == 100) {
            mBufferingDialog.dismiss();
            return;
        }


        // Lower percentages show the dialog only for a stall: the player is not playing and the
        // user did not pause it.
        if (!mediaPlayer.isPlaying() && !userPaused)
            mBufferingDialog.show();

    }

    /** View.OnClickListener **/
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (mediaPlayer != null) {
            switch (id) {
                case R.id.step_backward:
                    // The backward step uses the same configured seconds as a negative offset for
                    // seekBy.
                    seekBy(-activity.getResources().getInteger(R.integer.player_jump_backward_seconds));
                    break;
                case R.id.step_forward:
                    seekBy(activity.getResources().getInteger(R.integer.player_jump_forward_seconds));
                    break;
                case R.id.iv_play_pause:
                    togglePlay();
                    break;
            }
        }
    }

    @Override
    public void onCompletion() {
        if (completionHandler != null)
            completionHandler.onCompletion();
    }

    /**
     * Handles a player error and shows an error popup when needed.
     *
     * @param what  error code reported by the player.
     * @param extra extra error code reported by the player.
     * @return always true, the error is handled here.
     */
    @Override
    public boolean onError(int what, int extra) {
        Log.e(TAG, "An error has occurred: " + what + ", " + extra);
        // The codes are kept for showErrorPopup, which prints them when no developer message is
        // shown.
        errorCode = what;
        errorExtra = extra;
        mWaitDialog.dismiss();
        mBufferingDialog.dismiss();
        cancelHideControls();

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                // For a dead server, the same URI is reloaded in place and resumed. If the player
                // refuses that, a full release and a fresh startPlayback are posted to the UI
                // thread instead, and no popup is shown in either case.
                mediaPlayer.suspend();
                String errorMessage = getString(R.string.error_server_died);
                try {
                mediaPlayer.setVideoURI(streamUri);
                mediaPlayer.resume();
            } catch (IllegalStateException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mediaPlayer.release(true);
                            startPlayback();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Unable to resume playback: " + e.getMessage());
                        }
                    }
                });
            }
            break;
            case -1004:
                errorMessage = activity.getResources().getString(R.string.error_server_no_data);
                showErrorPopup();
                break;
            case 200:
                String mEmessage = activity.getResources().getString(android.R.string.VideoView_error_text_invalid_progressive_playback);
                showErrorPopup();
                break;
            // Case 1 falls through to 501, which suspends the player, and then to default, so all
            // three show the popup; -1004 and 200 show it without suspending.
            case 1:
                errorMessage = activity.getResources().getString(android.R.string.VideoView_error_text_unknown);
            case 501:
                mediaPlayer.suspend();
            default:
                showErrorPopup();
                break;
        }
        return true;
    }

    @Override
    public boolean onInfo(int what, int extra) {
        // Info events are reported as not handled.
        return false;
    }

    /** View.OnKeyListener **/
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The hardware play/pause media key acts like a click on the play/pause button.
                onClick(playPauseButton);
                result = true;
                break;
        }
        return result;
    }

    /**
     * The Wi-Fi lock is kept on pause and released only in suspend.
     */
    public void onPause() {
        stopSecTimer();
        mediaPlayer.pause();
    }

    @Override
    public void onPrepared() {
        seeking = false;
        prepared = true;
        // The lock is acquired only when not held, because a reference-counted WifiLock would
        // otherwise need as many releases as acquires.
        if (!wifiLock.isHeld()) wifiLock.acquire();
        mWaitDialog.dismiss();
        scheduleHideControls();
        mediaPlayer.start();
        // The saved start position is applied only after start and only if the stream can seek
        // backward; live streams that cannot seek start at their live point.
        if ( mediaPlayer.canSeekBackward() && playerPosition >= 0 ) {
            Log.v(TAG, "onPrepared: Jumping to initial pos: " + playerPosition);
            mediaPlayer.seekTo(playerPosition);
        }

        refreshProgress();
    }
    
    @Override
    public void onProgramsDeleted() {
        updateProgramData();
    }

    @Override
    public void onProgramsUpdated() {
        updateProgramData();
    }

    /** OnSeekBarChangeListener **/
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags on a seekable stream freeze the bar's updates; programmatic progress
        // changes are ignored.
        if (fromUser) {
            if (mediaPlayer != null && mediaPlayer.canSeekBackward()) {
                seeking = true;
            }
        }
    }

    public void onResume() {
        startSecTimer();
        if (!wifiLock.isHeld()) wifiLock.acquire();
        if (mediaPlayer != null)
            mediaPlayer.resume();
    }

    @Override
    public void onSeekComplete() {
        // Clearing the flag lets the next tick move the bar with the player again.
        seeking = false;
        mBufferingDialog.dismiss();
        refreshProgress();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seeking = true;
        cancelHideControls();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek goes straight to the player after clamping, without seek's three-second
        // threshold, so even a small drag moves the position.
        if (seeking) {
            int pos = clampSeek(seekBar.getProgress());
            mediaPlayer.seekTo(pos);
            seeking = false;
        }
        scheduleHideControls();
    }

    /** Setup active channel and begin playback.
     * @param channel Active channel.*/
    public void openMedia(@NonNull ChannelMedia channel) {
        openChannel(channel, true);
    }

    /**
     * Returns whether the state changed; userPaused keeps the buffering dialog away during a
     * deliberate pause, and the controls stay up while paused.
     */
    public boolean pause() {
        boolean result = false;
        if (isPlaying()) {
            mediaPlayer.pause();
            userPaused = true;
            playPauseButton.setImageResource(R.drawable.selector_btn_play);
            cancelHideControls();
            result = true;
        }
        return result;
    }

    public boolean play() {
        boolean result = false;
        if (!isPlaying()) {
            mediaPlayer.start();
            userPaused = false;
            playPauseButton.setImageResource(R.drawable.selector_btn_pause);
            scheduleHideControls();
            result = true;
        }
        return result;
    }

    public void scaleVideoView() {
        mediaPlayer.scaleVideoView();
    }

    /**
     * Seeks only when the clamped target is at least 3000 ms away from the current position, and
     * returns whether it did. At position 10000, a target of 12000 is skipped and returns false,
     * while 20000 seeks and returns true.
     */
    public boolean seek(int progress) {
        int playerPos = getPlayerProgress();
        int seekTarget = clampSeek(progress);
        boolean result = false;
        if (Math.abs(playerPos - seekTarget) >= 3000) {
            mediaPlayer.seekTo(seekTarget);
            result = true;
        }
        return result;
    }

    public void setChannelAccessDelegate(ChannelAccessDelegate delegate) {
        channelAccessDelegate = delegate;
    }

    public void setCompletionHandler(CompletionHandler handler) {
        completionHandler = handler;
    }

    @Override
    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    public void setOrientation(int newOrientation) {
        // Repeated calls with the same orientation are ignored.
        if (orientation == newOrientation)
            return;

        orientation = newOrientation;

        // Reserve room for the soft navigation bar below the controls
        if (!ViewConfiguration.get(activity).hasPermanentMenuKey())
        {
            final Resources resources = activity.getResources();

            TypedValue typedValue = new TypedValue();

            int attrIsFloating = resources.getIdentifier("windowIsFloating", "attr","android");
            activity.getTheme().resolveAttribute(attrIsFloating, typedValue, true);
            // The && groups before the ?: operator, so the theme's boolean is read only when the
            // attribute resolved and the SDK is 21; otherwise isFloating is false.
            boolean isFloating = typedValue.resourceId != 0 && android.os.Build.VERSION.SDK_INT == 21?
                    activity.getTheme().getResources().getBoolean(typedValue.resourceId)
                    :
                    false;

            Configuration configuration = resources.getConfiguration();

            boolean hasSoftKeys = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE?
                    configuration.screenHeightDp >= 528
                    :
                    true;

            int navigationBarHeight = 0;
            int navigationBarExtraHeight = 0;

            if ((configuration.orientation == Configuration.ORIENTATION_PORTRAIT || hasSoftKeys) && !isFloating) {

                int navigationBarId = resources.getIdentifier(
                        "navigation_bar_height",
                        "dimen",
                        "android");

                if (navigationBarId > 0) {
                    navigationBarHeight = resources.getDimensionPixelSize(navigationBarId);
                }

                navigationBarExtraHeight = resources.getDimensionPixelSize(R.dimen.navigation_bar_default_extra);
            }

            controlsFrame.setPadding(0, 0, 0, navigationBarHeight + navigationBarExtraHeight);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                controlsFrame.setTranslationY(navigationBarHeight + navigationBarExtraHeight);
            }

            controlsFrame.requestLayout();

        }


        // When descriptions are not kept in landscape, portrait shows the description and keeps
        // the controls up without auto-hide, while landscape hides the description and turns
        // auto-hide back on.
        if (!activity.getResources().getBoolean(R.bool.show_program_descriptiron_in_lanscape)) {
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                descriptionView.setVisibility(View.VISIBLE);
                cancelHideControls();
                if (uiHider != null)
                    uiHider.show();
                controlsAutoHide = false;
            } else if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                descriptionView.setVisibility(View.GONE);
                scheduleHideControls();
                controlsAutoHide = true;
            }
        }
    }

    public void setPlayerProgress(int position) {
        // Both copies are set because startPlayback seeks to the constraints' position and
        // onPrepared to playerPosition.
        playerPosition = position;
        sessionConstraints.setPosition(position);
    }

    public void setupMedia(Bundle args) {
        if (args != null) {
            mediaInfo = args.getParcelable(ARG_MEDIA_INFO);

            Bundle sessionConstraintBundle = args.getBundle(ARG_SESSION_CONSTRAINT_BUNDLE);
            // Constraints from the arguments are applied before the mode-specific setup, so the
            // first startPlayback already seeks to the saved position.
            sessionConstraints.setSessionConstraintBundle(sessionConstraintBundle);
            seek(sessionConstraints.getPosition());
            playerPosition = sessionConstraints.getPosition();
            sessionConstraints.checkSessionEnd(activity, R.id.async_task_post_extend_form);
        }
        // Initial setup

        switch (videoMode) {
            // NPTV with arguments plays the given URI; without arguments it falls through to the
            // channel setup below.
            case NPTV:
                if (args != null) {
                    try {
                        streamUri = Uri.parse(args.getString(ARG_STREAM_URI, activity.getString(R.string.empty_text)));
                    }
                    catch (NullPointerException npe) {
                        break;
                    }
                    startPlayback();
                    break;
                }
                // Without arguments an NPTV stream falls back to the channel setup
            case CHANNEL:
                liveTvList = (RecyclerView)activity.findViewById(R.id.hlist_live_tv);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());

                //Select correct channel to start with
                if (args != null && args.containsKey(ARG_STREAM_ID))
                    try {
                        openChannelById(args.getString(ARG_STREAM_ID));
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Error opening channel", e);
                    }
                else if (settings.getString("last_open_channel_key", null) != null) {
                    String lastOpenedChannelId = settings.getString("last_open_channel_key", null);
                    if (!openChannelById(lastOpenedChannelId)) {
                        streamUri = Uri.parse(settings.getString("last_open_channel_uri_key", getString(R.string.empty_text)));
                        startPlayback();
                    }
                } else if (ChannelMediaHolder.getInstance().getFilteredChannelMediaList().size() > 0) {
                    openMedia((ChannelMedia) ChannelMediaHolder.getInstance().getFilteredChannelMediaList().get(0));
                }

                // Touches on the live channel list restart the hide countdown without being
                // intercepted, so the list still scrolls.
                if (liveTvList != null) {
                    liveTvList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                        @Override
                        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                            mDelayHideTouchListener.onTouch(recyclerView, motionEvent);
                            return false;
                        }

                        @Override
                        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                        }

                        @Override
                        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {

                        }
                    });
                }

                break;
            // VOD requires non-null arguments, since the stream URI, title and poster are all read
            // from them.
            case VOD:

                /* Setup stream info */
                streamUri = Uri.parse(args.getString(ARG_STREAM_URI, getString(R.string.empty_text)));
                startPlayback();
                if (actionBar != null) {
                    String title = null;
                    // Cast metadata takes precedence over the plain title argument; an empty
                    // result shows the empty text in both the action bar and the title view.
                    if (mediaInfo != null && mediaInfo.getMetadata().containsKey(MediaMetadata.KEY_TITLE))
                        title = mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE);
                    else if (args.containsKey(ARG_VIDEO_TITLE))
                        title = args.getString(ARG_VIDEO_TITLE);

                    if (Strings.isNullOrEmpty(title)) {
                        actionBar.setTitle(R.string.empty_text);
                        titleView.setText(R.string.empty_text);
                    } else {
                        actionBar.setTitle(title);
                        titleView.setText(title);
                    }
                }
                String detailText = null;
                if (mediaInfo!= null && mediaInfo.getMetadata().containsKey(MediaMetadata.KEY_SUBTITLE))
                    detailText = mediaInfo.getMetadata().getString(MediaMetadata.KEY_SUBTITLE);
                else if (args.containsKey(ARG_VIDEO_DESCRIPTION))
                    detailText = args.getString(ARG_VIDEO_DESCRIPTION);

                if (!Strings.isNullOrEmpty(detailText)) {
                    detailView.setVisibility(View.VISIBLE);
                    // Descriptions are rendered as HTML only when the uses_html_descriptions flag
                    // is set.
                    if (activity.getResources().getBoolean(R.bool.uses_html_descriptions))
                        detailView.setText(Html.fromHtml(detailText));
                    else
                        detailView.setText(detailText);
                } else
                    detailView.setText(R.string.empty_text);
                //Load the stream poster
                if (args.containsKey(ARG_VIDEO_POSTER_LINK)) {
                    String posterLink = args.getString(ARG_VIDEO_POSTER_LINK);
                    if (imageFetcher != null)
                        imageFetcher.loadImage(posterLink, logoView);
                }
                break;
        }
    }

    /**
     * A null Bundle or a missing mode key both give CHANNEL.
     */
    public void setupVideoMode(Bundle arguments) {

        if (arguments != null) {
            videoMode = (VideoMode)arguments.getSerializable(ARG_VIDEO_MODE);
            if (videoMode != null)
                return;
        }
        videoMode = VideoMode.CHANNEL;
    }

    public void showErrorPopup() {
        // The popup is shown only while the video view is attached to a window; otherwise the
        // error passes silently.
        if (fullscreenView.getWindowToken() != null) {
            String display = null;
            // In developer mode a set message is shown once and then cleared; otherwise the text
            // is code, extra and the generic text, for example "1 (-1004) - " followed by that
            // text.
            if (!Strings.isNullOrEmpty(errorMessage) && developerMode) {
                display = errorMessage;
                errorMessage = null;
            } else {
                display = errorCode + " (" + errorExtra + ")" + " - " + activity.getString(R.string.video_error_text_unknown);
            }
            if (activity instanceof AppCompatActivity) {
                // The support dialog is used for AppCompat hosts and the framework one otherwise.
                // Both cannot be cancelled, and their button runs onCompletion, so the completion
                // handler decides what follows an error.
                new AlertDialog.Builder(activity, R.style.AuraAlertDialog)
                        .setMessage(display)
                        .setPositiveButton(R.string.video_error_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onCompletion();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                new android.app.AlertDialog.Builder(activity, R.style.AuraAlertDialog)
                        .setMessage(display)
                        .setPositiveButton(R.string.video_error_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                onCompletion();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }
    }

    public void startSecTimer() {
        // Does nothing while a timer exists. The first tick is posted at once, and the timer, with
        // zero delay and a 1000 ms period, posts the following ones to the main thread through
        // secHandler.
        if (secTimer == null) {
            secHandler.post(secTickRunnable);
            secTimerTask = new TimerTask() {
                @Override
                public void run() {
                    secHandler.post(secTickRunnable);
                }
            };
            secTimer = new Timer();
            secTimer.schedule(secTimerTask, 0, 1000);
        }
    }

    public void stopSecTimer() {
        if (secTimer != null) {
            // The timer is dropped after cancelling, because a cancelled Timer cannot be scheduled
            // again and startSecTimer builds a new one when the field is null.
            secTimer.cancel();
            secTimer.purge();
            secTimer = null;
        }
    }

    /**
     * Stops all timed work before releasing anything, so no tick, hide or step seek runs against a
     * suspended player.
     */
    public void suspend() {
        stopSecTimer();
        cancelHideControls();
        // A step's pending seek is dropped with its offset: the player it would read is released.
        mainHandler.removeCallbacks(seekRunnable);
        seekOffset = 0;
        if (wifiLock.isHeld()) wifiLock.release();
        SessionForm playbackEnded = sessionConstraints.getSessionExpireForm();
        if (playbackEnded != null) {
            // The bookmark form carries the position as an ISO-8601 period; for example 1500 ms
            // gives "PT1.500S".
            playbackEnded.setValue(Period.millis(getPlayerProgress()).toString());
            new PostFormAsyncHalContentTask(
                    activity,
                    R.id.async_task_post_bookmark_form).execute(new IntentForm[]{playbackEnded});
        }
        if (mediaPlayer != null)
            mediaPlayer.suspend();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        SharedPreferences.Editor editor = settings.edit();

        // The last channel's id and URI are stored for setupMedia, which reopens that channel or
        // falls back to the URI when the id is not found; apply writes asynchronously.
        if (currentMedia instanceof ChannelMedia) {
            editor.putString("last_open_channel_key", ((ChannelMedia)currentMedia).getChannelID());
            editor.putString("last_open_channel_uri_key", ((ChannelMedia)currentMedia).getPlaybackUriHref());
        }
        editor.apply();
    }
    
    /**
     * Returns true when play was attempted and false when pause was attempted, whatever the player
     * then reports.
     */
    public boolean togglePlay() {
        boolean result;
        if (isPlaying()) {
            pause();
            result = false;
        } else {
            play();
            result = true;
        }
        return result;
    }

    public void updateProgramData() {
        if (currentMedia instanceof ChannelMedia) {
            ProgramMedia program = ((ChannelMedia)currentMedia).getCurrentProgram();
            // The programme text is rewritten only when the current programme object changes; a
            // null programme clears the detail and title and hides the progress group, and the
            // progress bar is refreshed on every call.
            if (currentProgram != program && program != null) {
                currentProgram = program;
                titleView.setText(program.getTitle());

                progressGroup.setVisibility(View.VISIBLE);
                detailView.setVisibility(View.VISIBLE);
                startTimeView.setText(timeFormatter.print(program.mStartTime));
                stopTimeView.setText(timeFormatter.print(program.mStopTime));
                if (activity.getResources().getBoolean(R.bool.uses_html_descriptions))
                    detailView.setText(Html.fromHtml(program.getDescription()));
                else detailView.setText(program.getDescription());
                setActionTitle(program.getTitle());
            } else if (program == null) {
                detailView.setText(activity.getString(R.string.empty_text));
                setActionTitle("");
                titleView.setText(getString(R.string.tv_no_program));
                progressGroup.setVisibility(View.INVISIBLE);
            }
            refreshProgress();
        }
    }


    /**
     * Only a started or resumed session moves playback to the remote device, and a failed start
     * marks playback as local; the other callbacks do nothing.
     */
    private final class CastSessionListener implements SessionManagerListener {

        /**
         * Called when a Cast session is starting.
         */
        @Override
        public void onSessionStarting(Session session) {
        }

        /**
         * Called when a Cast session has started.
         */
        @Override
        public void onSessionStarted(Session session, String sessionId) {
            CastSession newSession = (CastSession) session;
            applySession(newSession);
        }

        /**
         * Called when a Cast session is starting to be resumed.
         */
        @Override
        public void onSessionResuming(Session session, String sessionId) {
        }

        /**
         * Called when a Cast session has been resumed.
         */
        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            CastSession newSession = (CastSession) session;
            applySession(newSession);
        }

        /**
         * Called when a Cast session has failed to resume.
         */
        @Override
        public void onSessionResumeFailed(Session session, int error) {
        }

        /**
         * Called when a Cast session is ending.
         */
        @Override
        public void onSessionEnding(Session session) {
        }

        /**
         * Called when a Cast session has ended.
         */
        @Override
        public void onSessionEnded(Session session, int error) {
        }

        /**
         * Called when a Cast session has been suspended.
         */
        @Override
        public void onSessionSuspended(Session session, int reason) {
        }

        /**
         * Called when a Cast session has failed to start.
         */
        @Override
        public void onSessionStartFailed(Session session, int error) {
            playbackLocation = PlaybackLocation.LOCAL;
            activity.invalidateOptionsMenu();
        }

        /**
         * With a session, local playback stops and the media is loaded remotely, with the player's
         * isPlaying() as the autoplay flag; the options menu is refreshed only when no local
         * player exists or the session is null.
         */
        private void applySession(CastSession session) {
            castSession = session;
            if (castSession != null) {
                playbackLocation = PlaybackLocation.REMOTE;
                if (mediaPlayer != null) {
                    mediaPlayer.stopPlayback();
                    loadCastMedia(mediaPlayer.isPlaying());
                    return;
                }
            }
            activity.invalidateOptionsMenu();
        }

    }

    public static class DefaultCompletionHandler implements CompletionHandler {
        /**
         * A weak reference, so a pending completion does not keep a finished activity in memory;
         * the toast is skipped once the context is gone.
         */
        private WeakReference contextRef;

        public DefaultCompletionHandler(Context context) {
            super();
            contextRef = new WeakReference(context);
        }

        @Override
        public void onCompletion() {
            Context context = (Context)contextRef.get();
            if (context != null)
                Toast.makeText(context, R.string.playback_finished, Toast.LENGTH_LONG).show();
        }
    }

    public class DefaultChannelAccessDelegate implements ChannelAccessDelegate {
        @Override
        public boolean shouldOpenChannel(ChannelMedia channel) {
            boolean display = true;
            List<String> wifiOnly = Arrays.asList(activity.getResources().getStringArray(R.array.wifi_only_channels));
            if (wifiOnly.contains(channel.getChannelTerm()) && HalReader.checkNetworkType(activity) != ConnectivityManager.TYPE_WIFI) {
                messageView.setText(getString(R.string.error_channel_only_playable_on_wifi_network));
                display = false;
            } else {
                switch(channel.getPlaybackAccessStatus()) {
                    case NOT_PLAYABLE_ON_DEVICE:
                        messageView.setText(getString(R.string.error_channel_not_playable_on_device));
                        display = false;

                        break;
                    case NOT_PURCHASED:

                        messageView.setText(getString(R.string.error_channel_not_purchased));
                        display = false;
                        break;
                    default:
                        messageView.setText(null);
                }
            }

            return display;
        }
    }
}
