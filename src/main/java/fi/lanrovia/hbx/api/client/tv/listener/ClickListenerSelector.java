/*
 * Routes leanback item clicks to a ClickListener chosen by the item's runtime class. Callers
 * register class-to-listener pairs on the Builder, and build() copies them into an immutable map.
 * onItemClicked looks up the clicked item's class in that map and forwards the item and its view
 * holder.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.util.Log;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * ClickListener implementation based on mapping listeners to data classes.
 *
 */
public class ClickListenerSelector implements OnItemViewClickedListener {

    private static final String logTag = ClickListenerSelector.class.getSimpleName();

    private final ImmutableMap listenersByClass;

    private ClickListenerSelector(Map theListenersByClass) {
        listenersByClass = ImmutableMap.copyOf(Preconditions.checkNotNull(theListenersByClass));
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder,
                              Object item,
                              RowPresenter.ViewHolder rowViewHolder,
                              Row row) {
        // Lookup is by exact class, so an item whose class is a subclass of a registered class
        // finds no listener unless that subclass is registered too.
        ClickListener clickListener = (ClickListener) listenersByClass.get(item.getClass());
        if (clickListener != null) {
            clickListener.onClick(item, itemViewHolder);
        } else {
            // An unmatched click is only logged; nothing is thrown and no listener runs.
            Log.w(logTag, "No listener registered for class " + item.getClass().getSimpleName());
        }
    }

    public static class Builder {

        private Map listeners;

        private Builder() {
            listeners = new HashMap(5);
        }

        @SuppressWarnings("unchecked")
        public Builder addListener(Class clazz, ClickListener listener) {
            Preconditions.checkNotNull(clazz);
            Preconditions.checkNotNull(listener);
            // Registering the same class twice keeps the later listener.
            listeners.put(clazz, listener);
            return this;
        }

        public ClickListenerSelector build() {
            // The selector gets an immutable copy, so adding to this builder afterwards does not
            // change a selector already built.
            return new ClickListenerSelector(listeners);
        }

    }

}
