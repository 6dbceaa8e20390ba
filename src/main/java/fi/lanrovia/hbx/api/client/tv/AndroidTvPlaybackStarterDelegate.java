/*
 * Decides, for each kind of media item picked on the TV interface, whether to start
 * PlaybackActivity or DetailsActivity, passing stream and display data as intent extras. Channels
 * always go to playback and plain programs always go to details; recordings, videos and trailers
 * go to details when they lack a playable link and otherwise to playback. When an item needs a
 * session, a SessionCreateAsyncHALContentTask requests it from the link on the thread pool, and
 * its callback starts playback with the session's URI and constraints. Every launch goes through
 * mContext, the context held by the base class.
 */
package fi.lanrovia.hbx.api.client.tv;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.model.PlaybackSession;
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.api.mediaplayer.PlaybackStarterDelegateBase;

public class AndroidTvPlaybackStarterDelegate extends PlaybackStarterDelegateBase {
    
    public AndroidTvPlaybackStarterDelegate(Context context) {
        super(context);
    }


    @Override
    public void createPlaybackIntent(ChannelMedia channelMedia) {
        // Channels are played by ID: the extra is stream_id with CHANNEL mode, while every other
        // playback path here passes a stream_uri with VOD mode.
        final Intent intent = new Intent(mContext, PlaybackActivity.class);
        intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.CHANNEL);
        intent.putExtra("stream_id", channelMedia.getChannelID());
        // NEW_TASK lets startActivity work from a context that is not an Activity, and CLEAR_TOP
        // reuses an instance of the target activity already in the task by finishing the
        // activities above it; every launch in this class sets the same pair.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    /**
     * Overloads are chosen by static type, so a RecordingProgramMedia held in a ProgramMedia
     * variable arrives here and goes to details, where launchProgramDetails still opens it in
     * RECORDING mode.
     */
    @Override
    public void createPlaybackIntent(final ProgramMedia programMedia, int taskId) {

        /*
         * A simple policy:
         *  - Program -> launch details
         */
        launchProgramDetails(programMedia);
    }

    @Override
    public void createPlaybackIntent(final RecordingProgramMedia programMedia, int taskId) {

        /*
         * A simple policy:
         *  - Playback link available -> launch playback
         *  - Playback link not available -> launch details
         */

        if (!programMedia.hasPlaybackLink()) {
            // Without a playback link there is nothing to play, so the details screen opens in
            // RECORDING mode instead.
            launchProgramDetails(programMedia);
        } else {
            if (programMedia.requiresSession()) {
                // The task receives taskId and, on execution, the playback link href; running it
                // on the shared thread pool lets it proceed alongside other AsyncTasks instead of
                // queuing on the serial default executor.
                SessionCreateAsyncHALContentTask sessionCreateTask =
                        new SessionCreateAsyncHALContentTask(new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext) {
                            @Override
                            public final boolean onAsyncHALContentTaskDone(
                                    int errorCode,
                                    ReadableRepresentationAdapter readableRepresentationAdapter,
                                    ReadableRepresentation representation) {
                                // Playback starts only when a representation came back; with a
                                // null one no activity is started, whatever errorCode holds.
                                if (representation != null) {
                                    PlaybackSession ps = new PlaybackSession(representation);
                                    // The session's URI replaces the link href; if PlaybackSession
                                    // yields a null URI, launchRecordingPlayback falls back to the
                                    // details screen.
                                    launchRecordingPlayback(programMedia, ps.getPlaybackUri(), ps.getSessionConstraints());
                                }
                                return false;
                            }
                        }, taskId);
                sessionCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, programMedia.getPlaybackLink().getHref());
            } else {
                // Without a session the link href itself is the stream URI and no constraint
                // bundle is attached.
                launchRecordingPlayback(programMedia, programMedia.getPlaybackLink().getHref(), null);
            }
        }
    }

    @Override
    public void createPlaybackIntent(final VodMedia vodMedia, int taskId) {

        /*
         * A simple policy:
         *  - Video available -> launch playback
         *  - Video not available -> launch details
         */

        if (!vodMedia.hasVideo()) {
            // Same policy as recordings: no video means the details screen in VOD mode.
            launchVodDetails(vodMedia);
        } else {
            if (vodMedia.requiresSession()) {
                SessionCreateAsyncHALContentTask sessionCreateTask =
                        new SessionCreateAsyncHALContentTask(new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext) {
                            @Override
                            public final boolean onAsyncHALContentTaskDone(
                                    int errorCode,
                                    ReadableRepresentationAdapter readableRepresentationAdapter,
                                    ReadableRepresentation representation) {
                                if (representation != null) {
                                    PlaybackSession ps = new PlaybackSession(representation);
                                    launchVodPlayback(vodMedia, ps.getPlaybackUri(), ps.getSessionConstraints(), false);
                                }
                                return false;
                            }
                        }, taskId);
                sessionCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vodMedia.getPlaybackLink().getHref());
            } else {
                launchVodPlayback(vodMedia, vodMedia.getPlaybackLink().getHref(), null, false);
            }
        }
    }

    /**
     * Mirrors the VodMedia playback path but reads hasTrailer, trailerRequireSession and the
     * trailer link, and passes trailerMode true so the title gets the trailer suffix; a missing
     * trailer still opens the movie's details.
     */
    @Override
    public void createTrailerPlaybackIntent(final VodMedia vodMedia, int taskId) {

        /*
         * A simple policy:
         *  - Trailer available -> launch playback
         *  - Trailer not available -> launch details
         */

        if (!vodMedia.hasTrailer()) {
            launchVodDetails(vodMedia);
        } else {

            if (vodMedia.trailerRequireSession()) {
                // Trailer requires a session
                SessionCreateAsyncHALContentTask sessionCreateTask =
                        new SessionCreateAsyncHALContentTask(new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext) {
                            @Override
                            public final boolean onAsyncHALContentTaskDone(
                                    int errorCode,
                                    ReadableRepresentationAdapter readableRepresentationAdapter,
                                    ReadableRepresentation representation) {
                                if (representation != null) {
                                    PlaybackSession ps = new PlaybackSession(representation);
                                    launchVodPlayback(vodMedia, ps.getPlaybackUri(), ps.getSessionConstraints(), true);
                                }
                                return false;
                            }
                        }, taskId);
                sessionCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vodMedia.getTrailerLink().getHref());
            } else {
                launchVodPlayback(vodMedia, vodMedia.getTrailerLink().getHref(), null, true);
            }
        }
    }

    /**
     * Shared fallback for programs and recordings: the details screen receives only the mode and
     * the item's resource href, not the item itself.
     */
    private void launchProgramDetails(ProgramMedia programMedia) {
        final Intent intent = new Intent(mContext, DetailsActivity.class);
        // The runtime type picks the mode, so a recording reaching here by any path opens in
        // RECORDING mode.
        if (programMedia instanceof RecordingProgramMedia) {
            intent.putExtra("mode", DetailsActivity.Mode.RECORDING);
        } else {
            intent.putExtra("mode", DetailsActivity.Mode.PROGRAM);
        }
        intent.putExtra("mediaItem", programMedia.getResourceHref());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    private void launchRecordingPlayback(RecordingProgramMedia programMedia, String playbackUri, Bundle sessionConstraints) {
        // A null URI, which can come from a session response, falls back to details rather than
        // starting the player with no stream.
        if (playbackUri == null) {
            launchProgramDetails(programMedia);
        } else {
            final Intent intent = new Intent(mContext, PlaybackActivity.class);
            intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
            intent.putExtra("stream_uri", playbackUri);
            // The constraint bundle is added only for session-based playback; direct links pass
            // null and the extra is left out, so the player finds no such key.
            if (sessionConstraints != null) {
                intent.putExtra("session_constraint_bundle", sessionConstraints);
            }
            intent.putExtra("stream_title", programMedia.getTitle());
            intent.putExtra("stream_poster", programMedia.getPosterHref());
            intent.putExtra("stream_description", programMedia.getDescription());
            // primary-info is the start time rendered twice and joined by a space: first through
            // the date format, then through the context's time format, giving the date text
            // followed by the time text.
            intent.putExtra("primary-info", DateFormatHelper.getDateFormat().print(programMedia.mStartTime) + " " + DateFormatHelper.getTimeFormat(mContext).print(programMedia.mStartTime));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
    }

    private void launchVodDetails(VodMedia vodMedia) {
        // VOD details also receive only the resource href, with mode VOD.
        final Intent intent = new Intent(mContext, DetailsActivity.class);
        intent.putExtra("mode", DetailsActivity.Mode.VOD);
        intent.putExtra("mediaItem", vodMedia.getResourceHref());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mContext.startActivity(intent);
    }

    private void launchVodPlayback(VodMedia vodMedia, String playbackUri, Bundle sessionConstraints, boolean trailerMode) {
        // Same null fallback as recordings, opening VOD details instead.
        if (playbackUri == null) {
            launchVodDetails(vodMedia);
        } else {
            final Intent intent = new Intent(mContext, PlaybackActivity.class);
            intent.putExtra("video_mode", LanroviaPlaybackController.VideoMode.VOD);
            intent.putExtra("stream_uri", playbackUri);
            // In trailer mode the title becomes the movie title, a space and the trailer label in
            // parentheses, so a title T shows as "T (label)"; otherwise the title is passed
            // unchanged.
            intent.putExtra("stream_title",  trailerMode ? vodMedia.getTitle() + " (" + mContext.getString(R.string.general_watch_trailer) + ")" : vodMedia.getTitle());
            intent.putExtra("stream_poster", vodMedia.getPosterHref());
            // The vod_show_only_description boolean resource is passed to getDescriptionAndPlot,
            // which builds the description text according to it.
            intent.putExtra("stream_description", vodMedia.getDescriptionAndPlot(mContext.getResources().getBoolean(R.bool.vod_show_only_description)));
            if (sessionConstraints != null) {
                intent.putExtra("session_constraint_bundle", sessionConstraints);
            }
            // For VOD the info lines carry director and year, whereas recordings put the start
            // date and time in primary-info and set no secondary-info.
            intent.putExtra("primary-info", vodMedia.getDirector());
            intent.putExtra("secondary-info", vodMedia.getYearString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(intent);
        }
    }
}
