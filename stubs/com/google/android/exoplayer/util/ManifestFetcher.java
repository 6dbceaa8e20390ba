// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads a manifest once. The URL is read with plain java.net (HttpURLConnection for http/https,
 * following up to 5 redirects; 8 s connect and read timeouts) on a new background thread; the
 * given UriDataSource is not used. The result goes to the callback on the given looper.
 */
public final class ManifestFetcher<T> {

    /**
     * Five, whereas ExoPlayer's HTTP source allows up to 20.
     */
    private static final int MAX_REDIRECTS = 5;
    private static final int TIMEOUT_MS = 8000;

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.parser = parser;
    }

    /** Exactly one of the callback's methods is called, on callbackLooper. */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler callbackHandler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            @Override
            public void run() {
                T manifest = null;
                IOException error = null;
                try {
                    manifest = load();
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = new IOException(e);
                }
                final T loaded = manifest;
                final IOException failure = error;
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onSingleManifestError(failure);
                        } else {
                            callback.onSingleManifest(loaded);
                        }
                    }
                });
            }
        }, "ManifestFetcher").start();
    }

    private T load() throws IOException {
        URL url = new URL(manifestUri);
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            HttpURLConnection http = connection instanceof HttpURLConnection
                    ? (HttpURLConnection) connection : null;
            try {
                if (http != null) {
                    // Followed by hand so that http <-> https redirects work too.
                    http.setInstanceFollowRedirects(false);
                    int code = http.getResponseCode();
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String location = http.getHeaderField("Location");
                        if (location == null || redirects >= MAX_REDIRECTS) {
                            throw new IOException("Bad redirect (" + code + ") from " + url);
                        }
                        // Relative targets resolve against the current URL and may switch
                        // protocol, whereas ExoPlayer's default HTTP source refuses such switches.
                        url = new URL(url, location);
                        continue;
                    }
                    if (code < 200 || code > 299) {
                        throw new IOException("HTTP " + code + " from " + url);
                    }
                }
                InputStream in = connection.getInputStream();
                try {
                    return parser.parse(url.toString(), in);
                } finally {
                    in.close();
                }
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
        }
    }
}
