// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

/** Holds the parser type that ManifestFetcher takes. */
public final class UriLoadable {

    /**
     * Cannot be made here, whereas ExoPlayer's is itself a loadable task.
     */
    private UriLoadable() {
    }

    /** Turns a loaded stream into an object. */
    public interface Parser<T> {
        /** connectionUrl is the URL the stream was read from (after redirects). */
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }
}
