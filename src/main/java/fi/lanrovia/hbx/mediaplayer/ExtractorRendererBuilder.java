/*
 * Builds renderers for a non-HLS URI. One ExtractorSampleSource is shared by the video, audio and
 * text renderers and reads through a DefaultUriDataSource whose bandwidth meter reports on the
 * player's main handler. Slots 0 to 2 are filled and slot 3 is left null for onRenderers to
 * replace with a dummy. Building finishes and calls back inside buildRenderers, so cancel has
 * nothing to stop.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * A {@link ExoMediaPlayer.RendererBuilder} for streams that can be read using an
 * {@link com.google.android.exoplayer.extractor.Extractor}.
 */
public class ExtractorRendererBuilder implements ExoMediaPlayer.RendererBuilder {

	private final Context context;
	private final String userAgent;
	private final Uri uri;

	public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
		this.context = context;
		this.userAgent = userAgent;
		this.uri = uri;
	}

	@Override
	public void buildRenderers(ExoMediaPlayer player) {
		DefaultAllocator allocator = new DefaultAllocator(65536);

		// The listener is null, so no bandwidth callbacks are delivered. The meter is handed to
		// onRenderers, which reads its estimate for logging.
		DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
		DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

		// 256 segments of 64 KiB
		ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
			16777216);
		// The video is scaled to fit, with 5000 ms allowed for joining, and dropped frames are
		// reported to the player after every 50.
		MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context, sampleSource,
			MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
			player.getMainHandler(), player, 50);
		// Runs with no DRM session manager, plays clear samples without keys, and outputs to the
		// music stream.
		MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
			MediaCodecSelector.DEFAULT, null, true, player.getMainHandler(), player,
			AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
		// Text cues are delivered to the player's onCues on the main looper.
		TextTrackRenderer textRenderer = new TextTrackRenderer(sampleSource, player, player.getMainHandler().getLooper());

		TrackRenderer[] renderers = new TrackRenderer[4];
		renderers[0] = videoRenderer;
		renderers[1] = audioRenderer;
		renderers[2] = textRenderer;

		player.onRenderers(renderers, bandwidthMeter);
	}

	@Override
	public void cancel() {
		// Do nothing.
	}

}
