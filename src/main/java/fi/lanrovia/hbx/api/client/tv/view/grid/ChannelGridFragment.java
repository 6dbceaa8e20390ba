/*
 * Shows live channels from the ChannelMediaHolder singleton. reloadChannels refills the adapter
 * with channels playable on this device, taken from the filtered list when the
 * useFilteredChannelList argument is true. Holder callbacks for channel, program and category
 * changes are registered in onCreate and removed in onDestroy; each either reloads the list or
 * only rebinds the cards. While the fragment is resumed, RefreshHandler rebinds every item every
 * 10 seconds; onResume starts that cycle and onPause stops it.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;
import android.view.View;

import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelPlayableOnDevicePredicate;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.lang.ref.WeakReference;
import java.util.List;

public class ChannelGridFragment extends AbstractGridFragment
                                 implements ChannelMediaHolder.CategorySetChangedListener,
                                            ChannelMediaHolder.ChannelSetChangedListener,
                                            ChannelMediaHolder.ProgramSetChangedListener {

    /**
     * This is the same string as GridActivity.KEY_FILTERED_CHANNEL_LIST, so the activity's flag
     * reaches this fragment.
     */
    public static final String KEY_FILTERED_CHANNEL_LIST = "useFilteredChannelList";

    private ArrayObjectAdapter adapter;

    private RefreshHandler refreshHandler;
    private boolean useFilteredList;

    // Periodically refreshes the grid items while the fragment is resumed.
    static final class RefreshHandler extends Handler {

        /**
         * Holds the fragment weakly, so pending delayed messages do not keep it reachable.
         */
        private WeakReference fragmentRef;

        public RefreshHandler(ChannelGridFragment fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public final void handleMessage(Message message) {
            ChannelGridFragment fragment = (ChannelGridFragment) fragmentRef.get();
            // A `what` value of 0 is the only refresh message. Each handled message reposts itself
            // 10000 ms later, so the chain continues only while the fragment stays resumed.
            if (message.what == 0) {
                // This locks the fragment, which is the same monitor as the synchronized
                // scheduleRefresh. A pause therefore cannot remove messages between the resume
                // check and the repost.
                synchronized (fragment) {
                    if (fragment.isResumed()) {
                        // Marks every item as changed, so presenters rebind them without the list
                        // being rebuilt.
                        fragment.adapter.notifyArrayItemRangeChanged(0, fragment.adapter.size());
                        fragment.refreshHandler.sendEmptyMessageDelayed(0, 10000L);
                    }
                }
            }
        }

    }

    private synchronized void scheduleRefresh(boolean enable) {
        if (enable) {
            // The hasMessages check keeps a single chain. Without it, a resume arriving while a
            // message is still queued would start a second chain and double the refresh rate.
            if (!refreshHandler.hasMessages(0)) {
                refreshHandler.sendEmptyMessageDelayed(0, 10000L);
            }
        } else {
            refreshHandler.removeMessages(0);
        }
    }

    /**
     * Both branches apply ChannelPlayableOnDevicePredicate. Clearing and then adding at index 0
     * replaces the grid contents entirely.
     */
    private void reloadChannels() {
        final List channels = useFilteredList
                                    ? ChannelMediaHolder.getInstance()
                                    .getFilteredChannelMediaList(new ChannelPlayableOnDevicePredicate())
                                    : ChannelMediaHolder.getInstance()
                                    .getChannelMediaList(new ChannelPlayableOnDevicePredicate());

        adapter.clear();
        adapter.addAll(0, channels);
    }

    

    public PresenterSelector createPresenterSelector() {

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(ChannelMedia.class, new ChannelPresenter());

        return presenterSelector;
    }

    @Override
    protected ClickListenerSelector getItemClickListenerSelector() {
        return ClickListenerSelector.builder()
                .addListener(ChannelMedia.class, new ChannelMediaClickListener(this))
                .build();
    }

    @Override
    protected View.OnClickListener getOnSearchClickedListener() {
        return null;
    }

    @Override
    public void onCategoriesUpdated() {
        // Only the filtered list depends on categories, so the unfiltered grid ignores category
        // changes.
        if (useFilteredList)
            reloadChannels();
    }

    @Override
    public void onChannelsUpdated() {
        reloadChannels();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler must exist before onResume calls scheduleRefresh.
        refreshHandler = new RefreshHandler(this);

        Bundle bundle = getArguments();
        this.useFilteredList = bundle.getBoolean(KEY_FILTERED_CHANNEL_LIST, false);

        // The adapter is filled and set before the listeners are registered, because every holder
        // callback reads it.
        adapter = new ArrayObjectAdapter(createPresenterSelector());
        reloadChannels();
        setAdapter(adapter);

        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(this);
        ChannelMediaHolder.getInstance().registerCategorySetChangedListener(this);

        // A fixed 500 ms delay starts the entrance transition prepared in AbstractGridFragment.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                startEntranceTransition();
            }
        }, 500L);
    }

    @Override
    public void onDestroy() {
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
        ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(this);
        ChannelMediaHolder.getInstance().unregisterCategorySetChangedListener(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        scheduleRefresh(false);

        super.onPause();
    }

    @Override
    public void onProgramsDeleted() {
        // Deleted programs trigger a full channel reload, not just a rebind.
        onChannelsUpdated();
    }

    @Override
    public void onProgramsUpdated() {
        // Program changes keep the channel list and only rebind all cards.
        adapter.notifyArrayItemRangeChanged(0, adapter.size());
    }

    @Override
    public void onResume() {
        super.onResume();

        scheduleRefresh(true);
    }
}
