// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

import java.util.Collections;
import java.util.List;

/** A media playlist: its segments, and whether more may be appended (no #EXT-X-ENDLIST). */
public final class HlsMediaPlaylist extends HlsPlaylist {

    /** One #EXTINF entry and its URI. */
    public static final class Segment {
        public final String url;
        public final double durationSecs;

        Segment(String url, double durationSecs) {
            this.url = url;
            this.durationSecs = durationSecs;
        }
    }

    public final List<Segment> segments;
    /** True unless the playlist has #EXT-X-ENDLIST or #EXT-X-PLAYLIST-TYPE:VOD. */
    public final boolean live;
    /** The sum of the #EXTINF durations, in milliseconds. */
    public final long durationMs;

    HlsMediaPlaylist(String baseUri, List<Segment> segments, boolean live) {
        super(baseUri);
        this.segments = Collections.unmodifiableList(segments);
        this.live = live;
        double seconds = 0;
        for (Segment segment : segments) {
            seconds += segment.durationSecs;
        }
        // Rounded to whole milliseconds, whereas ExoPlayer keeps the duration in microseconds
        // (durationUs).
        this.durationMs = Math.round(seconds * 1000);
    }
}
