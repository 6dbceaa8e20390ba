// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

import android.content.Context;

/** A UriDataSource; it reads nothing (playlists are fetched by ManifestFetcher itself). */
public final class DefaultUriDataSource implements UriDataSource {

    public DefaultUriDataSource(Context context, String userAgent) {
    }

    /**
     * The listener is never told of transfers here.
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
    }
}
