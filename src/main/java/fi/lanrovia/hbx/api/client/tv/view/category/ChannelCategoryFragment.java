/*
 * Shows channel categories as Leanback browse rows, one row for each category that has channels,
 * with the data taken from ChannelMediaHolder. The fragment registers as a listener in onCreate
 * and unregisters in onDestroy. A category or channel change rebuilds every row, while a program
 * change only asks the existing rows to rebind their items. While the fragment is resumed,
 * RefreshHandler repeats that rebind every ten seconds; onResume starts it and onPause cancels it.
 * Row building and refreshing synchronize on the fragment, the same lock the handler takes.
 */
package fi.lanrovia.hbx.api.client.tv.view.category;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v17.leanback.app.BackgroundManager;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.Row;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ChannelMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelPresenter;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelCategory;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the channel categories as browsable rows.
 */
public class ChannelCategoryFragment extends BrowseFragment
        implements
        ChannelMediaHolder.CategorySetChangedListener,
        ChannelMediaHolder.ChannelSetChangedListener,
        ChannelMediaHolder.ProgramSetChangedListener {

    public static final String KEY_TITLE = "title";

    public static final String TAG = ChannelCategoryFragment.class.getSimpleName();

    private static final int BACKGROUND_UPDATE_DELAY = 500;

    private static final int CATEGORY_REFRESH_DELAY = 10 * 1000;

    /**
     * Drives the periodic refresh through message code 0. It holds the fragment only through a
     * weak reference, so queued delayed messages don't keep the fragment strongly reachable.
     */
    static final class RefreshHandler extends Handler {

        private WeakReference<ChannelCategoryFragment> fragmentRef;

        public RefreshHandler(ChannelCategoryFragment channelCategoryFragment) {
            super();
            fragmentRef = new WeakReference<>(channelCategoryFragment);
        }

        @Override
        public final void handleMessage(Message message) {
            ChannelCategoryFragment fragment = fragmentRef.get();
            int msgWhat = message.what;
            int i = 0;
            if (msgWhat == i) {
                synchronized (fragment) {
                    // Only a resumed fragment refreshes and re-posts, so the chain stops on its
                    // own once the fragment pauses. For example, a message that arrives 10 s after
                    // onResume refreshes the rows and schedules the next message 10 s later.
                    if (fragment.isResumed()) {
                        fragment.refreshAllRows();
                        fragment.refreshHandler.sendEmptyMessageDelayed(i, (long) ChannelCategoryFragment.CATEGORY_REFRESH_DELAY);
                    }
                }
            }
        }
    }

    private BackgroundManager backgroundManager;

    private DisplayMetrics displayMetrics;

    private ArrayObjectAdapter rowsAdapter;

    private RefreshHandler refreshHandler;


    /**
     * The hasMessages check stops a second onResume from starting a parallel chain, so at most one
     * refresh message is queued at a time. Disabling removes any message that is already queued.
     */
    private synchronized void scheduleRefresh(boolean enabled) {
        if (enabled) {
            if (!this.refreshHandler.hasMessages(0)) {
                this.refreshHandler.sendEmptyMessageDelayed(0, (long) CATEGORY_REFRESH_DELAY);
            }
        } else {
            this.refreshHandler.removeMessages(0);
        }
    }

    /**
     * Rebuilds all rows from scratch. Each category with channels becomes a ListRow of its
     * ChannelMedia items headed by the category name, and categories with no channels are left
     * out. The new list is built first and then swapped in with clear and addAll.
     */
    private synchronized void loadCategories() {
        List<ChannelCategory> categoryList = ChannelMediaHolder.getInstance().getChannelCategoryList();
        List<Row> rows = new ArrayList<>(categoryList.size());
        for (ChannelCategory category : categoryList) {
            if(!category.channelMediaList.isEmpty()) { // Skip empty lists
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new ChannelPresenter());
                listRowAdapter.addAll(0, category.channelMediaList);
                rows.add(new ListRow(new HeaderItem(category.getName()), listRowAdapter));
            }
        }

        rowsAdapter.clear();
        rowsAdapter.addAll(0, rows);
    }

    /**
     * Relies on loadCategories having put only ListRows backed by ArrayObjectAdapters into
     * rowsAdapter. Marking each row's whole item range as changed makes the presenters rebind, so
     * program data is picked up without rebuilding the rows.
     */
    private synchronized void refreshAllRows() {
        int rowCount = rowsAdapter.size();
        for (int i = 0; i < rowCount; i++) {
            ArrayObjectAdapter listRowAdapter = (ArrayObjectAdapter) ((ListRow) rowsAdapter.get(i)).getAdapter();
            listRowAdapter.notifyArrayItemRangeChanged(0, listRowAdapter.size());
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Setup happens here because it needs the activity window. The display size is read so the
        // background is requested at full screen width and height, with no image URI.
        backgroundManager = BackgroundManager.getInstance(getActivity());
        backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background);
        backgroundManager.attach(getActivity().getWindow());
        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        AndroidTvUtil.setBackground(getActivity(), backgroundManager, null, width, height);
    }

    @Override
    public void onCategoriesUpdated() {
        loadCategories();
    }

    @Override
    public void onChannelsUpdated() {
        loadCategories();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The entrance transition is prepared only on first creation, not when restoring. The
        // runnable posted below starts it after 500 ms.
        if (bundle == null) {
            prepareEntranceTransition();
        }
        this.refreshHandler = new ChannelCategoryFragment.RefreshHandler(this);
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.tv_browse_header));
        String title = getArguments().getString(KEY_TITLE);
        setTitle(title);
        this.rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(this.rowsAdapter);
        // Rows are loaded once before the listeners are registered, so the screen shows the
        // current data straight away.
        loadCategories();
        ChannelMediaHolder.getInstance().registerCategorySetChangedListener(this);
        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(this);
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
        // Clicks on ChannelMedia items are routed to ChannelMediaClickListener, which receives
        // this fragment.
        setOnItemViewClickedListener(
                ClickListenerSelector
                        .builder()
                        .addListener(ChannelMedia.class, new ChannelMediaClickListener(this))
                        .build());


        new Handler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                startEntranceTransition();
            }
        }, BACKGROUND_UPDATE_DELAY);
    }

    @Override
    public void onDestroy() {
        ChannelMediaHolder.getInstance().unregisterCategorySetChangedListener(this);
        ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(this);
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        scheduleRefresh(false);
        super.onPause();
    }

    @Override
    public void onProgramsDeleted() {
        refreshAllRows();
    }


    @Override
    public void onProgramsUpdated() {
        refreshAllRows();
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleRefresh(true);
    }

    @Override
    public void onStop() {
        // Releases the window background each time the fragment stops. Only onActivityCreated
        // attaches it again.
        this.backgroundManager.release();
        super.onStop();
    }
}
