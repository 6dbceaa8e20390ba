package fi.lanrovia.hbx.api.client.tv.view.playback;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

/**
 * Hosts one playback fragment, chosen from the "video_mode" extra. Keys go to that fragment first.
 */
@TargetApi(21)
public class PlaybackActivity extends TVDataAccessActivity {
    private static final String TAG = PlaybackActivity.class.getSimpleName();
    private AbstractPlaybackFragment playbackFragment;

    @Override
    protected void initData() {
        // Do nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view:
        setContentView((ViewGroup)getLayoutInflater().inflate(R.layout.activity_playback, null, false));

        // Get the intent extras:
        Bundle arguments = getIntent().getExtras();

        // Make sure the extras exist:
        if (arguments == null) {
            // The empty bundle is stored back in the intent, so fragments reading the intent's
            // extras later get a bundle.
            arguments = new Bundle();
            getIntent().putExtras(arguments);
        }

        // Create the fragment according to the given video mode:
        LanroviaPlaybackController.VideoMode videoMode = (LanroviaPlaybackController.VideoMode)arguments.get("video_mode");
        // A missing mode defaults to CHANNEL. Any mode not listed below throws
        // IllegalArgumentException.
        if (videoMode == null) videoMode = LanroviaPlaybackController.VideoMode.CHANNEL;

        switch (videoMode) {
            case CHANNEL:
                // Only created here. It is added in onResume and removed in onPause, so it goes
                // through its whole lifecycle on every pause/resume cycle.
                playbackFragment = new ChannelPlaybackFragment();
                break;
            case VOD:
                playbackFragment = new VodPlaybackFragment();
                break;
            default:
                throw new IllegalArgumentException("Unsupported video mode: " + videoMode);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // Let the playback fragment process pressed keys first:
        if (playbackFragment.onKey(keyCode, event)) {
            // Only keys that the fragment consumed are logged.
            Log.v(TAG, "onKeyDown: keyCode=" + keyCode + " event=" + event);
            handled = true;
        }
        else {
            // Otherwise leave the key handled to the super class:
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Remove the playback fragment on pause:
        getFragmentManager().beginTransaction().remove(playbackFragment).commit();
        // Let super handle the rest:
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Add playback fragment on resume:
        getFragmentManager().beginTransaction().add(R.id.osd_container, playbackFragment).commit();
    }
}
