package fi.lanrovia.hbx.api.client.tv.view.playback;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

/**
 * Base for playback screens. It owns one LanroviaPlaybackController from onCreate until onDestroy and
 * forwards lifecycle events to it. When playback completes, the host activity is finished.
 */
public abstract class AbstractPlaybackFragment extends Fragment implements LanroviaPlaybackController.CompletionHandler {
    /**
     * Last known player position. It is refreshed in onPause, applied at media setup and on later resumes and saved
     * under "playback_position".
     */
    private int playbackPosition;
    /**
     * True until the first onResume has run. That first resume neither seeks nor resumes the
     * controller, because the media is set up in onActivityCreated.
     */
    private boolean firstLaunch;

    private LanroviaPlaybackController playbackController;

    /**
     * @return The length of the playback.
     */
    public int getDuration() {
        // These delegates need the controller, so they work only between onCreate and onDestroy.
        // After onDestroy the field is null.
        return playbackController.getPlayerDuration();
    }

    /**
     * @return The current playback progress.
     */
    public int getProgress() {
        return playbackController.getPlayerProgress();
    }

    /**
     * @return True, if playback is currently going on; false otherwise.
     */
    public boolean isPlaying() {
        return playbackController.isPlaying();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Init the views from the root view:
        playbackController.initViews();

        // Get the intent extras for media opening instructions:
        Bundle extras = getActivity().getIntent().getExtras();

        // Initialize the playback controller:
        playbackController.setupMedia(extras);

        // Apply a position restored from saved state:
        if (playbackPosition > 0) {
            playbackController.setPlayerProgress(playbackPosition);
        }
    }

    @Override
    public void onCompletion() {
        getActivity().finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tell the controller the orientation has changed:
        playbackController.setOrientation(newConfig.orientation);

        // Tell the controller to scale the video view to fit this fragment:
        playbackController.scaleVideoView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a fresh start there is no saved state, so the position stays 0.
        if (savedInstanceState != null) {
            playbackPosition = savedInstanceState.getInt("playback_position", 0);
        }

        firstLaunch = true;

        // Get the intent extras for media opening instructions:
        Bundle extras = getActivity().getIntent().getExtras();

        // Create the playback controller:
        playbackController = new LanroviaPlaybackController(getActivity(), extras != null? extras: new Bundle(), null);

        // Set this fragment as the completion handler of the controller:
        playbackController.setCompletionHandler(this);

        // Listen the program set changing:
        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(playbackController);
    }

    @Override
    public void onDestroy() {
        // Stop listening the program set changing:
        ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(playbackController);

        // Suspend the playback in the controller:
        playbackController.suspend();
        // The controller is suspended before it is destroyed. The field is then cleared, so any
        // later delegate call fails at once instead of using a destroyed controller.
        playbackController.destroy();
        playbackController = null;

        // The superclass is called only after the controller and its listener registration are
        // released.
        super.onDestroy();
    }

    /**
     * Handles a short key press event from the most important keys of the playback.
     *
     * @param keyCode The device-dependent key code.
     * @param event The key event.
     *
     * @return True, if the event has been handled; otherwise false.
     */
    public boolean onKey(int keyCode, KeyEvent event) {
        // The base class consumes only MEDIA_STOP. Returning false lets the activity fall back to
        // its default key handling.
        boolean handled = false;

        switch (keyCode) {
            // <stop> leaves the playback activity:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                getActivity().finish();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Get the current player position in order to possibly resume it later:
        playbackPosition = playbackController.getPlayerProgress();

        // Suspend the playback in the controller:
        playbackController.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check whether it is not the first playback launch:
        if (!firstLaunch) {
            // Get the video's current position:
            if (playbackController.getPlayerProgress() > 0) {
                // Prefer the controller's live position when it reports one above zero. Otherwise
                // use the value kept from onPause or restored from saved state.
                playbackPosition = playbackController.getPlayerProgress();
            }

            // Set the playback position:
            playbackController.setPlayerProgress(playbackPosition);

            // Start the playback:
            playbackController.onResume();
        }

        // Cleared after the check, so only the very first resume is skipped.
        firstLaunch = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store the current playback position:
        outState.putInt("playback_position", playbackPosition);
        // The position is written before the superclass saves its own state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Suspend the playback in the controller:
        playbackController.suspend();
        // Continue with the stopping procedure:
        super.onStop();
    }

    /**
     * Pauses the playback.
     *
     * @return True, if playback was on; false otherwise.
     */
    public boolean pause() {
        return playbackController.pause();
    }

    /**
     * Starts the playback if not yet played.
     *
     * @return True, if playback was started; false otherwise.
     */
    public boolean play() {
        return playbackController.play();
    }

    /**
     * Plays the given channel.
     *
     * @param channel Channel to play.
     */
    public void playChannel(ChannelMedia channel) {
        // Open the channel:
        playbackController.openMedia(channel);
    }

    /**
     * Seeks the playback to the given position.
     *
     * @param position Position to seek to.
     *
     * @return True, if positioning was a success; false otherwise.
     */
    public boolean seek(int position) {
        // Seek the player to position
        return playbackController.seek(position);
    }

    public void setChannelAccessDelegate(LanroviaPlaybackController.ChannelAccessDelegate channelAccessDelegate) {
        playbackController.setChannelAccessDelegate(channelAccessDelegate);
    }

    public boolean togglePlay() {
        return playbackController.togglePlay();
    }
}
