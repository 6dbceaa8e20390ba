/*
 * Wraps a recorded program read from a HAL representation and turns it into a Cast MediaInfo. The
 * constructor reads the media-channel link, whose href doubles as the channel id, plus the
 * playback-session link and the first record-subscription form; the getters below only read these
 * fields. getMediaInfo looks the channel up in the shared ChannelMediaHolder to add its title, and
 * because requiresSession here returns true it always adds a session flag and auth token. Casting
 * is available exactly when a playback-session link exists.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import fi.lanrovia.hbx.api.cast.CastableMedia;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingProgramMedia extends ProgramMedia implements CastableMedia {

    private static final String TAG = RecordingProgramMedia.class.getSimpleName();
    public static final String PROFILE_STRING = "http://xrtv.hbx.fi/a/profiles/media/recording/";
    public static final String PROFILE_STRING_V2 = "http://api.hbx.fi/a/xrtv/profiles/media/recording/";

    private Link playbackLink;
    private Link mediaChannelLink;
    /**
     * Holds the media-channel link's href; it stays null when that link is missing or its lookup
     * threw.
     */
    private String channelId;
    private RecordSubscribeForm favoriteForm;

    public RecordingProgramMedia(ReadableRepresentation r) {
        super(r);

        // A RepresentationException is caught so that a missing channel leaves mediaChannelLink
        // and channelId null while the rest of construction still runs.
        try {
            mediaChannelLink = r.getLinkByRel("xrtv:media-channel");
            if (mediaChannelLink != null) {
                this.channelId = mediaChannelLink.getHref();
            }
        } catch (RepresentationException re) {
            new StringBuilder().append("Parameter \"media-channel\" was not found: ").append(this.getName());
        }
        playbackLink = r.getLinkByRel("xrtv:playback-session");
        List<? extends ReadableRepresentation> formRepresentations = r.getResourcesByRel("xrtv:record-subscription-form");
        // Only the first subscription form is kept; any further ones are ignored.
        if (formRepresentations != null && formRepresentations.size() > 0) {
            this.favoriteForm = new RecordSubscribeForm(formRepresentations.get(0));
            new StringBuilder().append(this.mName).append(" has a favorite form");
        }
    }

    @Override
    public String getCastHref() {
        // Returns null without a playback link; isCastAvailable depends on that null.
        return this.hasPlaybackLink() ? this.getPlaybackLink().getHref() : null;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    public RecordSubscribeForm getFavoriteForm() {
        return favoriteForm;
    }

    @NonNull
    @Override
    public MediaInfo getMediaInfo(@NonNull Context context, @NonNull String url) {
        final Resources res = context.getResources();

        ChannelMedia ch = ChannelMediaHolder.getInstance().getChannelById(getChannelId());
        // Example: title "News" with a matching channel titled "TV1" gives "News (TV1)"; with no
        // matching channel it is just "News".
        String uiTitle = ( ch == null ) ? getTitle() : getTitle() + " (" + ch.getTitle() + ")";
        MediaMetadata mediaMetadata = new MediaMetadata();
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, uiTitle);
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, getDescription());

        JSONObject customData = new JSONObject();
        // requiresSession returns true in this class, so this branch always runs; a JSONException
        // is only printed and may leave customData without the token.
        if ( requiresSession())
        {
            try {
                customData.put("session", true);
                customData.put("token", new HalReader(context).getAuthToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The broadcast date comes from mStartTime, converted using the device's configured
        // locale.
        mediaMetadata.putDate(MediaMetadata.KEY_BROADCAST_DATE, mStartTime.toCalendar(res.getConfiguration().locale));
        if (getPosterHref() != null) {
            mediaMetadata.addImage(new WebImage(Uri.parse(getPosterHref())));
        }

        // The stream URL is the caller's url, not getCastHref; it is sent as an HLS playlist, with
        // the duration taken from mDuration in milliseconds.
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType("application/x-mpegurl")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(mDuration.getMillis())
                .setMetadata(mediaMetadata)
                .setCustomData(customData)
                .build();

        return mediaInfo;
    }

    public String getOriginalChannelName() {
        // Gives an empty string rather than null when there is no channel link.
        return mediaChannelLink != null ? mediaChannelLink.getTitle() : "";
    }

    public Link getPlaybackLink() {
        return playbackLink;
    }

    public boolean hasPlaybackLink() {
        return playbackLink != null;
    }

    @Override
    public boolean isCastAvailable() {
        return this.getCastHref() != null;
    }

    @Override
    public boolean isRecording() {
        // Counts as a recording when it has either its own playback link or the superclass's
        // recording link.
        return (this.hasPlaybackLink() || this.hasRecordingLink());
    }

    @Override
    protected void readMetaData(ReadableRepresentation r) {
        super.readMetaData(r);
    }

    @Override
    public boolean requiresSession() { return true; }
}
