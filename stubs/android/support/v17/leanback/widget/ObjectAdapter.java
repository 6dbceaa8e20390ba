// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import java.util.ArrayList;

/** A list of items with a presenter selector; tells its observers about changes. */
public abstract class ObjectAdapter {

    /** Told about changes of an ObjectAdapter. The range methods default to onChanged(). */
    public static abstract class DataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChanged();
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChanged();
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChanged();
        }
    }

    private final ArrayList<DataObserver> observers = new ArrayList<DataObserver>();
    private PresenterSelector presenterSelector;

    public ObjectAdapter() {
    }

    public ObjectAdapter(final Presenter presenter) {
        presenterSelector = new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return presenter;
            }
        };
    }

    public ObjectAdapter(PresenterSelector presenterSelector) {
        this.presenterSelector = presenterSelector;
    }

    public final void setPresenterSelector(PresenterSelector presenterSelector) {
        this.presenterSelector = presenterSelector;
        notifyChanged();
    }

    final Presenter getPresenter(Object item) {
        return presenterSelector == null ? null : presenterSelector.getPresenter(item);
    }

    public final void registerObserver(DataObserver observer) {
        // Null and repeated observers are ignored here, whereas leanback's adapter, built on
        // android.database.Observable, throws for both.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    final void unregisterObserver(DataObserver observer) {
        // Removing an observer that is not registered does nothing here, while in leanback it
        // throws IllegalStateException.
        observers.remove(observer);
    }

    private DataObserver[] snapshot() {
        return observers.toArray(new DataObserver[observers.size()]);
    }

    protected final void notifyChanged() {
        for (DataObserver o : snapshot()) {
            o.onChanged();
        }
    }

    protected final void notifyItemRangeChanged(int positionStart, int itemCount) {
        for (DataObserver o : snapshot()) {
            o.onItemRangeChanged(positionStart, itemCount);
        }
    }

    protected final void notifyItemRangeInserted(int positionStart, int itemCount) {
        for (DataObserver o : snapshot()) {
            o.onItemRangeInserted(positionStart, itemCount);
        }
    }

    protected final void notifyItemRangeRemoved(int positionStart, int itemCount) {
        for (DataObserver o : snapshot()) {
            o.onItemRangeRemoved(positionStart, itemCount);
        }
    }

    public abstract int size();

    public abstract Object get(int position);
}
