/*
 * Builds a media bucket from a HAL resource: a display name, an item count, an optional query map,
 * links to its media and season media, and the embedded top-hit media items. All reading happens
 * in the constructor. Absent values fall back to defaults rather than failing: an empty name, a
 * zero count, or a null query or link.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.util.Log;

import com.google.common.base.Optional;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.api.RepresentationException;

import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaBucket extends HalResource {
    protected static final String META_KEY_DATA = "data";
    public static final String PROFILE_STRING = "http://api.hbx.fi/a/xrtv/profiles/bucket/group/";
    private static final String TAG = MediaBucket.class.getSimpleName();
    private final String name;
    private String countStr;
    private int count;
    private Map query;
    private Link mediaLink;
    private List topHitList;
    private Optional<Link> optionalSeasonMediaLink;

    public MediaBucket(ReadableRepresentation rep) {
        super(rep);
        name = resolveKey(rep);
        try {
            countStr = (String) rep.getValue("count");
            count = Integer.parseInt(countStr);
        } catch (RepresentationException e) {
            Log.w(TAG, "Parameter \"count\" was not found: " + rep + e.getMessage());
            // A missing count sets both the text "0" and the number 0, so the two fields stay
            // consistent.
            countStr = "0";
            count = 0;
        }
        try {
            query = (Map) rep.getValue("query");
        } catch (RepresentationException e) {
            Log.v(TAG, "Query was not found on for bucket:" + this.name);
        }
        try {
            mediaLink = rep.getLinkByRel("xrtv:media");
        } catch (RepresentationException e) {
            Log.v(TAG, "Parameter \"poster\" was not found: " + this.name);
        }
        // The season link is wrapped so that an absent rel becomes Optional.absent() instead of
        // null.
        optionalSeasonMediaLink = Optional.fromNullable(rep.getLinkByRel("xrtv:season-media"));
        List topHits = rep.getResourcesByRel("xrtv:top-hit");
        // The list is sized to the number of top hits. Each hit is built through
        // HalObjectInstantiator and must produce a Media, since the result is cast.
        topHitList = new ArrayList(topHits == null ? 0 : topHits.size());
        if (topHits != null && topHits.size() > 0) {
            for (ReadableRepresentation topHit : (List<ReadableRepresentation>) topHits) {
                Media topHitMedia = (Media) HalObjectInstantiator.getObjectFromReadableRepresentation(topHit);
                topHitList.add(topHitMedia);
            }
        }

        List metadata = rep.getResourcesByRel("xrtv:meta");
        // Only the first meta resource goes to readMetaData; when there is more than one, a
        // warning is logged.
        if (metadata != null && metadata.size() > 0) {
            readMetaData((ReadableRepresentation) metadata.get(0));
            if (metadata.size() > 1) {
                Log.w(TAG, "Media contains more than one map in the metadata array: " + this.name);
                return;
            }
        }
    }

    /**
     * Uses the "key" property if present. Otherwise, the "keyRel" property names a rel whose first
     * embedded resource is turned into a Media, and that Media's name is used. A missing property
     * or resource, a null instance, a null media name or an IllegalStateException from
     * instantiation each yield "" instead.
     */
    private static String resolveKey(ReadableRepresentation rep) {
        Map bucketProps = rep.getProperties();
        String key = (String) bucketProps.get("key");
        if (key == null) {
            String keyRel = (String) bucketProps.get("keyRel");
            if (keyRel == null) {
                return "";
            } else {
                List keyList = rep.getResourcesByRel(keyRel);
                if (keyList != null && !keyList.isEmpty()) {
                    try {
                        Media keyMedia = (Media) HalObjectInstantiator.getObjectFromReadableRepresentation((ReadableRepresentation) keyList.get(0));
                        if (keyMedia == null) {
                            return "";
                        }
                        String mediaName = keyMedia.getName();
                        return mediaName == null ? "" : mediaName;
                    } catch (IllegalStateException e) {
                        return "";
                    }
                } else {
                    return "";
                }
            }
        } else {
            return key;
        }
    }

    public int getCount() {
        return count;
    }

    public String getCountStr() {
        return countStr;
    }

    public Link getMediaLink() {
        return mediaLink;
    }

    public String getName() {
        return name;
    }

    public Optional<Link> getOptionalSeasonMediaLink() {
        return optionalSeasonMediaLink;
    }

    public Map getQuery() {
        return query;
    }

    public List getTopHitList() {
        return topHitList;
    }

    protected void readMetaData(ReadableRepresentation metaRepresentation) {
        metaRepresentation.getValue("data");
    }
}
