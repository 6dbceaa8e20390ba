// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

/** A parsed HLS playlist: an {@link HlsMasterPlaylist} or an {@link HlsMediaPlaylist}. */
public abstract class HlsPlaylist {

    /** The URL the playlist was read from; relative URIs in it are resolved against it. */
    public final String baseUri;

    /**
     * ExoPlayer's also carries a type field, whereas callers here test instanceof.
     */
    HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
