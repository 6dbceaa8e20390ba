package fi.lanrovia.hbx.api.client.tv.adapter;

import android.support.v17.leanback.widget.ObjectAdapter;

import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

/**
 * Adapter that composites multiple adapters into one. This class acts as a facade to the adapters
 * it contains and delegates all the calls to individual adapters. It also takes care of notifying
 * this class' observers about data changes that happened in each child adapter. The general arrangement of
 * items in this adapter is adapter1 items come first, then adapter2 items, and so on.
 */
public class CompositeAdapter extends ObjectAdapter {

    /**
     * Immutable copy, so the set and order of children is fixed at construction; the order defines
     * the position layout.
     */
    private final List<ObjectAdapter> adapters;

    /**
     * Creates an CompositeAdapter from the given child adapters.
     *
     * @param adapters A list of {@link ObjectAdapter} to build a composite adapter from.
     */
    public CompositeAdapter(Collection adapters) {
        // copyOf will do a null check
        this.adapters = ImmutableList.copyOf(adapters);
        registerObservers();
    }

    /**
     * Creates an CompositeAdapter from the given child adapters.
     * @param adapters An array of {@link ObjectAdapter}s.
     */
    public CompositeAdapter(ObjectAdapter... adapters) {
        // copyOf will do a null check
        this.adapters = ImmutableList.copyOf(adapters);
        registerObservers();
    }

    @Override
    public Object get(int position) {
        // Walks the children, adding up their sizes. For example, with child sizes 3 and 5,
        // position 4 maps to index 1 of the second child. A position past the end returns null
        // rather than throwing.
        int start = 0;
        for (ObjectAdapter adapter : adapters) {
            if (position < (start + adapter.size())) {
                return adapter.get(position - start);
            } else {
                start += adapter.size();
            }
        }
        return null;
    }

    @Override
    public int size() {
        // Recomputed from the children on every call, so it always reflects their current sizes.
        int totalSize = 0;
        for (ObjectAdapter adapter : adapters) {
            totalSize += adapter.size();
        }
        return totalSize;
    }

    /**
     * Returns the absolute starting position of the given adapter.
     */
    private int positionOf(ObjectAdapter adapter) {
        int start = 0;
        for (ObjectAdapter a : adapters) {
            // Compares by identity; -1 means the adapter is not a child.
            if (a == adapter) {
                return start;
            } else {
                start += a.size();
            }
        }
        return -1;
    }

    /**
     * Sets up the observer that keeps track of changes in each adapter managed by this CompositeAdapter.
     */
    private void registerObservers() {
        for (ObjectAdapter adapter : adapters) {
            // Each observer remembers its own child, so that child's item events can be shifted
            // into composite positions.
            adapter.registerObserver(new ChildObserver(adapter));
        }
    }

    /**
     * The observer that keeps track of changes in each adapter managed by this CompositeAdapter.
     * It delegates all events to the corresponding CompositeAdapter methods.
     */
    final class ChildObserver extends DataObserver {

        private ObjectAdapter adapter;

        ChildObserver(ObjectAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public final void onChanged() {
            notifyChanged();
        }

        @Override
        public final void onItemRangeChanged(int positionStart, int itemCount) {
            // The offset is the summed size of the preceding children at notification time. For
            // example, with the first child holding 3 items, a change at child position 2 is
            // reported at 5.
            notifyItemRangeChanged(positionOf(adapter) + positionStart, itemCount);
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(positionOf(adapter) + positionStart, itemCount);
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(positionOf(adapter) + positionStart, itemCount);
        }
    }
}
