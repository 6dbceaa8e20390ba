package fi.lanrovia.hbx.api.client.tv.adapter;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.PresenterSelector;
import android.util.Log;
import android.util.LruCache;

import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.Page;

/**
 * An adapter that loads content from the server page by page. Caches
 * a configurable number of pages.
 */
public class PageAdapter extends ObjectAdapter {

    private static final String logTag = PageAdapter.class.getSimpleName();
    private final int pageSize;
    private final int cacheSize;
    private final Delegate delegate;
    /**
     * Keyed by 1-based page number. Holds at most cacheSize pages, because LruCache counts each
     * entry as 1 unless sizeOf is overridden.
     */
    private final LruCache pageCache;
    private final String loadingText;
    private final int maxItems;
    /**
     * Both totals come from the most recently loaded page. size() stays 0 until the first page
     * arrives.
     */
    private int totalElements = 0;
    private int totalPages = 0;

    /**
     * A delegate for the adapter. Used to request pages to be loaded.
     */
    public interface Delegate {
        void loadPage(int pageNumber);
    }

    /**
     * Builder for the adapter.
     */
    public static class Builder {

        private Presenter presenter;
        private PresenterSelector selector;
        private int cacheSize = 3;
        private int pageSize = 50;
        private Delegate delegate;
        private String loadingText = "";
        /**
         * A negative value means no limit.
         */
        private int maxItems = -1;

        private Builder() {}

        /**
         * Sets the presenter used to populate each item.
         */
        public Builder presenter(Presenter presenter) {
            this.presenter = checkNotNull(presenter);
            return this;
        }

        /**
         * Sets the presenter selector used to determine the presenter of each item.
         */
        public Builder selector(PresenterSelector selector) {
            this.selector = checkNotNull(selector);
            return this;
        }

        /**
         * The maximum number of pages to cache in the adapter.
         */
        public Builder cacheSize(int cacheSize) {
            checkArgument(cacheSize > 0);
            this.cacheSize = cacheSize;
            return this;
        }

        /**
         * The page size.
         */
        public Builder pageSize(int pageSize) {
            checkArgument(pageSize > 0);
            this.pageSize = pageSize;
            return this;
        }

        /**
         * Sets a delegate to receive page load requests.
         */
        public Builder delegate(Delegate delegate) {
            this.delegate = checkNotNull(delegate);
            return this;
        }

        /**
         * The loading placeholder text to show while loading a page from the server.
         */
        public Builder loadingText(String loadingText) {
            this.loadingText = checkNotNull(loadingText);
            return this;
        }

        /**
         * The maximum number of items in this adapter. The default (negative)
         * value means no limit.
         */
        public Builder maxItems(int maxItems) {
            this.maxItems = maxItems;
            return this;
        }

        public PageAdapter build() {
            // A delegate and either a presenter or a selector are required; when both are set, the
            // selector is used.
            checkState((presenter != null || selector != null) && delegate != null);
            return (selector != null) ? (new PageAdapter(selector, pageSize, cacheSize, delegate, loadingText, maxItems))
                    : (new PageAdapter(presenter, pageSize, cacheSize, delegate, loadingText, maxItems));
        }
    }

    private PageAdapter(Presenter presenter, int pageSize, int cacheSize, Delegate delegate, String loadingText, int maxItems) {
        super(presenter);
        this.pageSize = pageSize;
        this.cacheSize = cacheSize;
        this.delegate = delegate;
        this.pageCache = new LruCache(this.cacheSize);
        this.loadingText = loadingText;
        this.maxItems = maxItems;
    }

    private PageAdapter(PresenterSelector selector, int pageSize, int cacheSize, Delegate delegate, String loadingText, int maxItems) {
        super(selector);
        this.pageSize = pageSize;
        this.cacheSize = cacheSize;
        this.delegate = delegate;
        this.pageCache = new LruCache(this.cacheSize);
        this.loadingText = loadingText;
        this.maxItems = maxItems;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Clears the adapter.
     */
    public void clear() {
        // totalPages is left unchanged; size() becomes 0 because it only reads totalElements.
        totalElements = 0;
        invalidate();
    }

    /**
     * Returns the item at the given position. If the page in which the position is resides in
     * hasn't been loaded yet, it will return a dummy item (with text set to {@code loadingText}) and
     * signal {@code loadPage()} to retrieve the page.
     */
    @Override
    public Object get(int position) {
        checkArgument(position >= 0 && position < size());
        // Pages are 1-based. For example, with pageSize 50, position 120 is on page 3 at index 20.
        int pageNumber = (position / pageSize) + 1;
        Page page = (Page) pageCache.get(pageNumber);
        if (page == null) {
            // Every get() on a page that is not cached asks the delegate again until pageLoaded()
            // caches it, so the delegate can receive duplicate requests.
            loadPage(pageNumber);
            return Dummy.because(loadingText);
        } else {
            int dataAtPage = page.getElements().size();
            int positionAtPage = position % pageSize;
            // A page shorter than the position yields a placeholder instead of an
            // IndexOutOfBoundsException.
            return positionAtPage >= dataAtPage ? Dummy.because("Page size mismatch") : page.getElements().get(positionAtPage);
        }
    }

    /**
     * Clears the page cache and informs the view to redraw itself.
     */
    public void invalidate() {
        pageCache.evictAll();
        notifyChanged();
    }

    /**
     * Signals to the adapter's delegate to load the given page from the server.
     */
    public void loadPage(int pageNumber) {
        checkArgument(pageNumber > 0);
        Page page = (Page) pageCache.get(pageNumber);
        // A cached page is re-put instead of being requested from the delegate.
        if (page != null) {
            pageCache.put(page.getNumber(), page);
        } else {
            delegate.loadPage(pageNumber);
        }
    }

    /**
     * Should be called to signal that the given page has been loaded from the server.
     * Updates the page cache and informs the view to redraw itself.
     */
    public void pageLoaded(Page page) {
        checkNotNull(page);
        totalElements = page.getTotalElements();
        totalPages = page.getTotalPages();
        // A short page is only logged when it is not the last page and the total page count is
        // known.
        if (page.getElements().size() != pageSize &&
            page.getNumber() != totalPages &&
            totalPages > 0) {
            Log.w(logTag, "Server returned a page with less elements than expected.");
        }
        pageCache.put(page.getNumber(), page);
        // Reports a full data change, not a range change.
        notifyChanged();
    }

    @Override
    public int size() {
        // For example, with 500 total elements and maxItems 100, size() is 100.
        return (maxItems >= 0) ? Math.min(totalElements, maxItems) : totalElements;
    }
}
