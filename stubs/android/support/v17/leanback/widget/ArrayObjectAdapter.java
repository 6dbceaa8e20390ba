// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import java.util.ArrayList;
import java.util.Collection;

/** An ObjectAdapter over an ArrayList. */
public class ArrayObjectAdapter extends ObjectAdapter {
    private final ArrayList<Object> items = new ArrayList<Object>();

    public ArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    public ArrayObjectAdapter(PresenterSelector presenterSelector) {
        super(presenterSelector);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.get(position);
    }

    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    public void add(Object item) {
        add(items.size(), item);
    }

    public void add(int index, Object item) {
        items.add(index, item);
        notifyItemRangeInserted(index, 1);
    }

    public void addAll(int index, Collection<?> newItems) {
        int count = newItems.size();
        if (count == 0) {
            return;
        }
        items.addAll(index, newItems);
        notifyItemRangeInserted(index, count);
    }

    public void replace(int position, Object item) {
        items.set(position, item);
        notifyItemRangeChanged(position, 1);
    }

    public void clear() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    public void notifyArrayItemRangeChanged(int positionStart, int itemCount) {
        notifyItemRangeChanged(positionStart, itemCount);
    }
}
