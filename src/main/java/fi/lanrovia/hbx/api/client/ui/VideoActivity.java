/*
 * Plays video through a LanroviaPlaybackController built in onCreate from the intent extras and an
 * image fetcher sized for channel images, and forwards each lifecycle, key and configuration event
 * to it. The controller's video mode picks the layout, and only channel mode registers the
 * controller with ChannelMediaHolder for program set changes. Views and media are set up in
 * onPostCreate, after the layout exists. The playback position is captured in onPause, saved and
 * restored through the instance state bundle, and pushed back in every onResume except the first
 * one after creation.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

public class VideoActivity extends DataAccessActivity implements ChannelListFragment.ChannelListCallbacks {

	/**
	 * Bundle key for the playback position, written in onSaveInstanceState and read in
	 * onRestoreInstanceState.
	 */
	public static final String ARG_PLAYBACK_POSITION = "playback_position";

    protected static final String TAG = VideoActivity.class.getSimpleName();

    /**
     * Exists from onCreate until onDestroy sets it to null; only onKeyDown checks for null, the
     * other callbacks assume it exists.
     */
    private LanroviaPlaybackController playbackController;

    /**
     * Shared ImageFetcher for all image content
     */
	private ImageFetcher imageFetcher;

    /**
     * Default dimensions for channel images
     */
	private int imageWidth;
	private int imageHeight;

	/**
	 * Current playing position for pause/resume
	 */
	private int playbackPosition;

	/**
	 * Set while the activity is just created, so that the first onResume
	 * does not resume playback. Playback is resumed only after pause or stop.
	 */
	private boolean justCreated;

	@Override
	public void onChannelItemSelected(ChannelMedia item) {
		// Channels picked in the channel list fragment go straight to the controller to open.
		playbackController.openMedia(item);
	}

	@Override
	protected void initData() {
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new orientation is set before rescaling so the video view is sized for the new
        // layout.
        playbackController.setOrientation(newConfig.orientation);
        playbackController.scaleVideoView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

		// Set before anything else so that the onResume following this creation skips the resume
		// branch.
		justCreated = true;

		getWindow();
		// Theme and window feature must be set before super.onCreate and setContentView, since
		// window features cannot be requested once content is added.
		this.setTheme(R.style.VideoActivityTheme);
		// Support action bar overlay feature
		supportRequestWindowFeature(109);

        super.onCreate(savedInstanceState);

        imageWidth = getResources().getDimensionPixelSize(R.dimen.channel_image_width);
        imageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
        imageFetcher = ImageFetcherHelper.getImageFetcher(this, imageWidth, imageHeight);
        imageFetcher.setUniform(true);

        Bundle extras = getIntent().getExtras();
        // The controller reads the extras, and its video mode decides the layout below.
        playbackController = new LanroviaPlaybackController(this, extras, imageFetcher);

        // Puts the controller's session manager listener in the inherited field, so session events
        // reach the controller.
        mSessionManagerListener = playbackController.getSessionManagerListener();
        switch(playbackController.getVideoMode()) {
        	case NPTV:
		        setContentView(R.layout.activity_nptv);
                break;
        	case CHANNEL:
		        setContentView(R.layout.activity_video);
		        // Only channel mode listens for program set changes; onDestroy unregisters in
		        // every mode.
		        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(playbackController);
                break;
        	case VOD:
		        setContentView(R.layout.activity_vod);
                break;
            default:
		        // An unknown mode still gets the channel layout, but the controller is not
		        // registered as a listener.
		        setContentView(R.layout.activity_video);
                Log.e(TAG, "Video mode is not set");
                break;
        }

    	ActionBar actionBar = getSupportActionBar();

		// Back caret for Android 3.0 and higher.
		if (actionBar != null && Build.VERSION.SDK_INT >= 11) {
			// Shows the back caret; pressing it reaches the home case in onOptionsItemSelected.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
    }

    @Override
    protected void onDestroy() {
		ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(playbackController);

		// Playback is suspended before the controller is destroyed; the reference is then cleared
		// so later key events are ignored.
		playbackController.suspend();

		playbackController.destroy();
		playbackController = null;

		super.onDestroy();
	}

    /**
     * Forwards key presses to the playback controller before the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (playbackController != null) {
    		// No source view is passed, and the controller's return value is ignored, so the
    		// default key handling always runs too.
    		playbackController.onKey(null, keyCode, event);
		}

    	return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean rval = false;

        // Handle item selection
        switch (item.getItemId()) {
	        case android.R.id.home:
	            // Home finishes the activity rather than navigating to a parent.
	            finish();
	            rval = true;
	            break;

	        default:
	        	rval = super.onOptionsItemSelected(item);
	    }

        return rval;
    }

	@Override
	public void onPause() {
		super.onPause();

		// The position is read before the controller pauses, so the value saved in
		// onSaveInstanceState is the one from the last pause.
		playbackPosition = playbackController.getPlayerProgress();

		playbackController.onPause();
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate's setContentView, so the controller can find its views before media
        // is set up from the same extras.
        playbackController.initViews();

        Bundle extras = getIntent().getExtras();

       	playbackController.setupMedia(extras);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    	super.onRestoreInstanceState(savedInstanceState);

    	if (savedInstanceState != null) {
    		// Falls back to 0 when the key is absent.
    		playbackPosition = savedInstanceState.getInt(ARG_PLAYBACK_POSITION, 0);
    	}
	}
    
	@Override
	public void onResume() {
		super.onResume();

		if (justCreated == false) {
			// If the controller still reports progress, e.g. 42000, it wins over the stored value;
			// after a restore where it reports 0, the value from the bundle is used instead.
			if (playbackController.getPlayerProgress() > 0) {
				playbackPosition = playbackController.getPlayerProgress();
			}
			playbackController.setPlayerProgress(playbackPosition);

			playbackController.onResume();
		}

		// Cleared on every resume so that later resumes restore playback.
		justCreated = false;
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putInt(ARG_PLAYBACK_POSITION, playbackPosition);

        super.onSaveInstanceState(outState);
    }

	@Override
    protected void onStop() {
		// Suspends playback on stop; onDestroy suspends again before destroying the controller.
		playbackController.suspend();

		super.onStop();
	}
}
