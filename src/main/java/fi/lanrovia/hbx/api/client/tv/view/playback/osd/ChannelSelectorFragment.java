/*
 * Shows a leanback vertical grid of the channels that pass ChannelPlayableOnDevicePredicate and
 * passes each clicked channel to the registered ChannelSelector listeners. onChannelsUpdated and
 * onProgramsDeleted rebuild the grid from ChannelMediaHolder, while onProgramsUpdated and a
 * repeating 10000 ms handler message only rebind the items already shown. The refresh message is
 * queued in onResume and removed in onPause, and the handler queues the next one only while the
 * fragment is resumed.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.VerticalGridFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridPresenter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter;
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelSelector;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelPlayableOnDevicePredicate;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ChannelSelectorFragment extends VerticalGridFragment implements ChannelSelector
        , ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener {

    /**
     * Only valid after onCreate, which creates the set as its last step. Returns false if the
     * listener was already registered.
     */
    @Override
    public boolean addChannelSelectionListener(@NonNull Listener listener) {
        return listeners.add(listener);
    }

    @Override
    public void onChannelsUpdated() {
        reloadChannels();
    }

    /**
     * The adapter and grid presenter are attached before reloadChannels fills the adapter. The
     * fragment then registers with ChannelMediaHolder for channel-set changes.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshHandler = new RefreshHandler(this);
        setTitle(getString(R.string.menu_channels));
        adapter = new ArrayObjectAdapter(new ChannelPresenter());
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        gridPresenter.setNumberOfColumns(getResources().getInteger(R.integer.tv_grid_columns));
        setGridPresenter(gridPresenter);
        setAdapter(adapter);
        reloadChannels();
        setOnItemViewClickedListener(new ItemClickListener());
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
        listeners = new HashSet<>(5);
    }

    @Override
    public void onDestroy() {
        // Unregisters so that ChannelMediaHolder no longer calls reloadChannels on this destroyed
        // fragment.
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        setRefreshing(false);
        super.onPause();
    }

    @Override
    public void onProgramsDeleted() {
        reloadChannels();
    }

    /**
     * Keeps the current item list and only asks every item to rebind, so channel entries can show
     * new program data.
     */
    @Override
    public void onProgramsUpdated() {
        adapter.notifyArrayItemRangeChanged(0, adapter.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        setRefreshing(true);
    }

    @Override
    public boolean removeChannelSelectionListener(@NonNull Listener listener) {
        return listeners.remove(listener);
    }

    /**
     * indexOf finds the channel by adapter lookup. A channel that is not in the grid returns -1
     * and leaves the selection unchanged.
     */
    @Override
    public void setFocusedChannel(ChannelMedia channelMedia) {
        int position = adapter.indexOf(channelMedia);
        if (position >= 0) {
            setSelectedPosition(position);
        }
    }

    private static final String logTag = ChannelSelectorFragment.class.getSimpleName();

    /**
     * The synchronized method locks the fragment, the same monitor handleMessage takes. The
     * hasMessages check keeps at most one message with what 0 queued, so calling onResume again
     * does not double the refresh rate.
     */
    private synchronized void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (!refreshHandler.hasMessages(0)) {
                refreshHandler.sendEmptyMessageDelayed(0, 10000L);
            }
        } else {
            refreshHandler.removeMessages(0);
        }
    }

    private ArrayObjectAdapter adapter;

    private RefreshHandler refreshHandler;

    private Set<Listener> listeners;

    /**
     * Replaces the whole grid content with the filtered list held by ChannelMediaHolder at the
     * moment of the call.
     */
    private void reloadChannels() {
        adapter.clear();
        adapter.addAll(0, ChannelMediaHolder.getInstance()
                .getFilteredChannelMediaList(new ChannelPlayableOnDevicePredicate()));
    }

    final class ItemClickListener implements OnItemViewClickedListener {
        @Override
        public final void onItemClicked(Presenter.ViewHolder viewHolder,
                                        Object item, 
                                        RowPresenter.ViewHolder rowViewHolder,
                                        Object row) {
            // Null items and items that are not ChannelMedia are ignored. Each listener gets the
            // same clicked item.
            if (item != null) {
                if (item instanceof ChannelMedia) {
                    for (Listener listener : listeners) {
                        listener.onChannelSelected((ChannelMedia) item);
                    }
                }
            }
        }
    }

    /** Periodically refreshes the channel items while the fragment is resumed. */
    static final class RefreshHandler extends Handler {

        public RefreshHandler(final ChannelSelectorFragment fragment) {
            // The weak reference means queued messages do not by themselves keep the fragment
            // reachable.
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public final void handleMessage(Message msg) {
            final ChannelSelectorFragment channelsFragment = fragmentRef.get();
            // Each message rebinds all items and queues the next one 10000 ms later, but only
            // while the fragment is resumed, so the chain ends after onPause.
            if (msg.what == 0) {
                synchronized (channelsFragment) {
                    if (channelsFragment.isResumed()) {
                        final int size = channelsFragment.adapter.size();
                        channelsFragment.adapter.notifyArrayItemRangeChanged(0, size);
                        channelsFragment.refreshHandler.sendEmptyMessageDelayed(0, 10000L);
                    }
                }
            }
        }

        private WeakReference<ChannelSelectorFragment> fragmentRef;

    }

}
