// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A RecyclerView.Adapter that shows an ObjectAdapter: each item's presenter (from the given
 * selector, else the ObjectAdapter's) creates and binds its view. Observes the ObjectAdapter
 * while attached to a RecyclerView and hands its changes on.
 */
public class ItemBridgeAdapter extends RecyclerView.Adapter<ItemBridgeAdapter.ViewHolder> {

    /** Pairs a presenter's view holder with the RecyclerView's. */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final Presenter presenter;
        final Presenter.ViewHolder holder;
        Object item;

        ViewHolder(Presenter presenter, Presenter.ViewHolder holder) {
            super(holder.view);
            this.presenter = presenter;
            this.holder = holder;
        }

        public final Presenter getPresenter() {
            return presenter;
        }

        public final Presenter.ViewHolder getViewHolder() {
            return holder;
        }

        final Object getItem() {
            return item;
        }
    }

    private static final int TYPE_NO_PRESENTER = -1;

    private ObjectAdapter adapter;
    private final PresenterSelector presenterSelector;
    private final ArrayList<Presenter> presenters = new ArrayList<Presenter>();
    private final ArrayList<RecyclerView> recyclerViews = new ArrayList<RecyclerView>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean refreshPosted;

    private final ObjectAdapter.DataObserver observer = new ObjectAdapter.DataObserver() {
        @Override
        public void onChanged() {
            // Leanback's observer hands each change straight to the RecyclerView.Adapter; here a
            // change that comes during a layout becomes one later notifyDataSetChanged() and its
            // range is lost.
            if (!deferIfLayingOut()) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            if (!deferIfLayingOut()) {
                notifyItemRangeChanged(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            if (!deferIfLayingOut()) {
                notifyItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            if (!deferIfLayingOut()) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        }
    };

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refreshPosted = false;
            notifyDataSetChanged();
        }
    };

    public ItemBridgeAdapter() {
        this(null, null);
    }

    public ItemBridgeAdapter(ObjectAdapter adapter) {
        this(adapter, null);
    }

    public ItemBridgeAdapter(ObjectAdapter adapter, PresenterSelector presenterSelector) {
        this.presenterSelector = presenterSelector;
        this.adapter = adapter;
    }

    public void setAdapter(ObjectAdapter adapter) {
        if (adapter == this.adapter) {
            return;
        }
        if (this.adapter != null && !recyclerViews.isEmpty()) {
            this.adapter.unregisterObserver(observer);
        }
        this.adapter = adapter;
        // Leanback registers the observer as soon as a non-null adapter is set, attached or not;
        // here it is registered only while at least one RecyclerView is attached, and
        // onAttachedToRecyclerView registers it when the first one arrives.
        if (adapter != null && !recyclerViews.isEmpty()) {
            adapter.registerObserver(observer);
        }
        notifyDataSetChanged();
    }

    /** Stops showing and observing the ObjectAdapter. */
    public void clear() {
        setAdapter(null);
    }

    /** Called once a view holder is created. */
    protected void onCreate(ViewHolder viewHolder) {
    }

    /** Called after the presenter bound the item, so listeners set here win over the presenter's. */
    protected void onBind(ViewHolder viewHolder) {
    }

    /** Called after the presenter unbound the item. */
    protected void onUnbind(ViewHolder viewHolder) {
    }

    /** A change that arrives while a RecyclerView lays out is handed on afterwards as a full refresh. */
    private boolean deferIfLayingOut() {
        for (RecyclerView rv : recyclerViews) {
            if (rv.isComputingLayout()) {
                if (!refreshPosted) {
                    refreshPosted = true;
                    handler.post(refresh);
                }
                return true;
            }
        }
        return false;
    }

    private Presenter presenterFor(Object item) {
        if (presenterSelector != null) {
            return presenterSelector.getPresenter(item);
        }
        return adapter == null ? null : adapter.getPresenter(item);
    }

    @Override
    public int getItemCount() {
        return adapter == null ? 0 : adapter.size();
    }

    @Override
    public int getItemViewType(int position) {
        Presenter presenter = presenterFor(adapter.get(position));
        if (presenter == null) {
            return TYPE_NO_PRESENTER;
        }
        int type = presenters.indexOf(presenter);
        if (type < 0) {
            presenters.add(presenter);
            type = presenters.size() - 1;
        }
        return type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        if (viewType == TYPE_NO_PRESENTER) {
            View empty = new View(parent.getContext());
            viewHolder = new ViewHolder(null, new Presenter.ViewHolder(empty));
        } else {
            Presenter presenter = presenters.get(viewType);
            viewHolder = new ViewHolder(presenter, presenter.onCreateViewHolder(parent));
        }
        onCreate(viewHolder);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.item = adapter.get(position);
        if (viewHolder.presenter != null) {
            viewHolder.presenter.onBindViewHolder(viewHolder.holder, viewHolder.item);
        }
        onBind(viewHolder);
    }

    @Override
    public void onViewRecycled(ViewHolder viewHolder) {
        if (viewHolder.presenter != null) {
            viewHolder.presenter.onUnbindViewHolder(viewHolder.holder);
        }
        onUnbind(viewHolder);
        viewHolder.item = null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerViews.add(recyclerView);
        if (recyclerViews.size() == 1 && adapter != null) {
            adapter.registerObserver(observer);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerViews.remove(recyclerView);
        if (recyclerViews.isEmpty() && adapter != null) {
            adapter.unregisterObserver(observer);
        }
    }
}
