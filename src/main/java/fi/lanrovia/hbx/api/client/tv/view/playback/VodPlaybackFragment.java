/*
 * Handles VOD playback on a TV by routing remote and media keys to three child overlays: a seek
 * handler, an info bar and a playback options row. onKey turns keys into seeks through the seek
 * handler, play/pause calls inherited from AbstractPlaybackFragment, and changes to the sticky
 * (pinned) state of the overlays. The child fragments are looked up in onCreateView and the
 * options adapter built in onCreate is attached in onActivityCreated, so this code relies on that
 * lifecycle order. The seek handler reports deltas back through onSeek, which seeks relative to
 * current progress. The options row holds one restart card, whose click seeks to zero and releases
 * the overlays.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.SparseArrayObjectAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.PlaybackOptionsFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.SeekHandlerFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.VodInfoBarFragment;

/**
 * A fragment for VOD playback.
 */
@TargetApi(21)
public class VodPlaybackFragment extends AbstractPlaybackFragment
    implements SeekHandlerFragment.Listener
{
    /**
     * Child overlays resolved from the inflated layout in onCreateView; onKey, onResume and
     * clearSticky dereference them without checks, so they need the view to have been created
     * first.
     */
    private VodInfoBarFragment      infoBar;
    private SeekHandlerFragment     seekHandler;
    private PlaybackOptionsFragment playbackOptions;
    /**
     * Root view of the options overlay, cached so focus can be moved into it when the overlays are
     * pinned and cleared when they are released.
     */
    private View                    optionsView;

    /**
     * Option cards keyed by sparse position; onCreate fills only position 0, with the restart
     * card.
     */
    private SparseArrayObjectAdapter rowAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // By this point onCreate has built rowAdapter and onCreateView has resolved
        // playbackOptions, so both are non-null here.
        playbackOptions.setAdapter(rowAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinkPresenter presenter = new LinkPresenter(
                R.dimen.tv_program_card_width,
                R.dimen.tv_program_card_height);

        // Restart clicks are handled by the inner listener; any other link type falls through to
        // LinkClickListener's own handling.
        presenter.setLinkClickListener(new PlaybackRestartListener(this));

        rowAdapter = new SparseArrayObjectAdapter(presenter);

        // The PLAYBACK_RESTART type set on this card is what PlaybackRestartListener switches on.
        rowAdapter.set(0, TVLink.builder()
                .title(getString(R.string.general_restart))
                .subtitle(getString(R.string.general_restart_sub))
                .image(R.drawable.tv_catchup)
                .type(TVLink.Type.PLAYBACK_RESTART)
                .build());
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_playback_vod, container, false);

        // The casts assume the layout declares these ids with these fragment classes; any other
        // class throws ClassCastException here.
        infoBar        = (VodInfoBarFragment)      getChildFragmentManager().findFragmentById(R.id.vod_info_bar);
        seekHandler    = (SeekHandlerFragment)     getChildFragmentManager().findFragmentById(R.id.seek_handler);
        playbackOptions = (PlaybackOptionsFragment) getChildFragmentManager().findFragmentById(R.id.playback_options);

        optionsView = playbackOptions.getView();

        // Registers this fragment for onSeek callbacks from the seek handler.
        seekHandler.addListener(this);

        return root;
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event)
    {
        // Returning true marks the key as consumed; a case that leaves result false lets the key
        // pass on.
        boolean result = false;

        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back first releases pinned options; only if nothing was pinned does it hide a
                // visible or pinned info bar. Example: with options pinned, the first Back unpins
                // and hides both overlays and is consumed, and a second Back finds the info bar
                // hidden and unpinned and is not consumed.
                if(clearSticky() == false)
                {
                    if(infoBar.isVisible() || infoBar.isSticky())
                    {
                        infoBar.sticky(false);
                        result = true;
                    }
                }
                else
                {
                    result = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                // While the options overlay is visible, the D-pad keys are left unconsumed so they
                // can move focus inside it; otherwise up and down use the primary seek step and
                // left and right the secondary one.
                if(playbackOptions.isVisible() == false)
                {
                    seekHandler.seekForwardPrimary();
                    result = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(playbackOptions.isVisible() == false)
                {
                    seekHandler.seekBackwardPrimary();
                    result = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if(playbackOptions.isVisible() == false)
                {
                    seekHandler.seekBackwardSecondary();
                    result = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if(playbackOptions.isVisible() == false)
                {
                    seekHandler.seekForwardSecondary();
                    result = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_INFO:
                // Center or Info pins both overlays and moves focus into the options; once the
                // options are pinned the key is left unconsumed.
                if(playbackOptions.isSticky() == false)
                {
                    playbackOptions.sticky(true);
                    infoBar.sticky(true);
                    optionsView.requestFocus();

                    result = true;
                }

                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if(playbackOptions.isVisible() == false)
                {
                    // A true result from togglePlay unpins the info bar, as after play(); a false
                    // one pins it, as after pause(). While options are visible, the bar's sticky
                    // state is left as it is.
                    infoBar.sticky(!togglePlay());
                }
                else
                {
                    togglePlay();
                }

                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Unlike the D-pad keys, the media seek keys work even while the options overlay
                // is visible.
                seekHandler.seekBackwardSecondary();
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekHandler.seekForwardSecondary();
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Consumed only when play() returns true; the info bar is unpinned unless the
                // options overlay is showing.
                if(play())
                {
                    if(playbackOptions.isVisible() == false)
                    {
                        infoBar.sticky(false);
                    }

                    result = true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if(pause())
                {
                    if(playbackOptions.isVisible() == false)
                    {
                        infoBar.sticky(true);
                    }

                    result = true;
                }
                break;

            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                seekHandler.seekForwardPrimary();
                result = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                seekHandler.seekBackwardPrimary();
                result = true;
                break;

            default:
                break;
        }

        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Shows the info bar on return to the foreground and starts its auto-hide countdown.
        infoBar.tickle();
    }

    @Override
    public void onSeek(int delta)
    {
        // Example: with getProgress() at 60000 and a delta of -10000, seek(50000) is called.
        seek(getProgress() + delta);
    }

    /**
     * Unpins and hides both the options and the info bar and drops focus from the options view.
     * Returns true only if the options were pinned, which onKey uses to decide whether Back was
     * consumed.
     */
    private boolean clearSticky()
    {
        boolean result = false;

        if(playbackOptions.isSticky())
        {
            playbackOptions.sticky(false);
            infoBar.sticky(false);

            optionsView.clearFocus();

            result = true;
        }

        return result;
    }

    /**
     * An inner, non-static class so onClick can call the enclosing fragment's seek and
     * clearSticky.
     */
    final class PlaybackRestartListener extends LinkClickListener
    {
        public PlaybackRestartListener(Fragment fragment)
        {
            super(fragment);
        }

        @Override
        public final void onClick(@NonNull TVLink link, @NonNull Presenter.ViewHolder holder)
        {
            switch(link.getType())
            {
                case PLAYBACK_RESTART:
                    // Jumps back to the start, then releases the overlays so the video is
                    // unobscured.
                    seek(0);
                    clearSticky();
                    break;

                default:
                    super.onClick(link, holder);
                    break;
            }
        }
    }
}
