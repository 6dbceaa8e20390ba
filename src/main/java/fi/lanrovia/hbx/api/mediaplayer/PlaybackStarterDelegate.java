/*
 * Starts playback of channels, programs, recordings and VOD items, either on a connected cast
 * device or locally in VideoActivity. Each createPlaybackIntent variant returns early while
 * sessionTask is set, then looks up the current cast session. It either loads a cast MediaInfo
 * through startCastPlayback or prepares a playback intent. Where a session is needed it runs a
 * SessionCreateAsyncHALContentTask, whose redirect location becomes the stream URI. The delegate
 * serves as that task's callback receiver and forwards the lifecycle callbacks to the owner given
 * in the constructor. In onAsyncHALContentTaskDone it starts playback for the task in
 * pendingTaskId, using the stored intent and castMedia.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.cast.CastableMedia;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.kled.R;

/**
 * Class to start media playback sessions for channels, programs, recordings and VOD,
 * either locally or on a cast device.
 */
public class PlaybackStarterDelegate extends PlaybackStarterDelegateBase implements AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks
{
    private static final String TAG = PlaybackStarterDelegate.class.getSimpleName();

    /**
     * Owner that receives each forwarded task callback. The local program branch also reports to
     * it directly.
     */
    private AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks;
    /**
     * ID of the task whose completion should start playback. Completions with other IDs are only
     * forwarded, and they clear sessionTask.
     */
    private int pendingTaskId;
    private CastSession castSession;
    /**
     * Prepared before the session task runs, then completed with stream_uri once the redirect
     * location is known.
     */
    private Intent playbackIntent = null;
    /**
     * Media whose MediaInfo is rebuilt from the redirect location when the session finishes. The
     * recording, VOD and trailer paths set it.
     */
    private CastableMedia castMedia;
    /**
     * Non-null while a session request is pending. Every createPlaybackIntent variant returns
     * early then, so repeated taps are ignored until it is cleared.
     */
    private SessionCreateAsyncHALContentTask sessionTask = null;



    public PlaybackStarterDelegate(Context context, AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
    }

    /**
     * Resolves the session lazily, and only when the enable_cast resource is true. Once found it
     * is cached, so callers check isConnected each time.
     */
    public void checkCastSession() {
        if (mContext.getResources().getBoolean(R.bool.enable_cast)) {
            if (castSession == null) {
                CastContext castContext = CastContext.getSharedInstance(mContext);
                castSession = castContext.getSessionManager().getCurrentCastSession();
            }
        }
    }

    @Override
    public void createPlaybackIntent(ChannelMedia media) {
        if (sessionTask != null) {
            return;
        }
        if (media == null) {
            Log.w(TAG, "Channel was null");
            return;
        }

        // Channels need no session task. Casting uses the media's cast href, and local playback
        // passes only the channel ID.
        checkCastSession();
        if (castSession != null && castSession.isConnected()) {
            if (media.getCastHref() != null) {
                startCastPlayback(((CastableMedia) media).getMediaInfo(mContext, ((CastableMedia) media).getCastHref()));
            } else {
                Log.w(TAG, "Cast href was null");
                Toast.makeText(mContext, R.string.error_cast_not_available, Toast.LENGTH_SHORT).show();
            }
        } else {
            this.playbackIntent = new Intent(mContext, VideoActivity.class);
            this.playbackIntent.putExtra("stream_id", media.getChannelID());
            this.playbackIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);
            mContext.startActivity(this.playbackIntent);
        }
    }

    /**
     * Both branches run their own anonymous task. The local one is the pending sessionTask, reports
     * to the owner and starts playback from the redirect location itself.
     */
    @Override
    public void createPlaybackIntent(final ProgramMedia media, final int taskId) {
        if (sessionTask != null) {
            return;
        }
        checkCastSession();

        // Marks a request as pending. In the cast branch this object stays set, unexecuted, until
        // the anonymous task's onPostExecute clears it.
        sessionTask = new SessionCreateAsyncHALContentTask(this, taskId);

        this.pendingTaskId = taskId;

        // Built before the branches: the cast branch falls back to local playback with it.
        this.playbackIntent = new Intent(mContext, VideoActivity.class);
        this.playbackIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
        this.playbackIntent.putExtra("stream_poster", media.getPosterHref());

        if (castSession != null && castSession.isConnected()) {

            // On completion, the returned representation is turned into a RecordingProgramMedia.
            // If casting is still connected and a playback-session link exists, that link is cast.
            // Otherwise the local intent starts from the redirect location.
            new SessionCreateAsyncHALContentTask(this, taskId) {

                @Override
                protected void onPostExecute(Void aVoid) {

                    RecordingProgramMedia recordingMedia = (RecordingProgramMedia) HalObjectInstantiator.getObjectFromReadableRepresentation(mTaskRR);

                    if (castSession != null && castSession.isConnected() && mTaskRR.getLinkByRel("xrtv:playback-session") != null) {

                        startCastPlayback(recordingMedia.getMediaInfo(mContext, (mTaskRR.getLinkByRel("xrtv:playback-session").getHref())));
                    } else {
                        if (getRedirectLocation() != null) {

                            playbackIntent.putExtra("stream_uri", getRedirectLocation());
                            populateSessionConstraints(playbackIntent);
                            mContext.startActivity(playbackIntent);
                        }
                        super.onPostExecute(aVoid);
                    }
                    sessionTask = null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media.getRecordingLink().getHref());
        } else {

            // Reports to the owner directly: this delegate's own handler would start playback again.
            sessionTask = new SessionCreateAsyncHALContentTask(callbacks, taskId) {

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Without a redirect location nothing plays, but the owner is still notified
                    // through super.onPostExecute.
                    if (getRedirectLocation() != null) {

                        playbackIntent.putExtra("stream_uri", getRedirectLocation());
                        populateSessionConstraints(playbackIntent);
                        mContext.startActivity(playbackIntent);
                    }
                    super.onPostExecute(aVoid);
                    sessionTask = null;
                }
            };
            sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, media.getRecordingLink().getHref(), "playback-session");
        }
    }

    @Override
    public void createPlaybackIntent(RecordingProgramMedia recordingMedia, int taskId) {

        if (sessionTask != null) {
            return;
        }
        Link playbackLink = recordingMedia.getPlaybackLink();

        checkCastSession();

        // Casting uses the playback link directly. When the link is missing, control drops to the
        // local branch, which reports the missing link to the user.
        if (castSession != null && castSession.isConnected() && playbackLink != null) {
            startCastPlayback(recordingMedia.getMediaInfo(mContext, playbackLink.getHref()));
        } else {

            sessionTask = new SessionCreateAsyncHALContentTask(this, taskId);
            this.pendingTaskId = taskId;
            // Stored so that onAsyncHALContentTaskDone can build the media info bundle from the
            // redirect location.
            this.castMedia = recordingMedia;

            this.playbackIntent = new Intent(mContext, VideoActivity.class);
            this.playbackIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
            this.playbackIntent.putExtra("stream_poster", recordingMedia.getPosterHref());

            if (playbackLink != null) {
                sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playbackLink.getHref());
            } else {
                Log.e(TAG, "Media resource link was null");
                Toast.makeText(mContext, R.string.recordings_unavailable_recording, Toast.LENGTH_LONG).show();
                // Clearing both fields lets the next request go ahead after the error toast.
                this.playbackIntent = null;
                sessionTask = null;
            }
        }
    }

    /**
     * Create playback intent for VOD items.
     */
    @Override
    public void createPlaybackIntent(VodMedia vodMedia, int taskId) {
        if (sessionTask != null) {
            return;
        }
        Link playbackLink = vodMedia.getPlaybackLink();
        // Set before the branch because the completion handler needs it for local playback.
        castMedia = vodMedia;
        checkCastSession();

        if (castSession != null && castSession.isConnected()) {
            startCastPlayback(vodMedia.getMediaInfo(mContext, playbackLink.getHref()));
        } else {

            sessionTask = new SessionCreateAsyncHALContentTask(this, taskId);
            this.pendingTaskId = taskId;

            this.playbackIntent = new Intent(mContext, VideoActivity.class);
            this.playbackIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
            this.playbackIntent.putExtra("stream_poster", vodMedia.getPosterHref());

            // Unlike the recording path, the VOD session request sets empty JSON data before it
            // runs.
            sessionTask.setJsonData("");
            sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playbackLink.getHref());
        }
    }

    @Override
    public void createTrailerPlaybackIntent(VodMedia vodMedia, int taskId) {
        if (sessionTask != null) {
            return;
        }
        Link trailerLink = vodMedia.getTrailerLink();
        checkCastSession();

        if (castSession != null && castSession.isConnected()) {
            startCastPlayback(vodMedia.getMediaInfo(mContext, trailerLink.getHref()));
        } else {

            this.pendingTaskId = taskId;
            this.castMedia = vodMedia;

            this.playbackIntent = new Intent(mContext, VideoActivity.class);
            this.playbackIntent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
            this.playbackIntent.putExtra("stream_poster", vodMedia.getPosterHref());

            // A trailer that needs no session plays its href directly. No task starts, the intent
            // gets stream_uri and the media info at once, and sessionTask is cleared to keep the
            // guard open.
            if (vodMedia.trailerRequireSession()) {
                sessionTask = new SessionCreateAsyncHALContentTask(this, taskId);
                sessionTask.setJsonData("");
                sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, trailerLink.getHref());
            } else {
                this.playbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.playbackIntent.putExtra("stream_uri", trailerLink.getHref());
                this.playbackIntent.putExtra("media_info_bundle", vodMedia.getMediaInfo(mContext, trailerLink.getHref()));
                mContext.startActivity(this.playbackIntent);
                sessionTask = null;
            }
        }
    }


    private void startCastPlayback(final MediaInfo mediaInfo) {

        // Without a session, or without a remote media client, nothing happens.
        if (castSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();

        if (remoteMediaClient != null) {

            // Add a status change listener so we can abort casting...
            remoteMediaClient.addListener(new RemoteMediaClient.Listener() {

                // Hack to limit repeated toast when the player status is in
                // error and it is playback is taking place.
                private boolean errorToastShown = false;
                // ...  and same for "Casting to device" messages.
                private boolean castToastShown = false;

                // An IDLE state with the error reason shows one toast, stops remote playback and
                // detaches the listener. IDLE for any other reason keeps listening. BUFFERING
                // shows the casting toast once. Any other state detaches the listener, so it lives
                // only through startup.
                @Override
                public void onStatusUpdated() {

                    MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();

                    if (mediaStatus != null) {
                        switch (mediaStatus.getPlayerState()) {
                            case MediaStatus.PLAYER_STATE_IDLE:
                                // Explicitly stop casting if there is an error.

                                // IDLE_REASON_ERROR == 4
                                if (MediaStatus.IDLE_REASON_ERROR == mediaStatus.getIdleReason()) {
                                    if (!errorToastShown) {
                                        Toast.makeText(mContext, R.string.video_error_text_cast_playback, Toast.LENGTH_SHORT).show();
                                        errorToastShown = true;
                                    }
                                    remoteMediaClient.stop();

                                    remoteMediaClient.removeListener(this);
                                }
                                break;
                            case MediaStatus.PLAYER_STATE_BUFFERING:
                                if (!castToastShown) {
                                    // castToastShown limits this message to one toast per
                                    // listener.
                                    Toast.makeText(mContext, (String.format(mContext.getString(R.string.cast_casting_to_device, castSession.getCastDevice().getFriendlyName()))), Toast.LENGTH_SHORT).show();
                                    castToastShown = true;
                                }
                                errorToastShown = false;
                                break;
                            default:
                                errorToastShown = false;

                                remoteMediaClient.removeListener(this);
                                break;
                        }
                    }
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


            Toast.makeText(mContext, mContext.getString(R.string.cast_casting_to_device, castSession.getCastDevice().getFriendlyName()), Toast.LENGTH_SHORT).show();

            // Passing true for autoplay starts playback as soon as the receiver has loaded the
            // media.
            remoteMediaClient.load(mediaInfo, true);
        }
    }


    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onPreExecuteAsyncHALContentTask(int id) {
        callbacks.onPreExecuteAsyncHALContentTask(id);
    }

    @Override
    public void registerOnFinishedListener(AsyncHALContentTaskBase taskBase) {
        callbacks.registerOnFinishedListener(taskBase);
    }

    @Override
    public void onAsyncHALContentTaskCanceled(int taskId) {
        // Forwarded first, then the guard is released so that a new request can start.
        callbacks.onAsyncHALContentTaskCanceled(taskId);
        sessionTask = null;
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter rrAdapter, ReadableRepresentation rr) {

        // The owner sees the result before this delegate decides whether to start playback. Every
        // path of this method returns false.
        callbacks.onAsyncHALContentTaskDone(taskId, rrAdapter, rr);

        // A null representation ends the request unless the task ID is in SKIP_NULL_CHECK_TASKS.
        // In that case only the redirect location check below decides.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskId) && rr == null) {
            sessionTask = null;
            return false;
        }

        // A missing redirect location means there is no stream to play, so the user is told and
        // the guard is released.
        if (sessionTask.getRedirectLocation() == null) {
            Toast.makeText(mContext, R.string.error_server_no_data, Toast.LENGTH_LONG).show();
            sessionTask = null;
            return false;
        }

        // Only the task stored in pendingTaskId starts playback. A cast session that connected in
        // the meantime takes precedence over the prepared local intent.
        if (pendingTaskId == taskId) {

            checkCastSession();

            if (castSession != null && castSession.isConnected()) {

                startCastPlayback(castMedia.getMediaInfo(mContext, sessionTask.getRedirectLocation()));
            } else {
                // NEW_TASK lets startActivity work when mContext is not an activity context.
                playbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (sessionTask != null && sessionTask.getRedirectLocation() != null) {

                    this.playbackIntent.putExtra("stream_uri", sessionTask.getRedirectLocation());
                    this.playbackIntent.putExtra("media_info_bundle", castMedia.getMediaInfo(mContext, sessionTask.getRedirectLocation()));
                    this.sessionTask.populateSessionConstraints(this.playbackIntent);
                    mContext.startActivity(this.playbackIntent);
                }
            }
        }
        // Cleared on each path through this method, so createPlaybackIntent accepts requests
        // again.
        sessionTask = null;
        return false;
    }
}
