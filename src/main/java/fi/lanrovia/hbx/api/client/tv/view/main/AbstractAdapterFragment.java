/*
 * Serves as the base for TV row fragments. In onCreate it reads the row size, media query link,
 * filter context and extra links from the fragment arguments, and exposes them to subclasses. Each
 * subclass builds its own adapter and click-listener selector, then calls onLoad once the adapter
 * holds content, which notifies the registered OnLoadListener.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v17.leanback.widget.ObjectAdapter;

import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractAdapterFragment extends Fragment {

    public static final String KEY_MEDIA_QUERY_LINK = "mediaQueryLink";
    public static final String KEY_ROW_ITEMS = "rowItems";
    public static final String KEY_FILTER_CONTEXT = "filterContext";
    public static final String KEY_LINKS = "links";

    private String mediaQueryLink;
    private int rowItems;
    private List links;
    private FilterContext filterContext;
    private OnLoadListener loadListener;

    public abstract ClickListenerSelector getClickListenerSelector();

    public abstract ObjectAdapter getAdapter();

    public FilterContext getFilterContext() {
        return filterContext;
    }

    protected List getLinks() {
        return links;
    }

    protected String getMediaQueryLink() {
        return mediaQueryLink;
    }

    protected int getRowItems() {
        return rowItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getArguments();
        // When the argument is missing, rowItems falls back to -1.
        rowItems = extras.getInt(KEY_ROW_ITEMS, -1);
        mediaQueryLink = extras.getString(KEY_MEDIA_QUERY_LINK);
        filterContext = (FilterContext) extras.getSerializable(KEY_FILTER_CONTEXT);

        ArrayList list = extras.getParcelableArrayList(KEY_LINKS);
        // After onCreate, links is never null, so subclasses can append it directly; an absent
        // argument becomes an empty list.
        links = (list != null) ? list : new ArrayList();
    }

    protected void onLoad() {

        // The listener is optional, and setOnLoadListener replaces any earlier one, so an onLoad
        // with no listener set does nothing.
        if (loadListener != null) {
            loadListener.onLoad(this);
        }
    }

    protected void setFilterContext(@NonNull FilterContext filterContext) {
        this.filterContext = filterContext;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.loadListener = listener;
    }

    public static interface OnLoadListener {

        void onLoad(AbstractAdapterFragment fragment);
    }
}
