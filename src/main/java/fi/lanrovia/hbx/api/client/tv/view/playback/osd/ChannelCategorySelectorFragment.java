/*
 * Leanback browse screen showing one row of channels for each non-empty category taken from the
 * ChannelMediaHolder singleton. Clicking a channel notifies every registered
 * ChannelSelector.Listener. Rows are rebuilt when the holder reports changed channels, and their
 * cards are re-bound on program callbacks and every 10 s while the fragment is resumed, driven by
 * RefreshHandler. channelCategories lines up index for index with rowsAdapter, which
 * setFocusedChannel relies on to jump to a channel in the all-channels row.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.app.RowsFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter;
import fi.lanrovia.hbx.api.client.tv.view.playback.ChannelSelector;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A rows fragment used to select a video channel.
 */
public class ChannelCategorySelectorFragment extends BrowseFragment implements
        ChannelSelector,
        ChannelMediaHolder.ChannelSetChangedListener,
        ChannelMediaHolder.ProgramSetChangedListener
{
    final class ItemClickListener implements OnItemViewClickedListener
    {
        @Override
        public final void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Object row)
        {
            // Only channel items reach the listeners; clicks on other item types are ignored.
            if(item instanceof ChannelMedia)
            {
                for(ChannelSelector.Listener selectionListener : channelSelectionListeners)
                {
                    selectionListener.onChannelSelected((ChannelMedia) item);
                }
            }
        }
    }


    /**
     * Messages with code 0 drive a self-rescheduling loop: each one re-binds the rows and posts
     * the next, until the fragment is no longer resumed or scheduleRefresh(false) removes the
     * queued message.
     */
    static final class RefreshHandler extends Handler
    {
        /**
         * Interval between refreshes in milliseconds.
         */
        private static final long REFRESH_INTERVAL = 10000L;


        /**
         * Weak so that a queued refresh does not by itself keep the fragment reachable.
         */
        private WeakReference owner;

        public RefreshHandler(ChannelCategorySelectorFragment fragment)
        {
            owner = new WeakReference(fragment);
        }

        @Override
        public final void handleMessage(Message message)
        {
            ChannelCategorySelectorFragment fragment = (ChannelCategorySelectorFragment) owner.get();

            if(message.what == 0)
            {
                // Locks on the fragment, the same monitor as the synchronized scheduleRefresh and
                // refreshRows.
                synchronized(fragment)
                {
                    // The resumed check ends the loop if a message is delivered after the fragment
                    // has paused.
                    if(fragment.isResumed())
                    {
                        fragment.refreshRows();
                        fragment.refreshHandler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
                    }
                }
            }
        }
    }


    /**
     * A static handler for refreshing the rows every so often.
     */
    private RefreshHandler refreshHandler;

    /**
     * An array adapter for browser rows.
     */
    private ArrayObjectAdapter rowsAdapter;

    /**
     * A list of categories with at least one channel each.
     */
    private List<ChannelCategory> channelCategories;

    /**
     * Set of registered channel selection listeners.
     */
    private Set<ChannelSelector.Listener> channelSelectionListeners;


    /**
     * With go true, a refresh is queued only if none is waiting, so repeated resumes never stack
     * loops; with go false, the queued refresh is dropped.
     */
    private synchronized void scheduleRefresh(boolean go)
    {
        if(go)
        {
            if(refreshHandler.hasMessages(0) == false)
            {
                refreshHandler.sendEmptyMessageDelayed(0, RefreshHandler.REFRESH_INTERVAL);
            }
        }
        else
        {
            refreshHandler.removeMessages(0);
        }
    }

    /**
     * Rebuild rows based on the channel categories. A category with no channels is ignored and not displayed.
     */
    private void rebuildRows()
    {
        List<ChannelCategory> srcCategories = ChannelMediaHolder.getInstance().getChannelCategoryList();

        ImmutableList.Builder<ChannelCategory> builder = ImmutableList.builder();
        List<Row> rows = new ArrayList<>(srcCategories.size());

        // Example: categories A with 3 channels, B with none and C with 1 give two rows A and C,
        // and channelCategories becomes [A, C], keeping category and row indices aligned.
        for(ChannelCategory category : srcCategories)
        {
            if(category.channelMediaList.isEmpty())
            {
                continue;
            }

            builder.add(category);

            // Each row gets its own presenter and adapter, filled with the category's channel
            // list.
            ChannelPresenter    channelPresenter = new ChannelPresenter();

            ArrayObjectAdapter channelAdapter = new ArrayObjectAdapter(channelPresenter);
            channelAdapter.addAll(0, category.channelMediaList);

            ListRow row = new ListRow(
                    new HeaderItem(category.getName()),
                    channelAdapter);

            rows.add(row);
        }

        // Immutable snapshot of the categories that got rows, used later by setFocusedChannel.
        this.channelCategories = builder.build();

        rowsAdapter.clear();
        rowsAdapter.addAll(0, rows);
    }

    /**
     * Keeps the same channel items but reports every item in every row as changed, so the row
     * presenters re-bind their cards and can show updated program data. Expects each row to be a
     * ListRow backed by an ArrayObjectAdapter, as rebuildRows creates them.
     */
    private synchronized void refreshRows()
    {
        int nCategories = rowsAdapter.size();

        for(int i=0; i<nCategories; i++)
        {
            ListRow row = (ListRow) rowsAdapter.get(i);
            ArrayObjectAdapter rowAdapter = (ArrayObjectAdapter) row.getAdapter();

            rowAdapter.notifyArrayItemRangeChanged(0, rowAdapter.size());
        }
    }


    @Override
    public boolean addChannelSelectionListener(@NonNull ChannelSelector.Listener listener)
    {
        // Backed by a set: adding the same listener twice returns false and it is still notified
        // once per click.
        return channelSelectionListeners.add(listener);
    }

    @Override
    public void onChannelsUpdated()
    {
        rebuildRows();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create handler for refreshing the rows.

        refreshHandler          = new RefreshHandler(this);
        channelSelectionListeners = new HashSet<>(5);

        // Set up the browse rows.

        setTitle(getString(R.string.menu_channels));
        setHeadersState(BrowseFragment.HEADERS_DISABLED);

        rowsAdapter     = new ArrayObjectAdapter(new ListRowPresenter());

        // Rows are built from the holder's current data before the adapter is handed to the browse
        // fragment.
        rebuildRows();

        // Configure channel selection.

        setAdapter(rowsAdapter);

        OnItemViewClickedListener listener = new ItemClickListener();
        setOnItemViewClickedListener(listener);

        // Paired with the unregister in onDestroy so the singleton holder stops calling this
        // fragment once it is destroyed.
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
    }

    @Override
    public void onDestroy()
    {
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Stops the loop begun in onResume; RefreshHandler's isResumed check covers a message
        // already in flight.
        scheduleRefresh(false);
        super.onPause();
    }

    @Override
    public void onProgramsDeleted()
    {
        refreshRows();
    }

    @Override
    public void onProgramsUpdated()
    {
        refreshRows();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        scheduleRefresh(true);
    }

    @Override
    public boolean removeChannelSelectionListener(@NonNull ChannelSelector.Listener listener)
    {
        return channelSelectionListeners.remove(listener);
    }

    @Override
    public void setFocusedChannel(ChannelMedia channel)
    {
        // indexOf gives -1 when the all-channels category had no channels and so was given no row;
        // otherwise the category index is also its row index.
        int categoryIndex = channelCategories.indexOf(ChannelMediaHolder.getInstance().mAllChannelsCategory);

        if(categoryIndex >= 0)
        {
            ListRow categoryRow = (ListRow) rowsAdapter.get(categoryIndex);

            ArrayObjectAdapter categoryChannels = (ArrayObjectAdapter) categoryRow.getAdapter();
            // -1 when the channel is not in that row, in which case the selection is left
            // unchanged.
            int channelIndex = categoryChannels.indexOf(channel);

            if(channelIndex >= 0)
            {
                ListRowPresenter.SelectItemViewHolderTask setSelectedTask =
                        new ListRowPresenter.SelectItemViewHolderTask(/*item position*/channelIndex);
                setSelectedTask.setSmoothScroll(false); // avoid visible scrolling effect

                // Moves to the row, then the task selects the channel within it.
                setSelectedPosition(/*row position*/categoryIndex, /*smooth*/true, setSelectedTask);
            }
        }
    }

    @Override
    public void setSelectedPosition(int position, boolean smooth, Presenter.ViewHolderTask extraTask)
    {
        // If getRowsFragment returns null, the selection request is dropped.
        RowsFragment fragment = getRowsFragment();

        if(fragment != null)
        {
            fragment.setSelectedPosition(position, smooth, extraTask);
        }
    }
}
