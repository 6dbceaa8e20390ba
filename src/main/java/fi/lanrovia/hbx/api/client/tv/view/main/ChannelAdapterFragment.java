/*
 * Shows a row with three fixed navigation links (channels, current EPG, programs), followed by the
 * channels from the shared ChannelMediaHolder that pass the playable-on-device predicate. The row
 * is rebuilt when the holder reports a channel-set change, and only redrawn when programs change.
 * While the fragment is resumed, RefreshHandler also redraws it on a 10-second cycle. Holder
 * listeners are registered in onCreate and removed in onDestroy; the periodic refresh starts in
 * onResume and stops in onPause.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.ObjectAdapter;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelPlayableOnDevicePredicate;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChannelAdapterFragment extends AbstractAdapterFragment implements ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener {

    private RefreshHandler refreshHandler;

    // Redraws the rows every 10 seconds while the fragment is resumed.
    static final class RefreshHandler extends Handler {

        /**
         * A weak reference, so a pending delayed message does not keep the fragment strongly
         * reachable through the handler.
         */
        private WeakReference fragmentRef;

        public RefreshHandler(WeakReference fragmentRef) {
            this.fragmentRef = fragmentRef;
        }

        @Override
        public final void handleMessage(Message message) {
            ChannelAdapterFragment fragment;
            switch (message.what) {
                case 0:
                    fragment = (ChannelAdapterFragment) fragmentRef.get();

                    // This locks the same monitor as the synchronized setRefreshing, so the
                    // check-and-repost cannot interleave with its hasMessages or removeMessages
                    // calls.
                    synchronized (fragment) {
                        // Only a resumed fragment reposts, so the first message handled after
                        // onPause ends the cycle.
                        if (fragment.isResumed()) {
                            fragment.refreshRows();
                            fragment.refreshHandler.sendEmptyMessageDelayed(0, 10000L);
                        }

                        return;
                    }

                default:
            }
        }
    }

    private ArrayObjectAdapter rowAdapter;


    private void refreshRows() {
        // Notifying the whole range rebinds every item without changing the contents; for example,
        // with 8 items it covers positions 0 to 7.
        rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
    }

    private synchronized void setRefreshing(boolean refreshing) {

        if (refreshing) {
            // The hasMessages check keeps at most one pending refresh, so a repeated onResume
            // cannot start a second chain.
            if (!refreshHandler.hasMessages(0)) {
                refreshHandler.sendEmptyMessageDelayed(0, 10000L);
            }
        } else {
            refreshHandler.removeMessages(0);
        }
    }

    private void populateRows() {

        // The guard makes this a no-op until onCreate has built the adapter.
        if (rowAdapter != null) {
            List<ChannelMedia> channelMediaList =
                    ChannelMediaHolder.getInstance().getChannelMediaList(new ChannelPlayableOnDevicePredicate());

            // The row is cleared before the null check, so a null channel list leaves it
            // completely empty, without the fixed links.
            rowAdapter.clear();

            if (channelMediaList != null) {

                rowAdapter.addAll(0, ImmutableList.<Object>builder().add(
                        TVLink.builder()
                                .type(getResources().getBoolean(R.bool.uses_channel_category_filters) ?
                                        TVLink.Type.CHANNEL_CATEGORIES : TVLink.Type.CHANNEL_GRID)
                                .title(getString(R.string.menu_channels))
                                .subtitle(getString(R.string.menu_sub_channels))
                                .image(R.drawable.tv_channels)
                                .build()
                ).add(
                        TVLink.builder()
                                .type(TVLink.Type.EPG_CURRENT_NEXT)
                                .title(getString(R.string.menu_now))
                                .subtitle(getString(R.string.menu_sub_now))
                                .image(R.drawable.tv_epg)
                                .build()
                ).add(
                        TVLink.builder()
                                .type(TVLink.Type.EPG_PROGRAMS)
                                .title(getString(R.string.menu_program))
                                .subtitle(getString(R.string.menu_sub_program))
                                .image(R.drawable.tv_epg)
                                .filterContext(FilterContext.builder()
                                        .type(FilterContext.Profile.PROGRAM)
                                        .channelType(FilterContext.ChannelType.ANY)
                                        .build())
                                .build()
                ).addAll(channelMediaList)

                .build());
            }
        }
    }

    @Override
    public ObjectAdapter getAdapter() {
        return rowAdapter;
    }

    @Override
    public ClickListenerSelector getClickListenerSelector() {
        return ClickListenerSelector.builder()
                .addListener(ChannelMedia.class,
                        new ChannelMediaClickListener(this))
                .addListener(TVLink.class,
                        new LinkClickListener(this))
                .build();
    }

    @Override
    public void onChannelsUpdated() {
        // Channels may have been added or removed, so the whole row is rebuilt rather than just
        // redrawn.
        populateRows();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getResources();

        refreshHandler = new RefreshHandler(new WeakReference(this));

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        presenterSelector.addClassPresenter(TVLink.class,
                new LinkPresenter(
                        R.dimen.tv_channel_card_width, R.dimen.tv_channel_card_height
                ));

        presenterSelector.addClassPresenter(ChannelMedia.class, new ChannelPresenter());

        rowAdapter = new ArrayObjectAdapter(presenterSelector);

        // The row is filled before the listeners are registered, so it has content at once, with
        // the holder's current data.
        populateRows();
        ChannelMediaHolder.getInstance()
                .registerProgramSetChangedListener(this);
        ChannelMediaHolder.getInstance()
                .registerChannelSetChangedListener(this);

        // onLoad is called immediately because the content comes synchronously from the holder,
        // with no loader.
        onLoad();
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the singleton holder from calling into this fragment after it is
        // destroyed.
        ChannelMediaHolder.getInstance()
                .unregisterProgramSetChangedListener(this);
        ChannelMediaHolder.getInstance()
                .unregisterChannelSetChangedListener(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Removing the pending message here is what stops the 10-second cycle while paused.
        setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onProgramsDeleted() {
        // Program changes leave the channel set unchanged, so redrawing the existing items is
        // enough.
        refreshRows();
    }

    @Override
    public void onProgramsUpdated() {
        refreshRows();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cycle starts after super.onResume, so isResumed is already true when the first
        // message arrives.
        setRefreshing(true);
    }
}
