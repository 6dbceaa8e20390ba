// A plain stand-in for ExoPlayer 1.x's API (not served here), holding only the members the app
// calls; no decoding or rendering.
package com.google.android.exoplayer.hls;

import android.os.Looper;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Holds the playlist; loads no segments. Its only job here is to know the media duration: from
 * the media playlist it is given, or, for a master chunk source given a master playlist, from the
 * first variant's media playlist, fetched once in the background (callback on this thread's
 * looper). A live (no #EXT-X-ENDLIST) or not-yet-loaded playlist leaves the duration unknown.
 */
public final class HlsChunkSource {

    private HlsMediaPlaylist mediaPlaylist;

    public HlsChunkSource(boolean isMaster, DataSource dataSource, HlsPlaylist playlist,
            HlsTrackSelector trackSelector, BandwidthMeter bandwidthMeter,
            PtsTimestampAdjusterProvider timestampAdjusterProvider,
            long minBufferDurationToSwitchUpMs, long maxBufferDurationToSwitchDownMs) {
        // The track selector, bandwidth meter, timestamp provider and switch thresholds go unused,
        // so no variant switching happens, unlike ExoPlayer.
        if (playlist instanceof HlsMediaPlaylist) {
            mediaPlaylist = (HlsMediaPlaylist) playlist;
        } else if (isMaster && playlist instanceof HlsMasterPlaylist
                && !((HlsMasterPlaylist) playlist).variants.isEmpty()) {
            loadMediaPlaylist(((HlsMasterPlaylist) playlist).variants.get(0).url,
                    dataSource instanceof UriDataSource ? (UriDataSource) dataSource : null);
        }
    }

    private void loadMediaPlaylist(String url, UriDataSource dataSource) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new ManifestFetcher<HlsPlaylist>(url, dataSource, new HlsPlaylistParser()).singleLoad(looper,
                new ManifestFetcher.ManifestCallback<HlsPlaylist>() {
                    @Override
                    public void onSingleManifest(HlsPlaylist playlist) {
                        if (playlist instanceof HlsMediaPlaylist) {
                            mediaPlaylist = (HlsMediaPlaylist) playlist;
                        }
                    }

                    @Override
                    public void onSingleManifestError(IOException e) {
                        // The duration stays unknown.
                    }
                });
    }

    /** Milliseconds, or -1 when unknown. */
    long durationMs() {
        HlsMediaPlaylist playlist = mediaPlaylist;
        return playlist == null || playlist.live ? -1 : playlist.durationMs;
    }
}
