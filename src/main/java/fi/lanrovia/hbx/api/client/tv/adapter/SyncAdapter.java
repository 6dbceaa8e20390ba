/*
 * Keeps the lists of a set of grid rows scrolled together. Every row view holder this adapter
 * creates must be a GridRowPresenter.GridRowViewHolder; its list view joins one shared
 * ScrollSyncListener, which scrolls all other registered lists by the same offsets whenever one of
 * them scrolls.
 */
package fi.lanrovia.hbx.api.client.tv.adapter;

import android.support.v17.leanback.widget.ItemBridgeAdapter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.PresenterSelector;
import android.support.v7.widget.RecyclerView;

import com.google.common.base.Objects;

import fi.lanrovia.hbx.api.client.tv.presenter.GridRowPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Custom adapter that keeps the scroll position of its views synced.
 */
public class SyncAdapter extends ItemBridgeAdapter {

    private ScrollSyncListener scrollSync = new ScrollSyncListener();

    public SyncAdapter() {
        super();
    }

    public SyncAdapter(ObjectAdapter adapter) {
        super(adapter);
    }

    public SyncAdapter(ObjectAdapter adapter, PresenterSelector presenterSelector) {
        super(adapter, presenterSelector);
    }

    @Override
    protected void onCreate(ViewHolder holder) {
        super.onCreate(holder);
        synchronized (this) {
            // The cast throws ClassCastException if the presenter selector yields any presenter
            // other than GridRowPresenter.
            GridRowPresenter.GridRowViewHolder rowViewHolder = (GridRowPresenter.GridRowViewHolder) holder
                    .getViewHolder();
            scrollSync.views.add(rowViewHolder.listView);
            rowViewHolder.listView.addOnScrollListener(scrollSync);
        }
    }

    /**
     * Scroll listener that scrolls all its other registered views by the same amount
     * as the view that emitted the scroll event.
     */
    final static class ScrollSyncListener extends RecyclerView.OnScrollListener {

        private ReentrantLock lock = new ReentrantLock();
        List<RecyclerView> views = new ArrayList<>();

        @Override
        public final void onScrolled(RecyclerView emitter, int dx, int dy) {

            // scrollBy on the other lists fires this method again on the same thread, and
            // ReentrantLock.tryLock would succeed for the holding thread, so the
            // isHeldByCurrentThread check is what stops that echo; a scroll on another thread
            // while the lock is held is dropped.
            if (!lock.isHeldByCurrentThread() && lock.tryLock()) {
                for (RecyclerView view : views) {
                    if (!Objects.equal(emitter, view))
                        view.scrollBy(dx, dy);
                }
                lock.unlock();
            }
        }
    }
}
