// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/** A master playlist: its variant streams and the audio and subtitle renditions with their own URI. */
public final class HlsMasterPlaylist extends HlsPlaylist {

    /** One #EXT-X-STREAM-INF entry. Missing numbers are -1, missing strings null. */
    public static final class Variant {
        /**
         * ExoPlayer's variant holds a url and a Format, whereas here bandwidth, size and codecs
         * are plain fields.
         */
        public final String url;
        public final int bandwidth;
        public final int width;
        public final int height;
        public final String codecs;

        Variant(String url, int bandwidth, int width, int height, String codecs) {
            this.url = url;
            this.bandwidth = bandwidth;
            this.width = width;
            this.height = height;
            this.codecs = codecs;
        }
    }

    /** One #EXT-X-MEDIA entry of TYPE=AUDIO or SUBTITLES that has a URI. */
    public static final class Rendition {
        public final String url;
        public final String groupId;
        public final String name;
        public final String language;
        public final boolean isDefault;

        Rendition(String url, String groupId, String name, String language, boolean isDefault) {
            this.url = url;
            this.groupId = groupId;
            this.name = name;
            this.language = language;
            this.isDefault = isDefault;
        }
    }

    public final List<Variant> variants;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;

    HlsMasterPlaylist(String baseUri, List<Variant> variants, List<Rendition> audios,
            List<Rendition> subtitles) {
        super(baseUri);
        this.variants = Collections.unmodifiableList(variants);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
    }
}
