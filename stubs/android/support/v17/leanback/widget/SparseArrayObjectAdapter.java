// A plain stand-in for leanback-v17's API (not served here), holding only the members the app calls.
package android.support.v17.leanback.widget;

import android.util.SparseArray;

/** An ObjectAdapter whose items are kept in the order of their integer keys. */
public class SparseArrayObjectAdapter extends ObjectAdapter {
    private final SparseArray<Object> items = new SparseArray<Object>();

    public SparseArrayObjectAdapter() {
    }

    public SparseArrayObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int position) {
        return items.valueAt(position);
    }

    public void set(int key, Object item) {
        int index = items.indexOfKey(key);
        if (index >= 0) {
            items.setValueAt(index, item);
            notifyItemRangeChanged(index, 1);
        } else {
            items.put(key, item);
            notifyItemRangeInserted(items.indexOfKey(key), 1);
        }
    }

    public void clear(int key) {
        int index = items.indexOfKey(key);
        if (index >= 0) {
            items.removeAt(index);
            notifyItemRangeRemoved(index, 1);
        }
    }

    public void clear() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        items.clear();
        notifyItemRangeRemoved(0, count);
    }
}
