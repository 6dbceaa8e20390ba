/*
 * Shows media categories page by page. createQuery builds a POST of a MediaQueryFilter against the
 * query-form link found by PaginatedGridFragment, and each response is transformed into a page of
 * MediaCategory items. Categories are drawn as cards, and Dummy items get placeholders of the same
 * size. Clicking a category hands the current filter context to MediaCategoryClickListener, and
 * the search button opens SearchActivity scoped to that same context.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;
import android.view.View;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.MediaCategoryClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaCategoryPresenter;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.MediaUsageTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;

public class CategoryGridFragment extends PaginatedGridFragment {

    @Override
    public PresenterSelector createPresenterSelector() {
        Resources resources = getResources();

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(MediaCategory.class, new MediaCategoryPresenter());

        // Dummy items use the category card width and height, so placeholders fill the same cell
        // size as real categories.
        presenterSelector.addClassPresenter(
                Dummy.class,
                new DummyPresenter(
                        resources.getDimensionPixelSize(R.dimen.tv_media_category_card_width),
                        resources.getDimensionPixelSize(R.dimen.tv_media_category_card_height)
                )
        );

        return presenterSelector;
    }

    @Override
    public HalLoader createQuery(int page) {
        // Every page asks for category-profile media that must be usable as VOD. The limit is
        // getPageSize(), so with the default of 32 each request asks for 32 items of the given
        // page.
        MediaQueryFilter query = new MediaQueryFilter()
                .addProfile(MediaProfileTerm.CATEGORY)
                .addTerm(MediaUsageTerm.VOD, Logic.MUST)
                .setLimit(getPageSize())
                .setPage(page);

        FilterContext filterContext = getFilterContext();
        // The category restriction is added only when the context carries categories. Otherwise
        // all VOD categories match.
        if(filterContext.hasCategories()) {
            query.addTerm(CategoryTerm.of(filterContext.getCategories()), Logic.MUST);
        }

        // getMediaQueryLink() is null until the root response has been read. The query fragment
        // that delegates here is created only once that link is found.
        return HalRequest.builder()
                .method(HalRequest.Method.POST)
                .path(getMediaQueryLink().getHref())
                .body(query)
                .transform(
                        new HalResourceTransformFactory(getActivity())
                                .getPageTransformForClass(MediaCategory.class)
                )
                .build()
                .toLoader(getActivity());
    }

    @Override
    protected ClickListenerSelector getItemClickListenerSelector() {
        return ClickListenerSelector.builder()
                .addListener(MediaCategory.class, new MediaCategoryClickListener(this, getFilterContext()))
                .build();
    }

    @Override
    protected View.OnClickListener getOnSearchClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SearchActivity.class);

                // The extras "title" and "contexts" carry the context title and a one-element list
                // holding the current filter context.
                i.putExtra("title", getFilterContext().getTitle());
                i.putExtra("contexts", ImmutableList.of(getFilterContext()));

                startActivity(i);
            }
        };
    }
}
