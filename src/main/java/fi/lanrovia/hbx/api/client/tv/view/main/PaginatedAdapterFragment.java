/*
 * Base for rows whose content comes from a PaginatedQueryFragment child. onCreate reads the
 * postpone flag and attaches the query. The first onStart builds, once, a composite adapter of
 * fixed link tiles followed by the query results, then runs the first query unless the row is
 * postponed. Only the first loaded page reports completion through onLoad.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.os.Bundle;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.PresenterSelector;

import fi.lanrovia.hbx.api.client.tv.adapter.CompositeAdapter;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;

public abstract class PaginatedAdapterFragment extends AbstractAdapterFragment implements
        PaginatedQueryFragment.Delegate {

    /**
     * Argument key; when true, the first query is skipped until load() is called.
     */
    public static final String KEY_POSTPONE = "postpone";
    private boolean postponed;
    private boolean firstPageLoaded;
    private boolean adapterInitialized;

    private PaginatedQueryFragment paginatedQuery;
    private CompositeAdapter compositeAdapter;

    /**
     * Called once from onStart after the adapter exists; subclasses may override it to change the
     * initial query.
     */
    protected void doInitialQuery() {

        if (!isPostponed())
            load();
    }

    @Override
    public ObjectAdapter getAdapter() {
        return compositeAdapter;
    }

    /**
     * The query's item cap follows the row size from getRowItems.
     */
    @Override
    public int getMaxItems() {
        return getRowItems();
    }

    @Override
    public int getPageSize() {
        // Results are requested in pages of 20.
        return 20;
    }

    public void invalidate() {
        paginatedQuery.invalidate();
    }

    public boolean isPostponed() {
        return postponed;
    }

    public void load() {
        paginatedQuery.load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        firstPageLoaded = false;
        adapterInitialized = false;
        postponed = getArguments().getBoolean(KEY_POSTPONE, false);
        paginatedQuery = new PaginatedQueryFragment().setDelegate(this).addTo(this);
    }

    @Override
    public void onPageLoaded(int page) {

        // Only the first page reports completion, so the owner's loading task is finished once per
        // fragment.
        if (!firstPageLoaded) {
            onLoad();
        }

        firstPageLoaded = true;
    }

    @Override
    public void onStart() {

        super.onStart();

        // Built only once, so later starts keep the same adapter instance that the owner uses as
        // its click lookup key.
        if (!adapterInitialized) {
            PresenterSelector presenterSelector = this.createPresenterSelector();
            ObjectAdapter contentAdapter = paginatedQuery.getAdapter();
            ArrayObjectAdapter internalAdapter = new ArrayObjectAdapter(presenterSelector);
            // Link tiles come first, followed by the paginated query results.
            internalAdapter.addAll(0, getLinks());
            compositeAdapter = new CompositeAdapter(internalAdapter, contentAdapter);
            compositeAdapter.setPresenterSelector(presenterSelector);
            this.doInitialQuery();
            adapterInitialized = true;
        }
    }

    /**
     * Replaces the filter context, then loads again, even when the row was postponed.
     */
    public void reloadWithContext(FilterContext filter) {
        setFilterContext(filter);
        load();
    }
}
