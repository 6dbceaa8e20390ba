/*
 * Models a TV channel parsed from a HAL representation. The constructor reads playback links,
 * logo, large image, access flags and category terms, and readMetaData fills the EPG id, channel
 * type and channel number. Program data lives in a ProgramContainer that must be attached with
 * setProgramsContainer; only getCurrentProgram, getNextProgram, clearPrograms and
 * commitBulkAdditions check for a missing container. A direct playback URI, when present, is used
 * for playback; otherwise the session-protected link is used, and that choice drives the cast
 * href, the need for a session and the access status.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.common.collect.Sets;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.cast.CastableMedia;
import fi.lanrovia.hbx.api.hal.HalReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMedia extends Media implements CastableMedia
{
    public static final String PROFILE_STRING = "http://profiles.example/a/profiles/media/channel/";
    public static final String PROFILE_STRING_V2 = "http://api.example/a/xrtv/profiles/media/channel/";
    private static final String TAG2 = ChannelMedia.class.getSimpleName();

    private final Link playbackUri;
    private final String channelTerm;
    private final String channelLogoUri;
    private String channelLogoLargeUri;
    private Link playbackLink; // Session protected
    private String epgId; // EPG -channel ID
    private Integer channelNumber;
    private String channelType;
    private boolean openAccess = false;
    private boolean catchupChannel;
    private boolean retvChannel;
    private ProgramContainer programsContainer;

    /**
     * A concurrent set lets listeners be added or removed from any thread, and registering the
     * same listener twice keeps one entry.
     */
    private Set<ProgramSetChangedListener> listeners = Sets.newConcurrentHashSet();

    /**
     * Filled in the constructor with the datalistTerm string of each xrtv:media-category resource,
     * in the order given.
     */
    public final ArrayList mChannelCategoryList = new ArrayList();
    // Program search index helps finding next program (just increase 1)
    private int programSearchIndex;

    public interface ProgramSetChangedListener
    {
        void onProgramsUpdated(ChannelMedia channel);
    }

    public enum PlaybackAccessStatus
    {
        PLAYABLE,
        NOT_PLAYABLE_ON_DEVICE,
        NOT_PURCHASED
    }

    public ChannelMedia(ReadableRepresentation r)
    {
        super(r);

        playbackUri = r.getLinkByRel("xrtv:playbackuri");
        channelTerm = (String) r.getValue("datalistTerm");

        Link logo = r.getLinkByRel("xrtv:logo");
        channelLogoUri = ((logo != null) ? logo.getHref() : null);

        readImages(r.getResourcesByRel("xrtv:image"));


        playbackLink = r.getLinkByRel("xrtv:playback-session");
        readAccessLinks(r.getLinksByRel("xrtv:access"));
        readChannelCategories(r.getResourcesByRel("xrtv:media-category"));

        // Starting at 0 makes the first previous-program lookup scan from the start of the list.
        programSearchIndex = 0;
    }

    /**
     * Sets flags from the names of the xrtv:access links: catchup, autorec and open-md-ch; other
     * names are ignored. Only catchupChannel is reset first, the other two are only ever set to
     * true, and a null list leaves all three false.
     */
    private void readAccessLinks(List<Link> links) {
        catchupChannel = false;
        if (links != null) {
            for (Link link : links) {
                if("catchup".equals(link.getName())) {
                    catchupChannel = true;
                } else if("autorec".equals(link.getName())) {
                    retvChannel = true;
                } else if("open-md-ch".equals(link.getName())) {
                    openAccess = true;
                }
            }
        }
    }

    public void clearBulkAdditions()
    {
        programsContainer.clearBulkAdditions();
    }

    public void clearPrograms()
    {
        // The programs container might not have been set
        if(programsContainer != null) programsContainer.clearPrograms();
    }

    public Set commitBulkAdditions()
    {
        if(programsContainer != null)
            return programsContainer.commitBulkAdditions();
        else
            return null;
    }

    /**
     * Listeners are notified only when the container removed at least one program; the removed
     * entries are then also dropped from the programs map.
     */
    public void deleteDateRange( long start, long end )
    {
        List<ProgramMedia> removed = programsContainer.deleteRange( start, end );
        if (removed.size() > 0) {
            notifyProgramListChanged();
            programsContainer.deleteListFromMap(removed);
        }

    }

    /**
     * A channel with a direct playback URI casts that URI; otherwise it needs a session and casts
     * the session-protected playback link. The result is null when the chosen link is missing,
     * which makes isCastAvailable false.
     */
    @Override
    public String getCastHref() {
            String href = null;
            if(requiresSession()) {
                if(getPlaybackLink() != null) href = getPlaybackLink().getHref();
            } else {
                if(getPlaybackUri() != null) href = getPlaybackUri().getHref();
            }

            return href;
    }

    public ArrayList getChannelCategoryList()
    {
        return mChannelCategoryList;
    }

    public String getChannelID()
	{
		return getResourceHref();
	}

    public String getChannelLogoLargeUri()
    {
        return channelLogoLargeUri;
    }

    public String getChannelLogoUri()
    {
        return channelLogoUri;
    }

    /**
     * Gives an empty string when neither metadata key supplied a number; for example, 7 becomes
     * "7".
     */
    public String getChannelNumber()
    {
      return ( channelNumber != null ) ? Integer.toString(channelNumber) : "";
    }

    public String getChannelTerm()
    {
        return channelTerm;
    }

    public ProgramMedia getCurrentProgram()
    {
        // XXX under which conditions is the programs container is null?
        return programsContainer == null ? null : programsContainer.getCurrentProgram();
    }

    /**
     * Like the other program accessors that have no null check, this needs setProgramsContainer to
     * have been called first.
     */
    public DateTime getCurrentProgramNotFoundTimeStamp()
    {
        return programsContainer.getCurrentProgramNotFoundTimeStamp();
    }

    public String getEpgId()
    {
        return epgId;
    }

    /**
     * Builds cast metadata with the title, and the channel number as subtitle, and marks the
     * stream as live HLS; when a session is required, the custom data carries a session flag and
     * the current auth token.
     */
    @NonNull
    @Override
    public MediaInfo getMediaInfo(@NonNull Context context, @NonNull String mediaUri) {
        MediaMetadata metaData = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        metaData.putString(MediaMetadata.KEY_TITLE, getTitle());
        metaData.putString(MediaMetadata.KEY_SUBTITLE, getChannelNumber());

        JSONObject customData = new JSONObject();
        if (requiresSession()) {
            try {
                customData.put("session", true);
                customData.put("token", (new HalReader(context)).getAuthToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The small logo is added before the large one when both exist.
        if(getChannelLogoUri() != null) metaData.addImage(new WebImage(Uri.parse(getChannelLogoUri())));
        if(getChannelLogoLargeUri() != null) metaData.addImage(new WebImage(Uri.parse(getChannelLogoLargeUri())));

        return new MediaInfo.Builder(mediaUri)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("application/x-mpegurl")
                .setMetadata(metaData)
                .setCustomData(customData)
                .build();
    }

    public ProgramMedia getNextProgram()
    {
        // XXX under which conditions is the programs container is null?
        return programsContainer == null ? null : programsContainer.getNextProgram();
    }

    /**
     * Any playback link or URI makes the channel playable. Otherwise, open access means it is
     * available but not on this device, and without open access it is treated as not purchased.
     */
    public PlaybackAccessStatus getPlaybackAccessStatus()
    {
        if (getPlaybackLink() != null || getPlaybackUri() != null) {
            return PlaybackAccessStatus.PLAYABLE;
        } else {
            return (hasOpenAccess()?
                    PlaybackAccessStatus.NOT_PLAYABLE_ON_DEVICE :
                    PlaybackAccessStatus.NOT_PURCHASED);
        }
    }

    public Link getPlaybackLink()
    {
        return playbackLink;
    }

    public Link getPlaybackUri()
    {
        return playbackUri;
    }

    public String getPlaybackUriHref()
    {
        return (playbackUri != null)? playbackUri.getHref() : "";
    }

	/**
	 * Returns the latest program that starts strictly before the given time, or null if none does,
	 * and leaves programSearchIndex just past it so that a later nearby lookup starts close by.
	 * Example: with starts at 10:00, 11:00 and 12:00, an index of 0 and a time of 11:30, the
	 * backward loop is skipped, the forward scan accepts 10:00 and 11:00 and stops at 12:00. It
	 * returns the 11:00 program and leaves the index at 2.
	 */
	public ProgramMedia getPreviousProgramForTime(DateTime currentLocalDate) {
		ProgramMedia previousMedia = null;
		CopyOnWriteArrayList programsList = programsContainer.getProgramsList();

        // A saved index at or past the end of a shrunken list is reset, so the scan below stays in
        // range.
        if(programsList.size() <= programSearchIndex) { // Handle additions and deletions
            programSearchIndex = 0;
        }

        if (programsList.size() == 0) { return previousMedia; } // No point continuing

		// Steps back from the saved position while the program there does not start before the
		// time, with strides of 2, 4, 6 and so on; from index 20 it probes 19, 17, 13 and 7.
		int i = programSearchIndex-1;
        int r = 1;
		while ( i >= 0 && !currentLocalDate.isAfter(((ProgramMedia) programsList.get(i)).mStartTime)) {
			i = i - 2 * r;
			r = r + 1;
		}

        // Overshooting below zero falls back to scanning from the first program.
        if ( i < 0 ) { i = 0; }
		programSearchIndex = i;

		// The forward scan accepts each program that starts before the time; a program starting
		// exactly at that time is not accepted.
		Iterator iter = programsList.listIterator(programSearchIndex);
		while (iter.hasNext()) {
			ProgramMedia p = (ProgramMedia) iter.next();
			if (p.mStartTime.isBefore(currentLocalDate)) {
				programSearchIndex++;
				previousMedia = p;
			}
			else
				break;
		}

		return previousMedia;
	}

    public final ProgramMedia getProgram(DateTime key) {
        return (ProgramMedia) programsContainer.getProgramsMap().get(key);
    }

    public final CopyOnWriteArrayList getPrograms()
    {
        return programsContainer.getProgramsList();

    }

    public final Map getProgramsMap()
    {
        return programsContainer.getProgramsMap();

    }

    public boolean hasOpenAccess()
    {
        return openAccess;
    }

    public boolean hasPlaybackLink()
    {
        return playbackLink != null;
    }

    public boolean hasPlaybackUri()
    {
        return playbackUri != null;
    }

    /**
     * True when the channel has catchup or autorec access.
     */
    public boolean isAutoRecorded() {
        return catchupChannel | retvChannel;
    }

    @Override
    public boolean isCastAvailable() {
        return getCastHref() != null;
    }

    public boolean isCatchupChannel() {
        return catchupChannel;
    }

    public boolean isRetvChannel() {
        return retvChannel;
    }

    /**
     * Calls made off the main thread notify no listener; on the main thread each registered
     * listener is called with this channel.
     */
    public void notifyProgramListChanged()
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            for (ProgramSetChangedListener listener : listeners)
                listener.onProgramsUpdated(this);
    }

    public void readChannelCategories(List<? extends ReadableRepresentation> readableRepresentationList)
    {
        for (ReadableRepresentation readableRepresentation : readableRepresentationList) {
            mChannelCategoryList.add((String) readableRepresentation.getValue("datalistTerm"));
        }
    }

    /**
     * Takes the large logo from the describes link of the image whose self link name is exactly
     * "large", since matches needs the whole name to fit. A later large image overwrites an
     * earlier one, and one without a describes link changes nothing.
     */
    public void readImages(List<? extends ReadableRepresentation> listReadableRepresentationImages)
    {
        for (ReadableRepresentation imageRepr : listReadableRepresentationImages) {
            String imageName = imageRepr.getLinkByRel("self").getName();
            if (imageName.matches("large")) {

                Link imageLink = imageRepr.getLinkByRel("describes");
                if (imageLink != null)
                  channelLogoLargeUri = imageLink.getHref();
            }
        }
    }

    /**
     * Underscore keys are read first and hyphenated keys only when those are missing, so either
     * spelling of channel type and channel number works; the number must be stored as an integer.
     */
    @Override
    protected void readMetaData(ReadableRepresentation r)
    {
        super.readMetaData(r);
        Map data = (Map) r.getValue("data");
        epgId = (String) data.get("epg_channel_id");
        channelType = (String) data.get("channel_type");
        if (channelType == null)
        {
            channelType = (String) data.get("channel-type");
        }
        channelNumber = (Integer) data.get("channel_number");
        if (channelNumber == null)
        {
            channelNumber = (Integer) data.get("channel-number");
        }
    }

    public void registerProgramSetChangedListener(ProgramSetChangedListener listener)
    {
        listeners.add(listener);
    }

    /**
     * A session is needed exactly when no direct playback URI was given.
     */
    @Override
    public boolean requiresSession() {
        return !hasPlaybackUri();
    }

    /**
     * Stores the time in the container, where getCurrentProgramNotFoundTimeStamp reads it back.
     */
    public void setCurrentProgramSearchTimeStamp(DateTime timeStamp)
    {
        programsContainer.setCurrentProgramNotFoundTimeStamp(timeStamp);
    }

    public void setProgramsContainer(ProgramContainer programsContainer)
    {
        this.programsContainer = programsContainer;
    }

    @Override
    public String toString() {
        return "(" + epgId + ") " + getName();
    }

    public void unregisterProgramSetChangedListener(ProgramSetChangedListener listener)
    {
        listeners.remove(listener);
    }
}
