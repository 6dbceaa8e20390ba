/*
 * Supplies the program listing. It provides a presenter selector for placeholder, program and
 * bucket cards, and a POST media query for one page of programs grouped by title and shaped by the
 * current filter context. It also provides click listeners for programs and buckets.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.content.res.Resources;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.ProgramMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

import org.joda.time.DateTime;

public class ProgramAdapterFragment extends PaginatedAdapterFragment
{
    public ProgramAdapterFragment()
    {
    }

    @Override
    public PresenterSelector createPresenterSelector()
    {
        // getDimensionPixelSize rounds the dimension to whole pixels; the placeholder and bucket
        // presenters get the same width and height.
        Resources res = getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.tv_program_card_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.tv_program_card_height);
        // One selector instance, with the channel-based selector listed before the media one, is
        // shared by the program and bucket presenters.
        OrderedImageSelector imgSelector = new OrderedImageSelector(ImmutableList.of(new ProgramChannelImageSelector(), new MediaImageSelector()));
        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(Dummy.class, new DummyPresenter(cardWidth, cardHeight));
        selector.addClassPresenter(ProgramMedia.class, new ProgramPresenter(imgSelector));
        selector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(cardWidth, cardHeight, imgSelector));
        return selector;
    }

    /**
     * The query is built anew for each page, so a change to the filter context takes effect on the
     * next page requested. pageNumber goes to setPage unchanged, with getPageSize() as the limit.
     */
    public HalLoader createQuery(int pageNumber)
    {
        MediaQueryFilter queryFilter = (new MediaQueryFilter()).addTerm(MediaProfileTerm.PROGRAM)
                                                               .addTerm(GroupingTerm.TITLE)
                                                               .setLimit(getPageSize())
                                                               .setPage(pageNumber);
        if (getFilterContext().getQuery() != null)
            queryFilter.addTerm(SearchTerm.of(getFilterContext().getQuery()));
        // defaultOrder is null. With no order in the filter context, or when OrderTerm.of returns
        // null, orderTerm stays null and the check below adds nothing. The filter then carries
        // only the profile and grouping terms and any search or interval term.
        OrderTerm orderTerm = getFilterContext().getOrder() == null ? defaultOrder : OrderTerm.of(getFilterContext().getOrder());
        if (orderTerm == null)
            orderTerm = defaultOrder;
        if (orderTerm != null) {
            queryFilter.addTerm(orderTerm);
        }
        // The interval is added only when both dates are present; a single bound on its own is
        // ignored.
        if (getFilterContext().getAfterDate().isPresent() && getFilterContext().getBeforeDate().isPresent())
            queryFilter.addTerm(IntervalTerm.of((DateTime) getFilterContext().getAfterDate().get(), (DateTime) getFilterContext().getBeforeDate().get()));

        return HalRequest.builder()
                         .method(HalRequest.Method.POST)
                         .path(getMediaQueryLink())
                         .body(queryFilter)
                         .transform(new BucketPageTransform(getActivity()))
                         .build()
                         .toLoader(getActivity());

    }

    /**
     * Each call builds new listeners, and the bucket listener receives the filter context as it is
     * at that call.
     */
    public ClickListenerSelector getClickListenerSelector()
    {
        return ClickListenerSelector.builder()
                                    .addListener(ProgramMedia.class, new ProgramMediaClickListener(this))
                                    .addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.PROGRAM, getFilterContext()))
                                    .build();
    }

    /**
     * Because this is null, no order term is added unless the filter context supplies one.
     */
    private static final OrderTerm defaultOrder = null;

}
