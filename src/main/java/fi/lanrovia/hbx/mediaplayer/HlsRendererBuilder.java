/*
 * Builds the ExoPlayer renderers for an HLS stream once its playlist has been fetched, then hands
 * them to an ExoMediaPlayer. buildRenderers starts a one-time asynchronous load of the playlist
 * through a new ManifestListener, whose callbacks run on the looper of the player's main handler.
 * When the playlist arrives, the listener wires one main sample source. For a master playlist that
 * lists separate audio or subtitle renditions, it adds extra sources that share the same load
 * control, bandwidth meter and timestamp adjuster provider. cancel only flags the current
 * listener, so a load already in flight still completes, but its result or error is dropped.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SampleSourceTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.metadata.id3.Id3Parser;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

public class HlsRendererBuilder implements
        ExoMediaPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String manifestUrl;
    /**
     * Listener of the latest buildRenderers call, or null after cancel; cancel can only flag the
     * listener held here.
     */
    private ManifestListener callback;

    public HlsRendererBuilder(final Context context, final String userAgent,
                              final String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.manifestUrl = url;
    }

    @Override
    public void buildRenderers(final ExoMediaPlayer abstractPlayer) {
        // Each build gets a fresh listener with its own fetcher, so a new build never inherits the
        // canceled flag of an earlier one.
        callback = new ManifestListener(context, userAgent, manifestUrl,
                abstractPlayer);
        ManifestFetcher fetcher = callback.manifestFetcher;
        // singleLoad fetches the playlist once rather than refreshing it. Passing the main
        // handler's looper makes onSingleManifest or onSingleManifestError run on that looper's
        // thread, the same one the renderers' event handler uses.
        fetcher.singleLoad(callback.player.getMainHandler().getLooper(),
                callback);
    }

    @Override
    public void cancel() {
        // The flag is set before the reference is dropped; the fetch itself keeps running, and its
        // callback then returns without touching the player.
        if (callback != null)
            this.callback.canceled = true;

        callback = null;
    }

    static final class ManifestListener implements
            ManifestFetcher.ManifestCallback {

        private final Context context;
        private final String userAgent;
        /**
         * Checked at the start of both callbacks; once true, neither renderers nor an error reach
         * the player.
         */
        boolean canceled;
        final ManifestFetcher manifestFetcher;
        final ExoMediaPlayer player;

        public ManifestListener(Context context, String userAgent,
                                String manifestUrl, ExoMediaPlayer player) {
            this.context = context;
            this.userAgent = userAgent;
            this.player = player;
            HlsPlaylistParser parser = new HlsPlaylistParser();
            // The fetcher's data source has no bandwidth meter attached, so downloading the
            // playlist does not feed the bandwidth estimate used later for variant selection.
            manifestFetcher = new ManifestFetcher(manifestUrl,
                    new DefaultUriDataSource(context, userAgent), parser);
        }

        @Override
        public void onSingleManifest(final Object manifest) {
            // The cast happens before the canceled check, so it runs even for a dropped result;
            // HlsPlaylistParser yields either a master playlist or a media playlist.
            HlsPlaylist playlist = (HlsPlaylist) manifest;
            if (!canceled) {
                Handler mainHandler = player.getMainHandler();
                // One load control is shared by every sample source built below, so their buffer
                // size contributions all draw on the same allocator.
                LoadControl loadControl = new DefaultLoadControl(
                        new DefaultAllocator(65536));
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                // The same provider goes to every chunk source so that samples from the main,
                // audio and subtitle streams are placed on one timeline.
                PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

                // Check if extra tracks exist. If so, we need extra
                // sources.
                boolean haveSubtitles = false;
                boolean haveAudios = false;
                // A media playlist has no rendition lists, so both flags stay false, and audio and
                // captions then come from the main source only.
                if (playlist instanceof HlsMasterPlaylist) {
                    HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) playlist;
                    haveSubtitles = !masterPlaylist.subtitles.isEmpty();
                    haveAudios = !masterPlaylist.audios.isEmpty();
                }

                // Build the video/id3 renderers.
                DataSource dataSource = new DefaultUriDataSource(
                        context, bandwidthMeter, userAgent);
                // isMaster true makes this the master source, whose timestamps set the shared
                // adjuster's base. It picks variants with the default track selector, using the
                // bandwidth meter that its own data source feeds.
                HlsChunkSource chunkSource = new HlsChunkSource(
                        true /* isMaster */,
                        dataSource,
                        playlist,
                        DefaultHlsTrackSelector
                                .newDefaultInstance(context), bandwidthMeter,
                        timestampAdjusterProvider,
                        5000L,
                        20000L);

                // The last argument is the event source id reported to the player: 0 here, 1 for
                // the separate audio source and 2 for the subtitle source, so the player can tell
                // their load events apart.
                HlsSampleSource sampleSource = new HlsSampleSource(
                        chunkSource, loadControl,
                        16646144, mainHandler,
                        player, 0);
                // Video, ID3 metadata and, when there are no separate renditions, audio and
                // captions all read from the one main sample source, each taking its own track
                // type. Here 5000 is the allowed joining time in milliseconds and 50 the
                // dropped-frame count after which the player is told.
                MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                        context, sampleSource, MediaCodecSelector.DEFAULT,
                        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                        5000, mainHandler, player, 50);
                MetadataTrackRenderer id3Renderer = new MetadataTrackRenderer(
                        sampleSource, new Id3Parser(),
                        player, mainHandler.getLooper());

                // Build the audio renderer.
                MediaCodecAudioTrackRenderer audioRenderer;
                // Separate audio renditions get a second chunk source driven by the audio track
                // selector. It is built with isMaster false, because only the main source may set
                // the shared timestamp base.
                if (haveAudios) {
                    DataSource audioRendererDataSource = new DefaultUriDataSource(
                            context, bandwidthMeter, userAgent);
                    HlsChunkSource audioChunkSource = new HlsChunkSource(
                            false, audioRendererDataSource, playlist,
                            DefaultHlsTrackSelector.newAudioInstance(),
                            bandwidthMeter, timestampAdjusterProvider,
                            5000L,
                            20000L);
                    HlsSampleSource audioSampleSource = new HlsSampleSource(
                            audioChunkSource, loadControl,
                            3538944,
                            mainHandler, player, 1);
                    // Given both sources, the renderer can take its audio track from either the
                    // main stream or the separate renditions. null means no DRM session manager,
                    // and true lets clear samples play without keys.
                    audioRenderer = new MediaCodecAudioTrackRenderer(
                            new SampleSource[]{sampleSource,
                                    audioSampleSource},
                            MediaCodecSelector.DEFAULT, null, true,
                            player.getMainHandler(), player,
                            AudioCapabilities.getCapabilities(context),
                            AudioManager.STREAM_MUSIC);
                } else {
                    audioRenderer = new MediaCodecAudioTrackRenderer(
                            sampleSource, MediaCodecSelector.DEFAULT, null, true,
                            player.getMainHandler(), player,
                            AudioCapabilities.getCapabilities(context),
                            AudioManager.STREAM_MUSIC);
                }

                // Build the text renderer.
                SampleSourceTrackRenderer textRenderer;
                // Subtitle renditions get their own chunk source, sample source and a generic text
                // renderer; otherwise captions are read as EIA-608 data embedded in the main
                // stream.
                if (haveSubtitles) {
                    DataSource textRendererDataSource = new DefaultUriDataSource(
                            context, bandwidthMeter, userAgent);
                    HlsChunkSource textChunkSource = new HlsChunkSource(
                            false, textRendererDataSource, playlist,
                            DefaultHlsTrackSelector.newSubtitleInstance(),
                            bandwidthMeter, timestampAdjusterProvider,
                            5000L,
                            20000L);
                    HlsSampleSource textSampleSource = new HlsSampleSource(
                            textChunkSource, loadControl, 131072,
                            mainHandler, player,
                            2);
                    textRenderer = new TextTrackRenderer(textSampleSource,
                            player, mainHandler.getLooper());
                } else {
                    textRenderer = new Eia608TrackRenderer(
                            sampleSource, player, mainHandler.getLooper());
                }

                // Invoke the callback.
                TrackRenderer[] renderers = new TrackRenderer[4];
                // Array positions equal TYPE_VIDEO, TYPE_AUDIO, TYPE_TEXT and TYPE_METADATA in
                // LanroviaMediaPlayer.
                renderers[0] = videoRenderer;
                renderers[1] = audioRenderer;
                renderers[2] = textRenderer;
                renderers[3] = id3Renderer;
                // The four renderers are handed over together with the bandwidth meter they share.
                player.onRenderers(renderers, bandwidthMeter);
            }
        }

        @Override
        public void onSingleManifestError(final IOException exception) {
            // An error after cancel is swallowed just like a result, so a canceled build reports
            // nothing to the player.
            if (!canceled) {
                player.onRenderersError(exception);
            }
        }
    }
}
