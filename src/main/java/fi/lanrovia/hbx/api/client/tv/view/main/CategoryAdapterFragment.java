/*
 * Shows a row of media categories followed by the links from the arguments. onCreate reads the
 * optional category names, builds an adapter with separate presenters for TVLink and
 * MediaCategory, and starts loader 0. onCreateLoader POSTs a media query filter to the media query
 * link. onLoadFinished replaces the adapter contents with the loaded categories plus the links,
 * then calls onLoad.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.ObjectAdapter;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.MediaCategoryClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaCategoryPresenter;
import fi.lanrovia.hbx.api.client.util.CollectionUtil;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;

import java.util.List;

public class CategoryAdapterFragment extends AbstractAdapterFragment implements LoaderManager.LoaderCallbacks<HalResponse<List<MediaCategory>>> {


    public static final String KEY_CATEGORIES = "categories";

    private String[] categories;

    private ArrayObjectAdapter adapter;

    @Override
    public ObjectAdapter getAdapter() {
        return adapter;
    }

    @Override
    public ClickListenerSelector getClickListenerSelector() {
        // Each call builds a new selector, and the category listener captures the filter context
        // current at that moment.
        return ClickListenerSelector.builder()
                .addListener(MediaCategory.class,
                        new MediaCategoryClickListener(this, getFilterContext()))
                .addListener(TVLink.class,
                        new LinkClickListener(this))
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This may be null; onCreateLoader then adds no category restriction.
        categories = getArguments().getStringArray(KEY_CATEGORIES);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(TVLink.class,
                new LinkPresenter(R.dimen.tv_grid_item_width, R.dimen.tv_grid_item_height));
        presenterSelector.addClassPresenter(MediaCategory.class, new MediaCategoryPresenter());

        adapter = new ArrayObjectAdapter(presenterSelector);

        // The loader starts only after the adapter exists, because onLoadFinished writes into it;
        // LoaderManager reuses an existing loader with id 0 instead of creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {

        // The query asks for items of the category profile that must have VOD usage, limited to
        // rowItems results.
        MediaQueryFilter mediaQuery = new MediaQueryFilter()
                .addTerm(MediaProfileTerm.CATEGORY)
                .addTerm(MediaUsageTerm.VOD, Logic.MUST)
                .setLimit(getRowItems());

        // A null or empty array leaves the query unrestricted; for example {"a", "b"} adds one
        // MUST term covering both names.
        if (categories != null && categories.length > 0) {
            mediaQuery.addTerm(CategoryTerm.of(categories), Logic.MUST);
        }

        HalLoader loader = null;

        // Only id 0 gets a loader; any other id returns null.
        switch (id) {
            case 0:
                loader = HalRequest.builder()
                        .method(HalRequest.Method.POST)
                        .path(getMediaQueryLink())
                        .body(mediaQuery)
                        .transform(new HalResourceTransformFactory(getActivity())
                                .getListTransformForClass(MediaCategory.class))
                        .build()
                        .toLoader(getActivity());

                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<HalResponse<List<MediaCategory>>> loader, HalResponse<List<MediaCategory>> response) {
        switch (loader.getId()) {
            case 0:
                // A null response or an absent body gives an empty list, so the row then shows
                // only the links.
                final List<MediaCategory> categories =
                        response != null && response.getBody().isPresent() ?
                                response.getBody().get() : ImmutableList.<MediaCategory>of();

                // Clearing first makes a reload replace the row instead of appending a second
                // copy.
                adapter.clear();

                // The categories passed through CollectionUtil.head with rowItems come first,
                // followed by every link from the arguments.
                adapter.addAll(0, ImmutableList.<Object>builder()
                        .addAll(CollectionUtil.head(categories, getRowItems())
                        ).addAll(getLinks())
                        .build()
                );

                // onLoad is signaled only after the adapter has been filled.
                onLoad();

                break;
            default:
                break;
        }
    }

    /**
     * Nothing is released here; the adapter keeps the last loaded items.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }
}
