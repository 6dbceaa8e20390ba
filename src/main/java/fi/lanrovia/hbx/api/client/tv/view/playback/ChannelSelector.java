package fi.lanrovia.hbx.api.client.tv.view.playback;

import android.support.annotation.NonNull;

import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

/**
 * Source of channel selections inside the channel switcher. ChannelPlaybackFragment adds itself as
 * a listener in onActivityCreated and removes itself in onDestroyView.
 */
public interface ChannelSelector {
    /**
     * Listener of channel selections.
     */
    public interface Listener {
        /**
         * Called whenever a channel has been selected.
         *
         * @param channel Selected channel.
         */
        public void onChannelSelected(ChannelMedia channel);
    }

    /**
     * Adds a channel selection listener.
     *
     * @param listener Listener to add.
     *
     * @return True, if successful; false otherwise.
     */
    boolean addChannelSelectionListener(@NonNull Listener listener);

    /**
     * Removes a channel selection listener.
     *
     * @param listener Listener to remove.
     *
     * @return True, if successful; false otherwise.
     */
    boolean removeChannelSelectionListener(@NonNull Listener listener);

    /**
     * Set the given channel as focused.
     *
     * @param channel Channel to focus.
     */
    void setFocusedChannel(ChannelMedia channel);
}
