/*
 * Shows video-on-demand titles as a paged grid, read from a bucket link or from a POST media query
 * grouped by series. Each page goes through BucketPageTransform, so it can mix VodMedia items and
 * MediaBucket groups. The presenter selector and the click listener selector both cover these two
 * classes, and Dummy entries get a VOD-sized placeholder. The filter context supplies providers,
 * categories, order and a purchased-only flag, and search opens with that same context.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;
import android.view.View;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.VodMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.VodPresenter;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;
import fi.lanrovia.hbx.api.hal.data.filter.AccessTerm;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

public class VodGridFragment extends PaginatedGridFragment {

    public static final String TAG = VodGridFragment.class.getSimpleName();

    @Override
    protected ClickListenerSelector getItemClickListenerSelector() {
        // Buckets open with the VOD type and the filter context as it stands when this selector is
        // built.
        return ClickListenerSelector.builder()
                .addListener(VodMedia.class, new VodMediaClickListener(this))
                .addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.VOD, getFilterContext()))
                .build();
    }

    @Override
    protected View.OnClickListener getOnSearchClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen gets the title and a one-element list with this context, sent
                // as a Serializable extra.
                final Intent intent = new Intent(VodGridFragment.this.getActivity(), SearchActivity.class);
                intent.putExtra("title", getFilterContext().getTitle());
                intent.putExtra("contexts", ImmutableList.of(getFilterContext()));

                startActivity(intent);
            }
        };
    }

    @Override
    public PresenterSelector createPresenterSelector() {
        final Resources resources = getResources();
        // VOD card dimensions size the bucket and placeholder cards, while VodPresenter is
        // constructed without them.
        final int width = resources.getDimensionPixelSize(R.dimen.tv_vod_card_width);
        final int height = resources.getDimensionPixelSize(R.dimen.tv_vod_card_height);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        presenterSelector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(width, height));
        presenterSelector.addClassPresenter(VodMedia.class, new VodPresenter());
        presenterSelector.addClassPresenter(Dummy.class, new DummyPresenter(width, height));

        return presenterSelector;
    }

    @Override
    public HalLoader createQuery(int page) {
        // A bucket link wins over every filter below. For page 3 with a page size of 20, page=3
        // and limit=20 are appended to the link.
        if (null != getBucketLink()) {
            Uri bucketContentsUri = Uri.parse(getBucketLink())
                    .buildUpon()
                    .appendQueryParameter("page", String.valueOf(page))
                    .appendQueryParameter("limit", String.valueOf(getPageSize()))
                    .build();
            return HalRequest.builder()
                    .method(HalRequest.Method.GET)
                    .path(bucketContentsUri.toString())
                    .transform(new BucketPageTransform(getActivity()))
                    .build().toLoader(getActivity());
        } else {
            // Series grouping and the partial view are fixed for every page, and only page and
            // limit change between calls.
            MediaQueryFilter filter = new MediaQueryFilter()
                    .addTerm(MediaProfileTerm.VIDEO_ON_DEMAND)
                    .addTerm(GroupingTerm.SERIES)
                    .setView(MediaQueryFilter.MediaView.PARTIAL)
                    .setLimit(getPageSize())
                    .setPage(page);

            final FilterContext filterContext = getFilterContext();

            // Provider, category and purchased-only terms are all added with Logic.SHOULD, while
            // the order and base terms use the plain addTerm. Each of these three terms is skipped
            // when the context has nothing for it.
            if (filterContext.hasProviders()) {
                filter.addTerm(ProviderTerm.of(filterContext.getProviders()), Logic.SHOULD);
            }

            if (filterContext.hasCategories()) {
                filter.addTerm(CategoryTerm.of(filterContext.getCategories()), Logic.SHOULD);
            }

            if (filterContext.hasOrder()) {
                filter.addTerm(OrderTerm.of(filterContext.getOrder()));
            } else {
                // Without a chosen order the query falls back to LATEST.
                filter.addTerm(OrderTerm.LATEST);
            }
            if (filterContext.isPurchasedOnly()) {
                // The purchased-only flag adds the VOD access term, again with Logic.SHOULD rather
                // than as a plain term.
                filter.addTerm(AccessTerm.VOD, Logic.SHOULD);
            }

            return HalRequest.builder()
                    .method(HalRequest.Method.POST)
                    .path(getMediaQueryLink().getHref())
                    .body(filter)
                    .transform(new BucketPageTransform(getActivity()))
                    .build().toLoader(getActivity());
        }
    }
}
