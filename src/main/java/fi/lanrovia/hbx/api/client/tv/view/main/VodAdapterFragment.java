/*
 * Supplies the video-on-demand listing. It provides presenters for link, VOD, placeholder and
 * bucket cards, and click listeners for buckets, VOD items and links. It also provides a POST
 * media query for one page of VOD items grouped by series, in the full view and ordered by
 * OrderTerm.LATEST. The query is narrowed by the filter context's search text, providers,
 * categories and purchased flag.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.content.res.Resources;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.VodMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.VodPresenter;
import fi.lanrovia.hbx.api.hal.data.filter.AccessTerm;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

public class VodAdapterFragment extends PaginatedAdapterFragment
{
    public VodAdapterFragment()
    {
    }

    @Override
    public PresenterSelector createPresenterSelector()
    {
        Resources res = getResources();
        // Both sizes use getDimensionPixelOffset, which truncates fractional pixels.
        int cardWidth = res.getDimensionPixelOffset(R.dimen.tv_vod_card_width);
        int cardHeight = res.getDimensionPixelOffset(R.dimen.tv_vod_card_height);
        ClassPresenterSelector selector = new ClassPresenterSelector();
        // LinkPresenter receives the resource IDs themselves; the pixel values computed above go
        // to the placeholder and bucket presenters.
        selector.addClassPresenter(TVLink.class, new LinkPresenter(R.dimen.tv_vod_card_width, R.dimen.tv_vod_card_height));
        selector.addClassPresenter(VodMedia.class, new VodPresenter());
        selector.addClassPresenter(Dummy.class, new DummyPresenter(cardWidth, cardHeight));
        // Unlike the program and recording listings, this bucket presenter gets no image selector.
        selector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(cardWidth, cardHeight));
        return selector;
    }

    public HalLoader createQuery(int pageNumber)
    {
        // Unlike the other listings, this one requests MediaView.FULL and groups by series rather
        // than by title.
        MediaQueryFilter queryFilter = (new MediaQueryFilter()).addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
                                                               .addTerm(OrderTerm.LATEST)
                                                               .addTerm(GroupingTerm.SERIES)
                                                               .setView(MediaQueryFilter.MediaView.FULL)
                                                               .setLimit(getPageSize())
                                                               .setPage(pageNumber);
        // The context is read on every page request, so filter changes take effect on the next
        // page built.
        FilterContext filterCtx = getFilterContext();
        if (filterCtx.getQuery() != null)
            queryFilter.addTerm(SearchTerm.of(filterCtx.getQuery()));
        // Provider, category and purchase terms use Logic.SHOULD, while the fixed terms and the
        // search term use the single-argument addTerm. For example, with providers set,
        // purchasedOnly true and no categories, the filter gets ProviderTerm and AccessTerm.VOD as
        // SHOULD terms and no CategoryTerm.
        if (filterCtx.hasProviders())
            queryFilter.addTerm(ProviderTerm.of(filterCtx.getProviders()), Logic.SHOULD);
        if (filterCtx.hasCategories())
            queryFilter.addTerm(CategoryTerm.of(filterCtx.getCategories()), Logic.SHOULD);
        if (filterCtx.isPurchasedOnly())
            queryFilter.addTerm(AccessTerm.VOD, Logic.SHOULD);

        return HalRequest.builder()
                         .method(HalRequest.Method.POST)
                         .path(getMediaQueryLink())
                         .body(queryFilter)
                         .transform(new BucketPageTransform(getActivity()))
                         .build()
                         .toLoader(getActivity());
    }

    /**
     * Each call builds new listeners; the bucket listener has type VOD and receives the filter
     * context as it is at that call.
     */
    public ClickListenerSelector getClickListenerSelector()
    {
        return ClickListenerSelector.builder()
                                    .addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.VOD, getFilterContext()))
                                    .addListener(VodMedia.class, new VodMediaClickListener(this))
                                    .addListener(TVLink.class, new LinkClickListener(this))
                                    .build();
    }
}
