/*
 * Wraps an image resource. The representation constructor reads its type, alt text and the
 * describes link to the image itself, while the link constructor makes a placeholder with empty
 * type and alt and no image link. The profile constants name cover, poster and backdrop images,
 * with two URI forms each for cover and poster.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

public class ImageMedia extends HalResource {
    public static final String PROFILE_STRING_COVER = "http://profiles.example/a/profiles/image/cover/";
    public static final String PROFILE_STRING_COVER_V2 = "http://api.example/a/xrtv/profiles/image/cover/";
    public static final String PROFILE_STRING_POSTER = "http://profiles.example/a/profiles/image/poster/";
    public static final String PROFILE_STRING_POSTER_V2 = "http://api.example/a/xrtv/profiles/image/poster/";
    public static final String PROFILE_STRING_BACKDROP = "http://api.example/a/xrtv/profiles/image/backdrop/";

    private final String type, alt;
    private final Link imageLink;

    // Used to construct an empty image
    public ImageMedia(Link link) {
        super(link);
        type = "";
        alt = "";
        imageLink = null;
    }

    // Used to construct an image from a readable representation
    public ImageMedia(ReadableRepresentation r) {
        super(r);
        type = (String) r.getValue("type");
        alt = (String) r.getValue("alt");
        imageLink = r.getLinkByRel("describes");
    }

    public String getAlt() {
        return alt;
    }

    public Link getImageLink() {
        return imageLink;
    }

    /**
     * Returns an empty string rather than null for a placeholder, or for a representation without
     * a describes link, so callers can pass the value on directly.
     */
    public String getImageLinkHref() {
        return (imageLink == null) ? "" : imageLink.getHref();
    }

    public String getType() {
        return type;
    }
}
