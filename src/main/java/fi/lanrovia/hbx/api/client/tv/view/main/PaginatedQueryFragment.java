/*
 * Loads a paged query into a leanback adapter from a fragment that has no view. A caller sets a
 * Delegate and then calls addTo. onCreate builds the PageAdapter from the delegate's presenter
 * selector, page size and item limit. load clears the adapter and asks for page 1. Each loadPage
 * restarts loader 0 with a page number, which onCreateLoader turns into the delegate's query.
 * onLoadFinished passes the resulting Page to the adapter and reports its number back to the
 * delegate.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.PresenterSelector;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.adapter.PageAdapter;
import fi.lanrovia.hbx.api.client.tv.model.Page;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;

@TargetApi(21)
public class PaginatedQueryFragment extends Fragment implements LoaderManager.LoaderCallbacks, PageAdapter.Delegate
{
    private PageAdapter adapter;
    private Delegate delegate;
    private Handler handler;

    /**
     * Adds the fragment with no view or tag to the host's child manager and runs the transaction
     * at once, so onCreate has run and the adapter exists when this returns. setDelegate must be
     * called first, because onCreate removes a fragment that has no delegate.
     */
    public PaginatedQueryFragment addTo(Fragment hostFragment)
    {
        Preconditions.checkNotNull(hostFragment);
        FragmentManager fm = hostFragment.getChildFragmentManager();
        fm.beginTransaction()
          .add(this, null)
          .commit();
        fm.executePendingTransactions();
        return this;
    }

    public ObjectAdapter getAdapter()
    {
        return adapter;
    }

    public void invalidate()
    {
        adapter.invalidate();
    }

    public void load()
    {
        if (adapter.size() > 0) {
            adapter.clear();
        }
        // Drops every pending page marker, so pages requested for the old result set can be
        // requested again at once.
        handler.removeMessages(0);
        loadPage(1);
    }

    /**
     * Page numbers below 1 are ignored. A request is skipped while a what-0 message holding the
     * same boxed Integer is queued, and hasMessages matches that object by identity. The message
     * is only a marker: the Handler has no callback, so when it is delivered after 5000 ms it does
     * nothing except end the block.
     */
    public void loadPage(int pageNumber)
    {
        if (pageNumber > 0) {
            if (!handler.hasMessages(0, pageNumber)) {
                Bundle data = new Bundle();
                data.putInt("page", pageNumber);
                // All pages share loader id 0, so each request restarts the same loader with a new
                // page number.
                getLoaderManager().restartLoader(0, data, this);
                Message message = Message.obtain();
                message.what = 0;
                message.obj = pageNumber;
                handler.sendMessageDelayed(message, 5000L);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An instance recreated by the system has no delegate, so it is removed and left unused.
        if (delegate == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }
        Preconditions.checkNotNull(delegate);
        handler = new Handler();
        adapter = PageAdapter.builder()
                             .selector(delegate.createPresenterSelector())
                             .cacheSize(3)
                             .pageSize(delegate.getPageSize())
                             .maxItems(delegate.getMaxItems())
                             .delegate(this)
                             .loadingText(getString(R.string.general_loading))
                             .build();
    }

    /**
     * A missing bundle, or one without "page", gives page 1; any id other than 0 gets null.
     */
    public Loader onCreateLoader(int id, Bundle args)
    {
        switch (id) {
            case 0:
                if (args == null)
                    args = new Bundle();
                int pageNumber = args.getInt("page", 1);
                return delegate.createQuery(pageNumber);
        }
        return null;
    }

    public void onLoadFinished(Loader loader, HalResponse r)
    {
        switch (loader.getId()) {
            case 0:
                // An absent body is ignored: no page reaches the adapter and the delegate is not
                // told.
                final Page page = (Page) r.getBody().orNull();
                if (page != null) {
                    adapter.pageLoaded(page);
                    delegate.onPageLoaded(page.getNumber());
                }
                break;
        }
    }

    /**
     * This is the raw LoaderCallbacks entry point; it casts the data to HalResponse and forwards
     * it to the typed overload.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        onLoadFinished(loader, (HalResponse) data);
    }

    public void onLoaderReset(Loader loader)
    {
    }

    public PaginatedQueryFragment removeFrom(Fragment hostFragment)
    {
        Preconditions.checkNotNull(hostFragment);
        FragmentManager fm = hostFragment.getChildFragmentManager();
        fm.beginTransaction()
          .remove(this)
          .commit();
        fm.executePendingTransactions();
        return this;
    }

    public PaginatedQueryFragment setDelegate(Delegate delegate)
    {
        this.delegate = Preconditions.checkNotNull(delegate);
        return this;
    }

    /**
     * createPresenterSelector, getPageSize and getMaxItems are read once in onCreate. createQuery
     * runs for every page request, and onPageLoaded runs after a page has been handed to the
     * adapter.
     */
    public static interface Delegate
    {
        PresenterSelector createPresenterSelector();

        HalLoader createQuery(int pageNumber);

        int getMaxItems();

        int getPageSize();

        void onPageLoaded(int pageNumber);
    }
}
