package fi.lanrovia.hbx.api.client.tv.view.playback;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.SparseArrayObjectAdapter;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelInfoBarFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelNumberInputFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.ChannelSwitcherFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.osd.PlaybackOptionsFragment;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelPlayableOnDevicePredicate;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Live channel playback. Channels can be changed with up/down zapping, digit input, the channel
 * switcher overlay or the playback options links. Opening a channel is gated by its access status
 * through ChannelAccessDelegate.
 */
@TargetApi(21)
public class ChannelPlaybackFragment extends AbstractPlaybackFragment implements ChannelSelector.Listener, ChannelNumberInputFragment.Listener, ChannelMediaHolder.ChannelSetChangedListener, LanroviaPlaybackController.ChannelAccessDelegate {
    // Used in waiting the delay between channels:
    private static final int EVT_CHANNEL_CHANGE = 1;

    // Channels playable on device predicate:
    private static final Predicate channelPredicate = new ChannelPlayableOnDevicePredicate();

    // Views:
    private View channelShutter;
    private TextView channelMessage;
    private ChannelInfoBarFragment channelInfoBar;
    private ChannelSwitcherFragment channelSwitcher;
    private PlaybackOptionsFragment playbackOptions;
    private ChannelNumberInputFragment channelNumberInput;
    private View switcherView;
    private View optionsView;
    private ChannelSelector channelSelector;

    private SparseArrayObjectAdapter rowsAdapter;

    // Current channel:
    private ChannelMedia currentChannel;

    // Message handler:
    private Handler handler;

    /**
     * Switches the channel to the given one after the given delay.
     *
     * @param channel Channel to switch to.
     * @param delay Time to wait before actual switching.
     */
    private void switchChannel(ChannelMedia channel, long delay) {
        // A negative delay throws IllegalArgumentException. currentChannel and the info bar change
        // at once. The actual open happens later in PlaybackHandler, which reads currentChannel at
        // delivery time. A new call within the delay therefore replaces the pending change, and
        // only the last channel is opened.
        Preconditions.checkArgument(delay >= 0);

        // Update only in case of real channel change:
        if (!Objects.equal(currentChannel, channel)) {
            // Set the new current channel:
            currentChannel = channel;
            // ...and the info bar too:
            channelInfoBar.setChannel(channel);

            // Remove possibly pending channel change:
            if (handler.hasMessages(EVT_CHANNEL_CHANGE)) {
                handler.removeMessages(EVT_CHANNEL_CHANGE);
            }
            // Send the delayed event:
            handler.sendEmptyMessageDelayed(EVT_CHANNEL_CHANGE, delay);
        }

        // The info bar is tickled even when the channel did not change, e.g. when zapping a
        // one-channel list.
        channelInfoBar.tickle();
    }

    private void setMessage(String text) {
        // A null text hides the message view entirely.
        channelMessage.setVisibility(text != null? View.VISIBLE: View.GONE);
        channelMessage.setText(text);
    }

    private void setShutterVisible(boolean visible) {
        channelShutter.setVisibility(visible? View.VISIBLE: View.GONE);
    }

    /**
     * Tries to dismiss the playback options just by clearing focus away from them and their
     * sticky state, if any.
     *
     * @return True, if the sticky state was unset; false otherwise.
     */
    private boolean dismissStickyOverlays() {
        // Only acts when the options are sticky. The info bar loses its sticky state together with
        // them.
        boolean handled = false;

        if (playbackOptions.isSticky()) {
            playbackOptions.sticky(false);
            channelInfoBar.sticky(false);
            optionsView.clearFocus();

            handled = true;
        }

        return handled;
    }

    public ChannelMedia getCurrentChannel() {
        return currentChannel;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listen the channel selections through the channel switcher's channel selector:
        channelSelector.addChannelSelectionListener(this);

        // Display current channel's info:
        if (currentChannel != null) channelInfoBar.setChannel(currentChannel);

        // Listen for in channel number inputs:
        channelNumberInput.addListener(this);

        // Built here rather than in onCreate because it needs playbackOptions, which is looked up
        // in onCreateView.
        LinkPresenter linkPresenter = new LinkPresenter(R.dimen.tv_program_card_width,
                R.dimen.tv_program_card_height);
        linkPresenter.setLinkClickListener(new LinkClickHandler(this));
        // Keys 0 and 1 fix the link order: channel browser first, program guide second. The
        // browser's link type depends on the uses_channel_category_filters resource.
        rowsAdapter = new SparseArrayObjectAdapter(linkPresenter);

        // Create the channel browser link:
        rowsAdapter.set(0, TVLink.builder()
            .type(getResources().getBoolean(R.bool.uses_channel_category_filters)
                ? TVLink.Type.CHANNEL_CATEGORIES
                : TVLink.Type.CHANNEL_GRID
            )
            .title(getString(R.string.menu_channels))
            .subtitle(getString(R.string.menu_sub_channels))
            .image(R.drawable.tv_channels)
            .build()
        );

        // Create the program browser link:
        rowsAdapter.set(1, TVLink.builder()
            .type(TVLink.Type.EPG_CURRENT_NEXT)
            .title(getString(R.string.menu_program))
            .subtitle(getString(R.string.menu_sub_program))
            .image(R.drawable.tv_epg)
            .build()
        );

        // Set the links data:
        playbackOptions.setAdapter(rowsAdapter);
    }

    @Override
    public void onChannelSelected(ChannelMedia channel) {
        // A channel picked in the switcher opens without delay and drops the switcher's sticky
        // state.
        switchChannel(channel, 0);
        channelSwitcher.sticky(false);
    }

    @Override
    public void onChannelSelected(String channelNumber) {
        // A null number is ignored. The first channel with a matching number wins. If nothing
        // matches, the current channel is kept. This searches getChannelMediaList, not the
        // filtered list used for zapping.
        if (channelNumber != null) {
            List<ChannelMedia> channels = ChannelMediaHolder.getInstance().getChannelMediaList(channelPredicate);
            // Look for the channel in channel media list:
            for (ChannelMedia channel: channels) {
                if (channelNumber.equals(channel.getChannelNumber())) {
                    onChannelSelected(channel);
                    break;
                }
            }
        }
    }

    @Override
    public void onChannelsUpdated() {
        // The channel is changed only when the current one has left the set. It moves to the first
        // channel, or to null when the set is empty.
        List<ChannelMedia> channels = ChannelMediaHolder.getInstance().getFilteredChannelMediaList(channelPredicate);

        if (!channels.contains(currentChannel)) {
            // Change channel:
            if (channels.isEmpty()) {
                switchChannel(null, 0);
            }
            else {
                switchChannel(channels.get(0), 0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Optional<Bundle> arguments = Optional.fromNullable(getActivity().getIntent().getExtras());
        ChannelMediaHolder channelMediaHolder = ChannelMediaHolder.getInstance();
        // With extras, the channel comes from "stream_id" and is null if that id is unknown.
        // Without extras, the first playable channel is used, or null if none exists.
        currentChannel = (arguments.isPresent()
            ? Optional.fromNullable(channelMediaHolder.getChannelById(arguments.get().getString("stream_id")))
            : channelMediaHolder.getChannelMediaList(channelPredicate).isEmpty()
                ? Optional.<ChannelMedia>absent()
                : Optional.fromNullable(channelMediaHolder.getChannelMediaList(channelPredicate).get(0))
        ).orNull();

        // The handler holds the fragment only weakly, so queued channel changes do not keep it
        // alive.
        handler = new PlaybackHandler(this);
        // Set this as playback access controller:
        setChannelAccessDelegate(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each lookup below throws NullPointerException at once if the layout lacks that view or
        // child fragment.
        View root = inflater.inflate(R.layout.fragment_playback_channel, container, false);
        // Get the channel shutter:
        channelShutter = Preconditions.checkNotNull(root.findViewById(R.id.channel_shutter));

        // Get the channel message view:
        channelMessage = (TextView) Preconditions.checkNotNull(root.findViewById(R.id.channel_message));

        // Get the OSD fragments:
        channelInfoBar = (ChannelInfoBarFragment)Preconditions.checkNotNull(getChildFragmentManager().findFragmentById(R.id.channel_info_bar));
        // Keep an handle over the switcher fragment:
        channelSwitcher = (ChannelSwitcherFragment)Preconditions.checkNotNull(getChildFragmentManager().findFragmentById(R.id.channel_switcher));
        playbackOptions = (PlaybackOptionsFragment)Preconditions.checkNotNull(getChildFragmentManager().findFragmentById(R.id.playback_options));
        channelNumberInput = (ChannelNumberInputFragment)Preconditions.checkNotNull(getChildFragmentManager().findFragmentById(R.id.channel_number_input));

        // These views are the focus targets used when the switcher or options become sticky or are
        // dismissed.
        switcherView = Preconditions.checkNotNull(channelSwitcher.getView());
        optionsView = Preconditions.checkNotNull(playbackOptions.getView());

        channelSelector = Preconditions.checkNotNull(channelSwitcher.getChannelSelector());

        return root;
    }

    @Override
    public void onDestroyView() {
        // Stop listening the channel selections through the channel switcher's channel selector:
        channelSelector.removeChannelSelectionListener(this);

        // No longer listen for in channel number inputs:
        channelNumberInput.removeListener(this);

        super.onDestroyView();
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            // Move down, display previous channel:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_UNKNOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Zapping only happens while neither overlay is visible. Otherwise the key is not
                // consumed, so it can move focus inside the overlay.
                if (!channelSwitcher.isVisible() && !playbackOptions.isVisible()) {
                    List<ChannelMedia> channels = ChannelMediaHolder.getInstance().getFilteredChannelMediaList(channelPredicate);
                    if (channels.isEmpty()) {
                        switchChannel(null, 0);
                    }
                    else if (currentChannel != null && channels.contains(currentChannel)) {
                        // Java's remainder keeps the sign. With 5 channels and the current one at
                        // index 0, (0 - 1) % 5 = -1, which the next line wraps to 4.
                        int index = (channels.indexOf(currentChannel) - 1) % channels.size();
                        // Wrap a negative index around to the end of the list:
                        ChannelMedia channel = channels.get(index < 0? index + channels.size(): index);

                        // Switch to the previous channel quickly:
                        if (!Objects.equal(currentChannel, channel)) {
                            // The 500 ms delay lets rapid presses coalesce into one channel open.
                            switchChannel(channel, 500);
                        }
                    }
                    else {
                        // If the current channel is not in the list, zapping starts from the first
                        // channel.
                        switchChannel(channels.get(0), 500);
                    }
                    handled = true;
                }
                break;
            // Move up, display next channel:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                if (!channelSwitcher.isVisible() && !playbackOptions.isVisible()) {
                    List<ChannelMedia> channels = ChannelMediaHolder.getInstance().getFilteredChannelMediaList(channelPredicate);
                    if (channels.isEmpty()) {
                        switchChannel(null, 0);
                    }
                    else if (currentChannel != null && channels.contains(currentChannel)) {
                        // With 5 channels and the current one at index 4, (4 + 1) % 5 = 0, so
                        // zapping up from the last channel returns to the first.
                        int index = (channels.indexOf(currentChannel) + 1) % channels.size();
                        ChannelMedia channel = channels.get(index);

                        // Switch to the next channel quickly:
                        if (!Objects.equal(currentChannel, channel)) {
                            switchChannel(channels.get(index), 500);
                        }
                    }
                    else {
                        switchChannel(channels.get(0), 500);
                    }
                    handled = true;
                }
                break;
            // <center> and <enter> try to open the playback options in a sticky way:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Consumed only when the options are not sticky yet. When they already are, the
                // key goes to the activity's default handling.
                handled = !playbackOptions.isSticky();
                if (handled) {
                    // Set focus on options:
                    playbackOptions.sticky(true);
                    channelInfoBar.sticky(true);
                    optionsView.requestFocus();
                }
                break;
            // Number inputs, set numeric input of channel numbers:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                handled = true;
                // getNumber() gives the digit character, which is passed on as a one-character
                // string.
                channelNumberInput.onNumberInput(String.valueOf(event.getNumber()));
                break;
            // <back> tries to dismiss overlays in the following order: sticky switcher, sticky options,
            // visible or sticky info bar:
            case KeyEvent.KEYCODE_BACK:
                // Try to dismiss the switcher, just by clearing focus if sticky:
                handled = channelSwitcher.isSticky();
                if (handled) {
                    channelSwitcher.sticky(false);
                    switcherView.clearFocus();
                }
                // In case of unsuccessful operation, try to dismiss the sticky options:
                if (!handled) {
                    handled = dismissStickyOverlays();
                }
                // In case of unsuccessful operation, try to dismiss the info bar:
                if (!handled) {
                    // The last fallback: back is consumed only if the info bar is showing or
                    // sticky.
                    handled = channelInfoBar.isVisible() || channelInfoBar.isSticky();
                    if (handled) {
                        channelInfoBar.sticky(false);
                    }
                }
                break;
            // <play/pause> and <info> open the info bar:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_INFO:
                // The info bar toggles only while neither the switcher nor the options are
                // visible.
                handled = !channelSwitcher.isVisible() && !playbackOptions.isVisible();
                if (handled) {
                    // Toggle info bar visibility:
                    channelInfoBar.toggleSticky();
                }
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        // The pending change is dropped before pausing, so no channel opens while paused.
        // Unregistering here pairs with the registration in onResume.
        synchronized(handler) {
            // Remove possibly pending channel change:
            handler.removeMessages(EVT_CHANNEL_CHANGE);

            // No longer listen the channel set's changing:
            ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);

            super.onPause();
        }
    }

    @Override
    public void onResume() {
        // Registration happens after super.onResume, mirroring the unregistration in onPause.
        super.onResume();
        // Keep the channel info bar alive:
        channelInfoBar.tickle();

        // Listen the channel set's changing:
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Run the program EPG data fetching service:
        EPGService.runFetchProgramsTodayData(getActivity());
    }

    @Override
    public boolean shouldOpenChannel(ChannelMedia channel) {
    // ChannelMedia.getPlaybackAccessStatus() should be checked:
    // if access granted, then return true
    // if access denied (not playable on device, not purchased) then
    // return false; and display some warning
            boolean access = false;
    // Any status other than the two denials below grants access and clears the shutter and
    // message. A denial shows the shutter with a matching message and blocks the open.
    switch (channel.getPlaybackAccessStatus()) {
    default:
    access = true;
    setShutterVisible(false);
    setMessage(null);
    break;
    case NOT_PLAYABLE_ON_DEVICE:
    access = false;
    setShutterVisible(true);
    setMessage(getString(R.string.error_channel_not_playable_on_device));
    break;
    case NOT_PURCHASED:
    access = false;
    setShutterVisible(true);
    setMessage(getString(R.string.error_channel_not_purchased));
    break;
    }
    return access;
    }

    // Handles clicks on the playback option links:
    final class LinkClickHandler extends LinkClickListener {
        public LinkClickHandler(Fragment fragment) {
            super(fragment);
        }

        @Override
        public final void onClick(@NonNull TVLink link, @NonNull Presenter.ViewHolder viewHolder) {
            // Channel browser types open the switcher in place. The guide link starts EpgActivity.
            // Every other type goes to the base listener.
            switch (link.getType()) {
                case CHANNEL_CATEGORIES: // Fall-through
                case CHANNEL_GRID:
                    // Dismiss all possibly sticky overlays:
                    dismissStickyOverlays();

                    // Open the channel switcher in a sticky way:
                    boolean handled = !channelSwitcher.isSticky();
                    // Acts only if the switcher is not sticky yet. Focus is set on the current
                    // channel before it is shown.
                    if (handled) {
                        if (channelInfoBar.isVisible()) channelInfoBar.sticky(false);

                        channelSwitcher.getChannelSelector().setFocusedChannel(ChannelPlaybackFragment.this.getCurrentChannel());
                        channelSwitcher.sticky(true);
                        switcherView.requestFocus();
                    }
                    break;
                case EPG_CURRENT_NEXT:
                    Intent epgIntent = new Intent(getFragment().getActivity(), EpgActivity.class);

                    // The selected channel is passed only when there is a current channel.
                    if (ChannelPlaybackFragment.this.getCurrentChannel() != null) {
                        epgIntent.putExtra("selected_channel", ChannelPlaybackFragment.this.getCurrentChannel().getChannelID());
                    }

                    Bundle translation = ActivityOptionsCompat.makeSceneTransitionAnimation(this.getFragment().getActivity()).toBundle();

                    // The EPG is always opened in CURRENT_NEXT mode.
                    epgIntent.putExtra("mode", EpgActivity.Mode.CURRENT_NEXT);
                    getFragment().startActivity(epgIntent, translation);
                    break;
                default:
                    super.onClick(link, viewHolder);
            }
        }
    }

    // Opens the current channel once a delayed channel change is due:
    final static class PlaybackHandler extends Handler {
        private WeakReference fragmentRef;

        public PlaybackHandler(ChannelPlaybackFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            ChannelPlaybackFragment playbackFragment = (ChannelPlaybackFragment)fragmentRef.get();

            switch (msg.what) {
                // Tries to open the channel
                case EVT_CHANNEL_CHANGE:
                    // Open channel only if the fragment is resumed:
                    if (playbackFragment.isResumed()) {
                        // Opens whatever currentChannel is at delivery time, not the channel that
                        // was current when the message was sent.
                        playbackFragment.playChannel(playbackFragment.getCurrentChannel());
                    }
                    break;
            }
        }
    }
}
