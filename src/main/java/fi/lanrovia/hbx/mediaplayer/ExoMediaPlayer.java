/*
 * Wraps an ExoPlayer behind the LanroviaMediaPlayerBase interface and passes its events to the
 * base class's listener fields, such as mOnErrorListener and mOnPreparedListener. setVideoURI
 * stores the URI and calls openVideo, which calls prepare to choose a RendererBuilder from the URI
 * path. The builder calls back onRenderers, or onRenderersError if building fails; onRenderers
 * attaches the current Surface to the video renderer and prepares the player. The SurfaceHolder
 * callback keeps the video renderer's surface in step with the SurfaceView's lifecycle, and
 * onVideoSizeChanged resizes the view through scaleVideoView. release cancels any pending build
 * and drops renderer state, while destroy also releases the player and detaches the surface.
 */
package fi.lanrovia.hbx.mediaplayer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.exoplayer.BehindLiveWindowException;
import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves as the event listener for every component the builders wire up, and also as
 * the text and metadata target, so builders can pass the player itself wherever a listener is
 * needed.
 */
public class ExoMediaPlayer extends LanroviaMediaPlayerBase implements ExoPlayer.Listener,
	MediaCodecAudioTrackRenderer.EventListener, MediaCodecVideoTrackRenderer.EventListener,
	HlsSampleSource.EventListener, MetadataTrackRenderer.MetadataRenderer, TextRenderer,
	BandwidthMeter.EventListener {

	private static final String TAG = ExoMediaPlayer.class.getSimpleName();

	public static final int TRACK_DISABLED = ExoPlayer.TRACK_DISABLED;
	public static final int TRACK_DEFAULT = ExoPlayer.TRACK_DEFAULT;

	/**
	 * Number of renderer slots given to the player, and the size of loadStartTimes. Slot 0 is
	 * video and 1 is audio (see onRenderers), 2 holds text in ExtractorRendererBuilder, and 3 is
	 * the metadata slot read by onMetadata.
	 */
	public static final int RENDERER_COUNT = 4;
	public static final int STATE_IDLE = ExoPlayer.STATE_IDLE;
	public static final int STATE_PREPARING = ExoPlayer.STATE_PREPARING;
	public static final int STATE_BUFFERING = ExoPlayer.STATE_BUFFERING;
	public static final int STATE_READY = ExoPlayer.STATE_READY;
	public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

	private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

	static {
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
	}

	private Context context;
	private SurfaceView surfaceView;
	private ExoPlayer player;
	/**
	 * Previous state seen by onPlayerStateChanged, updated at the end of each call.
	 */
	private int lastPlayerState;
	private Surface surface;
	private RendererBuilder rendererBuilder;
	private TrackRenderer videoRenderer;
	private CodecCounters codecCounters;
	private Format downstreamFormat;
	private BandwidthMeter bandwidthMeter;
	private Id3MetadataListener id3MetadataListener;

	/**
	 * Time from SystemClock.elapsedRealtime at which the last load of each sourceId began, indexed
	 * by sourceId, so ids must be below RENDERER_COUNT. onLoadCompleted reads it to log load
	 * durations.
	 */
	private long[] loadStartTimes;
	/**
	 * This class's own state. prepare sets PREPARING, onRenderers sets BUFFERING once the player
	 * is prepared, and a build error sets IDLE. release stops the player only while this is
	 * BUFFERING.
	 */
	private int playbackState;
	/**
	 * Bound to the looper of the thread that constructs this object. Builders deliver renderer and
	 * bandwidth events on it, and seekTo posts seek completion through it.
	 */
	private final Handler mainHandler;

	private int videoWidth;
	private int videoHeight;
	/**
	 * Display aspect of the video: width times pixel ratio over height. For example, 1920x1080 at
	 * ratio 1.0 gives about 1.78.
	 */
	private float videoAspectRatio;
	/**
	 * True only when the last reported size had a nonzero width and height; scaleVideoView fits
	 * the view to the video only in that case.
	 */
	private boolean videoSizeValid = false;
	/**
	 * Read by prepare and checked by resume before reopening.
	 */
	private Uri videoUri = null;
	private boolean prepared = false;

	/**
	 * Shows the view, registers the surface callback and takes the holder's current surface. It
	 * then creates the player with four renderers, a 1000 ms minimum buffer and a 5000 ms minimum
	 * rebuffer.
	 */
	public ExoMediaPlayer(Context context, SurfaceView surfaceView) {
		this.context = context;
		this.surfaceView = surfaceView;
		this.surfaceView.setVisibility(View.VISIBLE);

		lastPlayerState = STATE_IDLE;

		this.surfaceView.getHolder().addCallback(surfaceCallback);
		surface = surfaceView.getHolder().getSurface();

		// A Handler built without arguments uses the current thread's Looper, so the constructor
		// must run on a thread that has one, such as the main thread.
		mainHandler = new Handler();
		loadStartTimes = new long[RENDERER_COUNT];

		// Build the player and associated objects.
		player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, 1000, 5000);
		player.addListener(this);
	}

	/**
	 * Gives a one-letter code for a player state, or "?" for any other value.
	 */
	private static String stateLetter(int state) {
		switch (state) {
			case ExoPlayer.STATE_IDLE:
				return "I";
			case ExoPlayer.STATE_PREPARING:
				return "P";
			case ExoPlayer.STATE_BUFFERING:
				return "B";
			case ExoPlayer.STATE_READY:
				return "R";
			case ExoPlayer.STATE_ENDED:
				return "E";
			default:
				return "?";
		}
	}

	private static String languageLabel(MediaFormat format) {
		// Empty when the language is missing or is "und", the ISO 639 code for undetermined, so an
		// unknown language adds nothing to the label.
		return !TextUtils.isEmpty(format.language) && !"und".equals(format.language) ? format.language : "";
	}

	/**
	 * Joins the two parts with ", " and drops empty ones. For example, ("", "2.00Mbit") gives
	 * "2.00Mbit" and ("en", "") gives "en". Both arguments must be non-null; every caller passes
	 * helper results that never return null.
	 */
	private static String joinLabels(String first, String second) {
		if (first.length() == 0) {
			return second;
		} else if (second.length() == 0) {
			return first;
		} else {
			return first + ", " + second;
		}
	}

	private static void logInternalError(String type, Exception e) {
		Log.e(TAG, "internalError [" + type + "]", e);
	}

	/**
	 * Stores the surface even before any renderers exist. onRenderers sends it later, so a surface
	 * created early still reaches the video renderer.
	 */
	public void setSurfaceView(Surface surface) {
		this.surface = surface;
		sendSurfaceMessage(false);
	}

	/**
	 * Does nothing until onRenderers has set videoRenderer, and again after release clears it. The
	 * blocking form waits until the playback thread has applied the surface, which
	 * surfaceDestroyed needs because the surface is about to go away. The non-blocking form only
	 * queues the message.
	 */
	private void sendSurfaceMessage(boolean block) {
		if (videoRenderer == null) {
			return;
		}

		if (block) {
			player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		} else {
			player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		}
	}

	private static String bitrateLabel(MediaFormat format) {
		// For example, a bitrate of 2500000 gives "2.50Mbit", and NO_VALUE gives "".
		return format.bitrate == MediaFormat.NO_VALUE ? "" : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
	}

	private static String trackIdLabel(MediaFormat format) {
		// For example, trackId "1" gives " (1)".
		return format.trackId == null ? "" : " (" + format.trackId + ")";
	}

	/**
	 * Called from surfaceDestroyed and from destroy.
	 */
	public void blockingClearSurfaceView() {
		surface = null;
		sendSurfaceMessage(true);
	}

	/**
	 * Called by the RendererBuilder once building is done. player.prepare needs a renderer in
	 * every slot, so empty slots get dummies; with ExtractorRendererBuilder that is slot 3.
	 */
	public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
		for (int i = 0; i < RENDERER_COUNT; i++) {
			if (renderers[i] == null) {
				// Convert a null renderer to a dummy renderer.
				renderers[i] = new DummyTrackRenderer();
			}
		}

		// Complete preparation: renderer 0 is video, renderer 1 is audio.
		this.videoRenderer = renderers[0];
		// Takes the codec counters from the video renderer if it is a MediaCodec renderer,
		// otherwise from the audio renderer, otherwise null.
		this.codecCounters = videoRenderer instanceof MediaCodecTrackRenderer
			? ((MediaCodecTrackRenderer) videoRenderer).codecCounters
			: renderers[1] instanceof MediaCodecTrackRenderer
			? ((MediaCodecTrackRenderer) renderers[1]).codecCounters : null;
		this.bandwidthMeter = bandwidthMeter;

		// The surface is sent before prepare so that the video renderer has it as soon as playback
		// starts.
		sendSurfaceMessage(false);
		player.prepare(renderers);
		playbackState = STATE_BUFFERING;
	}

	/**
	 * This stores the message and then calls onError.
	 */
	public void onRenderersError(Exception e) {
		mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
		// Going back to IDLE means a later release will not call player.stop.
		playbackState = STATE_IDLE;
		mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
	}

	public interface RendererBuilder {

		/**
		 * Builds renderers for playback.
		 *
		 * @param player The player for which renderers are being built. {@link ExoMediaPlayer#onRenderers}
		 *               should be invoked once the renderers have been built. If building fails,
		 *               {@link ExoMediaPlayer#onRenderersError} should be invoked.
		 */
		void buildRenderers(ExoMediaPlayer player);

		/**
		 * Cancels the current build operation, if there is one. Else does nothing.
		 * <p/>
		 * A canceled build operation must not invoke {@link ExoMediaPlayer#onRenderers} or
		 * {@link ExoMediaPlayer#onRenderersError} on the player, which may have been released.
		 */
		void cancel();

	}

	/**
	 * A listener for ID3 metadata parsed for the currently selected stream.
	 */
	public interface Id3MetadataListener {

		void onId3Metadata(List id3Frames);
	}

	/**
	 * Created surfaces are handed to the video renderer asynchronously, and destroyed ones are
	 * cleared synchronously. Size changes are ignored here because scaleVideoView handles layout.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public final void surfaceCreated(SurfaceHolder holder) {
			setSurfaceView(holder.getSurface());
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder holder) {
			blockingClearSurfaceView();
		}

	};

	/**
	 * Adaptive formats are named "auto". Other formats get a label built from their type: video
	 * gives "1280x720, 2.50Mbit", audio gives "en, 2ch, 44100Hz, 0.13Mbit", and other types give
	 * only language and bitrate. If every part is empty, the name is "unknown".
	 */
	@Override
	public String buildTrackName(int type, int index) {
		MediaFormat format = player.getTrackFormat(type, index);
		if (format.adaptive) {
			return "auto";
		}
		String trackName;
		if (MimeTypes.isVideo(format.mimeType)) {
			trackName = joinLabels(joinLabels(buildResolutionString(format), bitrateLabel(format)), trackIdLabel(format));
		} else if (MimeTypes.isAudio(format.mimeType)) {
			trackName = joinLabels(joinLabels(joinLabels(languageLabel(format), buildAudioPropertyString(format)),
				bitrateLabel(format)), trackIdLabel(format));
		} else {
			trackName = joinLabels(joinLabels(languageLabel(format), bitrateLabel(format)), trackIdLabel(format));
		}
		return trackName.length() == 0 ? "unknown" : trackName;
	}

	private String buildResolutionString(MediaFormat format) {
		// Empty if either dimension is unknown.
		return format.width == MediaFormat.NO_VALUE || format.height == MediaFormat.NO_VALUE
			? "" : format.width + "x" + format.height;
	}

	private String buildAudioPropertyString(MediaFormat format) {
		return format.channelCount == MediaFormat.NO_VALUE || format.sampleRate == MediaFormat.NO_VALUE
			? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
	}

	@Override
	public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
		// Records the message for the error listener but does not call onError, unlike
		// onLoadError.
		logInternalError("decoderInitializationError", e);
		mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
	}

	@Override
	public void onAudioTrackWriteError(AudioTrack.WriteException e) {
		logInternalError("audioTrackWriteError", e);
		mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
	}

	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
		mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
	}

	@Override
	public void onCryptoError(MediaCodec.CryptoException e) {
		mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
	}

	@Override
	public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
		new StringBuilder().append(decoderName).append(" initialized in ").append(initializationDurationMs);
		// Treats decoder initialization as "prepared". Each MediaCodec renderer reports its own
		// decoder, so onPrepared can fire once for video and once for audio.
		mOnPreparedListener.onPrepared();

	}

	@Override
	public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
		// Logged as an internal error with no exception attached.
		logInternalError("audioTrackUnderrun [" + bufferSize + ", " + bufferSizeMs + ", "
			+ elapsedSinceLastFeedMs + "]", (Exception) null);
	}

	@Override
	public void onLoadError(int sourceId, IOException e) {
		logInternalError("loadError", e);
		mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
		mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
	}

	@Override
	public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
		// Keeps the latest format; release sets it back to null.
		downstreamFormat = format;
	}

	@Override
	public void onDroppedFrames(int count, long elapsed) {
		if (mOnInfoListener != null) {
			new StringBuilder().append("Got dropped frames: ").append(count).append(" in ").append(elapsed).append("ms");
		}
	}

	@Override
	public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
		// Do nothing.
	}

	@Override
	public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
							  long mediaStartTimeMs, long mediaEndTimeMs) {
		// The start time is recorded even when verbose logging is off, so that the time is present
		// if logging is enabled before the load completes.
		loadStartTimes[sourceId] = SystemClock.elapsedRealtime();
		if (VerboseLogUtil.isTagEnabled(TAG)) {
			Log.v(TAG, "loadStart ["
				+ sourceId + ", " + type + ", " + mediaStartTimeMs + ", " + mediaEndTimeMs + "]");
		}
	}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger,
								Format format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
								long loadDurationMs) {
		if (VerboseLogUtil.isTagEnabled(TAG)) {
			// Elapsed time since the matching onLoadStarted. For example, a start at 10000 ms and
			// completion at 10350 ms logs 350.
			long loadTime = SystemClock.elapsedRealtime() - loadStartTimes[sourceId];
			Log.v(TAG, "loadEnd [" + sourceId + ", " + loadTime + "]");
		}
	}

	@Override
	public void onLoadCanceled(int sourceId, long bytesLoaded) {
		// Do nothing.
	}

	@Override
	public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
		// Do nothing.
	}

	@Override
	public void onMetadata(Object id3Frames) {
		// The metadata renderer delivers an Object; it is cast to List and handed to the overload
		// below.
		onMetadata((List) id3Frames);
	}

	public void onMetadata(List id3Frames) {
		// Renderer 3 carries the metadata track.
		if (id3MetadataListener != null && getSelectedTrack(3) != ExoPlayer.TRACK_DISABLED) {
			id3MetadataListener.onId3Metadata(id3Frames);
		}
	}

	@Override
	public void onCues(List cues) {
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		Log.v(TAG, "VideoSizeChanged, new width * height: " + width + " * " + height
			+ ", with bandwidth: " + bandwidthMeter.getBitrateEstimate());
		videoWidth = width;
		videoHeight = height;
		// A zero width or height marks the size as invalid, so scaleVideoView keeps MATCH_PARENT.
		if (width != 0 && height != 0) {
			videoSizeValid = true;
		} else {
			videoSizeValid = false;
			Log.e(TAG, "invalid video width(" + width + ") or height(" + height + ")");
		}
		// For example, 1440x1080 with a pixel ratio of 4/3 gives 1920/1080, about 1.78.
		videoAspectRatio = (width * pixelWidthHeightRatio) / height;
		scaleVideoView();
	}

	@Override
	public void onDrawnToSurface(Surface surface) {
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int state) {
		new StringBuilder().append("state [").append(", ").append(playWhenReady).append(", ")
			.append(stateLetter(state)).append("] (").append(stateLetter(lastPlayerState)).append(")");
		// Only BUFFERING, which reports the buffered percentage, and ENDED, which reports
		// completion, reach the listeners.
		switch (state) {
			case ExoPlayer.STATE_BUFFERING:

				mOnBufferingUpdateListener.onBufferingUpdate(player.getBufferedPercentage());
				break;
			case ExoPlayer.STATE_ENDED:
				mOnCompletionListener.onCompletion();
				break;
		}
		lastPlayerState = state;
	}

	@Override
	public void onPlayWhenReadyCommitted() {
		// Do nothing.
	}

	@Override
	public void onPlayerError(ExoPlaybackException e) {

		// Playback has fallen behind a live stream's available window. Instead of reporting an
		// error, it reopens the same URI so playback rejoins the window.
		if (e.getCause() instanceof BehindLiveWindowException) {
			logInternalError("playerError", e);
			openVideo();
		} else {
			mOnErrorListener.setErrorMessage(e.getLocalizedMessage());
			mOnErrorListener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	@Override
	public void destroy() {
		// Runs while the player still exists, so that a pending build is cancelled and a buffering
		// player is stopped before it is released.
		release(true);
		player.release();
		player = null;
		// Removing the callback stops further surface events from reaching this object. After
		// release, videoRenderer is null, so the blocking clear below only resets the field.
		surfaceView.getHolder().removeCallback(surfaceCallback);
		blockingClearSurfaceView();
		surfaceView = null;
	}

	@Override
	public void initMediaPlayer(Context context) {
		this.context = context;
	}

	@Override
	public void setOnBufferingUpdateListener(LanroviaMediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		this.mOnBufferingUpdateListener = onBufferingUpdateListener;
	}

	@Override
	public void setOnBHCompletionListener(LanroviaMediaPlayer.OnCompletionListener onCompletionListener) {
		this.mOnCompletionListener = onCompletionListener;
	}

	@Override
	public void setOnHBErrorListener(LanroviaMediaPlayer.OnErrorListener onErrorListener) {
		this.mOnErrorListener = onErrorListener;
	}

	@Override
	public void setOnHBInfoListener(LanroviaMediaPlayer.OnInfoListener onInfoListener) {
		this.mOnInfoListener = onInfoListener;
	}

	@Override
	public void setOnHBPreparedListener(LanroviaMediaPlayer.OnPreparedListener onPreparedListener) {
		this.mOnPreparedListener = onPreparedListener;
	}

	@Override
	public void setOnHBSeekCompleteListener(LanroviaMediaPlayer.OnSeekCompleteListener onSeekCompleteListener) {
		this.mOnSeekCompleteListener = onSeekCompleteListener;
	}

	@Override
	public void setOnHBVideoSizeChangedListener(LanroviaMediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
		this.mOnVideoSizeChangedListener = onVideoSizeChangedListener;
	}

	@Override
	public void setVideoURI(Uri uri) {
		videoUri = uri;
		// Setting a URI starts loading at once, and playback begins automatically.
		openVideo();
	}

	@Override
	public void setVideoURI(Uri uri, Map headers) {
		// TODO: Implement?
	}

	@Override
	public void openVideo() {
		// prepare starts the renderer build. Setting playWhenReady makes playback begin once the
		// player is ready. resume and live-window recovery also use this path.
		prepare();
		player.setPlayWhenReady(true);
	}

	@Override
	public void setupSurfaceView() {
		// ei tehdä
	}

	@Override
	public void start() {
		// Does nothing once destroy has set the player to null.
		if (player != null) {
			player.setPlayWhenReady(true);
		}
	}

	@Override
	public void pause() {
		player.setPlayWhenReady(false);
	}

	public void prepare() {
		// Requires videoUri to be set. setVideoURI sets it, and resume checks it before calling.
		playbackState = STATE_PREPARING;

		Context context = this.context;
		String userAgent = Util.getUserAgent(context, "ExoPlayer");
		RendererBuilder rendererBuilder;

		// Anything that is not an HLS playlist is read with extractors.
		if (!videoUri.getEncodedPath().toLowerCase().contains(".m3u8")) {
			rendererBuilder = new ExtractorRendererBuilder(context, userAgent, videoUri);
		} else {
			rendererBuilder = new HlsRendererBuilder(context, userAgent, videoUri.toString());
		}

		// Stored so that release can cancel it. The builder may call onRenderers before
		// buildRenderers returns.
		this.rendererBuilder = rendererBuilder;
		this.rendererBuilder.buildRenderers(this);
	}

	@Override
	public boolean canSeekBackward() {
		// Both seek directions report false.
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getCurrentPosition() {
		// Positions are long milliseconds cut to int, which holds up to about 24.8 days.
		return (int) player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return (int) player.getDuration();
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	@Override
	public int getSelectedTrack(int type) {
		return player.getSelectedTrack(type);
	}

	@Override
	public int getTrackCount(int type) {
		return player.getTrackCount(type);
	}

	@Override
	public LanroviaTrackInfo getTrackInfo(int type) {
		Log.w(TAG, "getTrackInfo not implemented");
		return null;
	}

	@Override
	public List getTracksInfo(int type) {
		Log.w(TAG, "getTracksInfo not implemented");
		return new ArrayList();
	}

	@Override
	public boolean isPlaying() {
		// Reports the play-when-ready flag, so it is also true while buffering or before the
		// player is ready.
		return player.getPlayWhenReady();
	}

	@Override
	public void release(boolean force) {
		// The force flag does not change anything here. Cancelling the builder keeps a late
		// onRenderers from reaching a released player.
		if (rendererBuilder != null) {
			rendererBuilder.cancel();
		}
		if (playbackState == STATE_BUFFERING) {
			player.stop();
		}

		downstreamFormat = null;
		// Clearing the renderer makes later surface messages no-ops until the next onRenderers.
		videoRenderer = null;
	}

	@Override
	public void resume() {
		if (videoUri != null) {
			// An IllegalStateException from reopening is logged and not rethrown.
			try {
				openVideo();
			} catch (IllegalStateException e) {
				logInternalError("Error resuming playback", e);
			}
		} else {
			Log.w(TAG, "No video uri set");
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void scaleVideoView() {
		// Measures the whole display, including system bars from API 17 on. It places the view
		// according to orientation, then letterboxes or pillarboxes the video.
		Point displaySize = new Point();
		// TODO: Get display any other way?
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			wm.getDefaultDisplay().getRealSize(displaySize);
		} else {
			wm.getDefaultDisplay().getSize(displaySize);
		}

		float displayAspectRatio = (float) displaySize.x / (float) displaySize.y;

		RelativeLayout.LayoutParams videoViewParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		// In landscape the view is centred vertically with no top margin. In portrait it sits
		// below a margin of the action bar's height.
		if (displaySize.x > displaySize.y) {
			// landscape
			videoViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
			videoViewParams.topMargin = 0;
		} else {
			// portrait
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				videoViewParams.removeRule(RelativeLayout.CENTER_VERTICAL);
			}
			videoViewParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.actionbar_default_height);
		}

		videoViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
		videoViewParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;

		if (videoSizeValid) {

			// When the video is wider than the display, it fills the width and the height is
			// scaled down. For example, a 1080x1920 display (0.5625) with a 1.78 video gives
			// 1080x607.
			if (videoAspectRatio >= displayAspectRatio) {
				videoViewParams.width = displaySize.x;
				videoViewParams.height = (int) ((float) displaySize.x / videoAspectRatio);
				// removeRule exists only from API 17; older versions clear the rule by adding it
				// with the value 0.
				if (Build.VERSION.SDK_INT > 16) {
					videoViewParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
					//TODO: Does this work
					videoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				}
			} else if (videoAspectRatio < displayAspectRatio) {

				// When the video is narrower, it fills the height and is centred horizontally. For
				// example, a 1920x1080 display with a 4:3 video gives 1440x1080.
				videoViewParams.height = displaySize.y;
				videoViewParams.width = (int) ((float) displaySize.y * videoAspectRatio);
				videoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
		}
		surfaceView.setLayoutParams(videoViewParams);
	}

	@Override
	public void seekTo(int position) {
		player.seekTo(position);
		// The player reports its position from the seek target at once; the seek is reported
		// complete from the handler, as MediaPlayer does.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				mOnSeekCompleteListener.onSeekComplete();
			}
		});
	}

	@Override
	public void setSelectedTrack(int index, int track) {
		// The first argument is the renderer slot (0 video, 1 audio, 3 metadata), and the second
		// is the track index within that slot.
		player.setSelectedTrack(index, track);
	}

	@Override
	public void stopPlayback() {
		// Stops the player without releasing it; suspend instead cancels the build and clears the
		// renderer state through release.
		player.stop();
	}

	@Override
	public void suspend() {
		release(true);
	}

}
