/*
 * On-screen overlay that hosts a channel selector child fragment and closes after the 5000 ms
 * timeout it reports. The layout is chosen by the uses_channel_category_filters boolean resource.
 * setVisible shows or hides the selector's own view together with the overlay.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelSelector;

@TargetApi(21)
public class ChannelSwitcherFragment extends AbstractOSDFragment {

    public ChannelSelector getChannelSelector() {
        return channelSelector;
    }

    @Override
    protected Animation getEntranceAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
    }

    @Override
    protected Animation getExitAnimation() {
        return AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
    }

    @Override
    protected long getTimeout() {
        return 5000L;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Both layouts must declare a child with the id channel_selector, because the lookup below
        // depends on it.
        if (getResources().getBoolean(R.bool.uses_channel_category_filters)) {
            view = inflater.inflate(R.layout.fragment_channel_category_switcher, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_channel_switcher, container, false);
        }

        // Resolved only here, so getChannelSelector returns null until onCreateView has run. If
        // the found fragment does not implement ChannelSelector, the cast throws.
        channelSelector = (ChannelSelector) getChildFragmentManager().findFragmentById(R.id.channel_selector);

        return view;
    }

    @Override
    protected void setVisible(boolean visible) {
        super.setVisible(visible);
        // The instanceof check skips a null selector and selectors that are not Fragments. GONE
        // also frees the layout space of the hidden selector.
        if (channelSelector instanceof Fragment) {
            final View channelSelectorView = ((Fragment) channelSelector).getView();
            if (channelSelectorView != null) {
                channelSelectorView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private static final String logTag = ChannelSwitcherFragment.class.getSimpleName();

    private ChannelSelector channelSelector;

}
