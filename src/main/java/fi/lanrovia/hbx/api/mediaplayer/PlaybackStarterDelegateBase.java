/*
 * Starts playback for a media item by sorting it into one of four concrete media kinds and handing
 * it to a subclass. The link variant fetches the linked HAL resource on the thread-pool executor
 * and turns the response into a Media object. It passes that object to the Media dispatcher, using
 * the create-playback-session task id as the code. The dispatcher then calls the abstract overload
 * for the matching kind, which subclasses implement along with the trailer variant.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import android.content.Context;
import android.os.AsyncTask;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.kled.R;

public abstract class PlaybackStarterDelegateBase
{

    private static final String TAG = PlaybackStarterDelegateBase.class.getSimpleName();

    /**
     * Kept for subclasses and also handed to the async task's callback handler.
     */
    protected Context mContext;

    public PlaybackStarterDelegateBase(final Context context)
    {
        mContext = context;
    }

    public void createPlaybackIntent(Link mediaLink)
    {
        new AsyncHALContentTask(new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext)
        {
            @Override
            public final boolean onAsyncHALContentTaskDone(int code, ReadableRepresentationAdapter contentObjectFactory, ReadableRepresentation mediaRR)
            {
                // The instantiator's result is cast without a check, so a resource that does not
                // map to a Media subtype throws ClassCastException here, on the task's completion
                // path.
                Media mediaObject = (Media) HalObjectInstantiator.getObjectFromReadableRepresentation(mediaRR);
                // The task id is reused as the code, so the subclass receives the same id that
                // identified this fetch.
                PlaybackStarterDelegateBase.this.createPlaybackIntent(mediaObject, R.id.async_task_create_playback_session);
                return false;
            }
        },
                R.id.async_task_create_playback_session).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mediaLink.getHref());
    }

    abstract public void createPlaybackIntent(RecordingProgramMedia recordingProgramMedia, final int code);

    abstract public void createPlaybackIntent(ProgramMedia programMedia, final int code);

    abstract public void createPlaybackIntent(VodMedia vodMedia, final int code);

    abstract public void createPlaybackIntent(ChannelMedia channelMedia);

    /**
     * The Media dispatcher below never routes here; trailer playback has to be requested through
     * this overload directly.
     */
    abstract public void createTrailerPlaybackIntent(VodMedia vodMedia, final int code);

    /**
     * The tests run in order and the first match wins, so an object that is an instance of several
     * of these types goes to the earliest branch. A null or any other Media type is ignored
     * without notice, and ChannelMedia is the only kind whose handler does not receive the code.
     */
    public void createPlaybackIntent(Media media, final int code)
    {
        if (media != null)
        {
            if (media instanceof RecordingProgramMedia)
            {
                createPlaybackIntent((RecordingProgramMedia)media, code);
            }
            else if (media instanceof ProgramMedia)
            {
                createPlaybackIntent((ProgramMedia)media, code);
            }
            else if (media instanceof VodMedia)
            {
                createPlaybackIntent((VodMedia)media, code);
            }
            else if (media instanceof ChannelMedia)
            {
                createPlaybackIntent((ChannelMedia) media);
            }
        }
    }
}
