/*
 * Builds a video-on-demand item from a HAL representation and converts it into a Cast MediaInfo.
 * The constructor gathers categories, trailer links, providers, the playback-session link, the
 * first express purchase form link, and the images and products built through
 * HalObjectInstantiator. readMetaData fills the text fields and duration from the representation's
 * "data" map. getMediaInfo combines title, description and plot, images and duration. Because
 * requiresSession returns true, it also adds a session flag, auth token and URL to the custom
 * data. The cast href and hasVideo both depend only on the playback-session link.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.cast.CastableMedia;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.kled.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.Period;
import org.json.JSONException;
import org.json.JSONObject;

public class VodMedia extends Media implements CastableMedia {
    public static final String HAL_RESOURCE_MEDIA_CATEGORIES = "media-category";

    public static final String PROFILE_STRING = "http://xrtv.hbx.fi/a/profiles/media/vod/";
    public static final String PROFILE_STRING_V2 = "http://api.hbx.fi/a/xrtv/profiles/media/vod/";
    private static final String TAG = VodMedia.class.getSimpleName();

    private String director;
    private String description;
    private String actors;
    private String ageRating;
    private Period duration;
    private String plot;
    private final List<MediaCategory> mediaCategories = new LinkedList<>();
    /**
     * True when at least one trailer-playback-session link exists; it does not record which entry
     * in trailerLinks that link is.
     */
    private final boolean trailerRequiresSession;
    private final List<Product> products = new LinkedList<Product>();
    private final List<MediaProvider> providers = new LinkedList<MediaProvider>();
    private final List<ImageMedia> images;
    /**
     * Holds plain trailer URIs first, followed by session trailer links.
     */
    private final List<Link> trailerLinks;
    private Link purchaseFormLink;
    private Link playbackLink;

    public VodMedia(final ReadableRepresentation r) {
        super(r);
        List<? extends ReadableRepresentation> categoryReps = r.getResourcesByRel("xrtv:media-category");
        // Embedded category resources take precedence; category links are read only when no
        // embedded ones exist, so the two sources are never mixed.
        if (!categoryReps.isEmpty()) {
            for (ReadableRepresentation rr : categoryReps) {
                final MediaCategory mc = new MediaCategory(rr);
                this.addMediaCategory(mc);
            }
        } else {
            // list of links assumed
            final List<Link> mll = r.getLinksByRel("xrtv:media-category");
            for (Link l : mll) {
                final MediaCategory mc = new MediaCategory(l);
                this.addMediaCategory(mc);
            }
        }
        trailerLinks = new ArrayList<>();

        // Plain trailer URIs are added before session links, so getTrailerLink returns a plain URI
        // whenever one exists and a session link only otherwise.
        for (Link trailerLink : r.getLinksByRel("xrtv:trailer-playbackuri")) {
            trailerLinks.add(trailerLink);
        }
        final List<Link> trailerLinkSessions = r.getLinksByRel("xrtv:trailer-playback-session");
        trailerRequiresSession = trailerLinkSessions.size() > 0;
        for (Link trailerLinkS : trailerLinkSessions) {
            trailerLinks.add(trailerLinkS);
        }
        List<Link> producerLinks = r.getLinksByRel("xrtv:media-provider");

        for (Link plink : producerLinks) {
            providers.add(new MediaProvider(plink));
        }
        playbackLink = r.getLinkByRel("xrtv:playback-session");
        images = new LinkedList<ImageMedia>();
        final List<? extends ReadableRepresentation> imagereps = r.getResourcesByRel("xrtv:image");
        for (ReadableRepresentation imagerep : imagereps) {
            // The cast requires the instantiator to produce an ImageMedia for every xrtv:image
            // resource; any other type would throw ClassCastException.
            ImageMedia img = (ImageMedia) HalObjectInstantiator.getObjectFromReadableRepresentation(imagerep);
            images.add(img);
        }
        // Product links are only logged; the products list is filled from the embedded product
        // resources below.
        final List<Link> plist = r.getLinksByRel("xrtv:product");
        if (!plist.isEmpty()) {
            Log.v(TAG, mName + " has product links: " + plist.size());
        }
        for (ReadableRepresentation rep : r.getResourcesByRel("xrtv:product")) {
            // As with images, every embedded product must instantiate as a Product or the cast
            // throws.
            Product p = (Product) HalObjectInstantiator.getObjectFromReadableRepresentation(rep);
            products.add(p);
        }
        final List<Link> purchaselist = r.getLinksByRel("xrtv:express-purchase-form");
        if (!purchaselist.isEmpty()) {
            Log.v(TAG, mName + " has purchase links: " + purchaselist.size());
            // Only the first express purchase form link is kept.
            purchaseFormLink = purchaselist.get(0);
        }
        for (ReadableRepresentation rep : r.getResourcesByRel("xrtv:express-purchase-form")) {
        }
    }
    public void addMediaCategory(final MediaCategory mc) {
        this.mediaCategories.add(mc);
    }
    public String getActors() {
        return actors;
    }
    public String getAgeRating() {
        return ageRating;
    }
    @Override
    public String getCastHref() {
        return this.getPlaybackLink() != null ? this.getPlaybackLink().getHref() : null;
    }
    public String getDescription() {
        return this.description;
    }
    public String getDescriptionAndPlot(boolean show_only_description_flag) {
        // Example: with the flag set and description "A" and plot "B" both non-empty, the result
        // is "A". Otherwise any non-empty description and the plot are joined by a blank line,
        // giving "A\n\nB". An empty description is dropped, leaving "B", and a null plot is
        // skipped.
        boolean show_only_description = (show_only_description_flag && !Strings.isNullOrEmpty(this.getDescription()) && !Strings.isNullOrEmpty(this.getPlot()));
        return (show_only_description) ? this.getDescription() : Joiner.on("\n\n").skipNulls().join(Strings.isNullOrEmpty(this.getDescription()) ? null : this.getDescription(), this.getPlot());
    }
    public String getDirector() {
        return director;
    }

    public Period getDuration() {
        // A zero Period stands in when no length was read, so getMediaInfo then reports 0 ms.
        return (this.duration == null) ? new Period(0L) : this.duration;
    }
    public List<ImageMedia> getImages() {
        // Falls back to a fresh empty list if images is null.
        return (images == null) ? new LinkedList<ImageMedia>() : images;
    }
    public List<MediaCategory> getMediaCategories() {
        return mediaCategories;
    }
    public String getMediaCategoriesString() {
        String s = "";
        // take all level 1 categories and add their names to string, separated with slash
        for (MediaCategory mc : mediaCategories) {
            if (mc.mLevel == 1) {
                // The separator goes only before the second and later names; for example, level-1
                // "Drama" and "Comedy" give "Drama / Comedy", and other levels are skipped.
                if (s.length() != 0) {
                    s += " / ";
                }
                s += mc.toString();
            }
        }
        return s;
    }
    @NonNull
    @Override
    public MediaInfo getMediaInfo(@NonNull Context context, @NonNull String url) {
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        final Resources res = context.getResources();
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, getTitle());
        // A boolean resource decides whether the subtitle shows only the description or the
        // description plus plot.
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, this.getDescriptionAndPlot(res.getBoolean(R.bool.vod_show_only_description)));
        JSONObject customData = new JSONObject();

        if (this.requiresSession()) {
            try {
                customData.put("session", true);
                customData.put("token", new HalReader(context).getAuthToken());
                // Unlike recorded programs, the VOD custom data also carries the stream URL.
                customData.put("URL", url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (ImageMedia img : getImages()) {
            // Each image's href is parsed into a Cast WebImage in list order.
            mediaMetadata.addImage(new WebImage(Uri.parse(img.getImageLinkHref())));
        }
        MediaInfo mediaInfo = new MediaInfo.Builder(url)
                .setContentType("media/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setStreamDuration(getDuration().toStandardDuration().getMillis())
                .setMetadata(mediaMetadata)
                .setCustomData(customData)
                .build();
        return mediaInfo;
    }
    public Link getPlaybackLink() {
        return playbackLink;
    }
    public String getPlot() {
        return plot;
    }

    public List<Product> getProducts() {
        return products;
    }
    public List<MediaProvider> getProviders() {
        return providers;
    }
    public Link getPurchaseFormLink() {
        return this.purchaseFormLink;
    }
    public Link getTrailerLink() {
        return trailerLinks.size() > 0 ? trailerLinks.get(0) : null;
    }
    public boolean hasPurchaseFormLink() {
        return this.purchaseFormLink != null;
    }
    public boolean hasTrailer() {
        return trailerLinks.size() > 0;
    }
    public boolean hasVideo() {
        return this.playbackLink != null;
    }
    @Override
    public boolean isCastAvailable() {
        return this.getCastHref() != null;
    }
    @Override
    protected void readMetaData(final ReadableRepresentation r) {
        super.readMetaData(r);
        // An unchecked cast: the values of the "data" map are treated as strings.
        final Map<String, String> data = ((Map<String, String>) r.getValue("data"));
        if (data != null) {
            this.description = getMetaValue(data, "description");
            this.actors = getMetaValue(data, "actors");
            // Age rating and length are read directly from the map rather than through
            // getMetaValue.
            this.ageRating = data.get("age_rating");
            this.director = getMetaValue(data, "director");
            this.plot = getMetaValue(data, "plot");
            String length = data.get("length");
            if (length != null && length.length() > 0) {
                // Period.parse expects ISO-8601 text such as "PT1H30M"; malformed text throws
                // IllegalArgumentException.
                this.duration = Period.parse(length);
            }
        }
    }
    @Override
    public boolean requiresSession() {
        return true;
    }
    public boolean trailerRequireSession() {
        // Reports whether a trailer-playback-session link was present when the item was built.
        return this.trailerRequiresSession;
    }
}
