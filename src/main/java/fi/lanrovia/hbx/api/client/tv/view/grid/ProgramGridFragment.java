/*
 * Shows program media as a paged grid of cards. A page holds either the contents of one bucket or
 * the result of a media query built from the filter context. The base grid asks
 * createPresenterSelector for card presenters, getItemClickListenerSelector for click handling and
 * createQuery for each page's loader. Every query ends in a BucketPageTransform, so a page may mix
 * ProgramMedia items and MediaBucket groups, and both selectors cover both classes.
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
import fi.lanrovia.hbx.api.client.tv.listener.ProgramMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

public class ProgramGridFragment extends PaginatedGridFragment {

    @Override
    protected ClickListenerSelector getItemClickListenerSelector() {
        // Each item class maps to its own listener. The bucket listener is tagged as a program
        // bucket and is handed the filter context as it stands when this selector is built, so a
        // later change to the context does not reach it.
        return ClickListenerSelector.builder()
                .addListener(ProgramMedia.class, new ProgramMediaClickListener(this))
                .addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.PROGRAM, getFilterContext()))
                .build();
    }

    @Override
    public PresenterSelector createPresenterSelector() {
        Resources resources = getResources();
        // Width and height go only to the bucket and placeholder presenters, so both draw
        // program-sized cards, while ProgramPresenter is built without them.
        final int width = resources.getDimensionPixelSize(R.dimen.tv_program_card_width);
        final int height = resources.getDimensionPixelSize(R.dimen.tv_program_card_height);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        presenterSelector.addClassPresenter(ProgramMedia.class, new ProgramPresenter());
        presenterSelector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(width, height));
        presenterSelector.addClassPresenter(Dummy.class, new DummyPresenter(width, height));

        return presenterSelector;
    }

    @Override
    protected View.OnClickListener getOnSearchClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen receives the current title and a one-element list holding this
                // screen's filter context. The list goes in as a Serializable extra, so the
                // context it holds must serialize.
                final Intent intent = new Intent(ProgramGridFragment.this.getActivity(), SearchActivity.class);
                intent.putExtra("title", getFilterContext().getTitle());
                intent.putExtra("contexts", ImmutableList.of(getFilterContext()));

                startActivity(intent);
            }
        };
    }

    @Override
    public HalLoader createQuery(int page) {
        // A bucket link takes priority: when set, the page is read straight from it and none of
        // the filter context's terms apply. For page 3 with a page size of 20, the link gets
        // page=3 and limit=20 appended after any query it already carries.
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
            // Without a bucket, programs are fetched by POST to the media query link, grouped by
            // title, one page of getPageSize items at a time.
            MediaQueryFilter filter = new MediaQueryFilter()
                    .addTerm(MediaProfileTerm.PROGRAM)
                    .addTerm(GroupingTerm.TITLE)
                    .setLimit(getPageSize())
                    .setPage(page);

            // An empty channel list adds no channel term, so the query is then not limited by
            // channel.
            if (!getFilterContext().getChannels().isEmpty()) {
                filter.addTerm(ChannelTerm.ofIds(getFilterContext().getChannels()));
            }

            if (getFilterContext().hasOrder()) {
                filter.addTerm(OrderTerm.of(getFilterContext().getOrder()));
            } else {
                // With no chosen order the query falls back to OLDEST.
                filter.addTerm(OrderTerm.OLDEST);
            }

            // A date range is applied only when both ends are known. A context with only an after
            // date, or only a before date, gets no interval term at all.
            if (getFilterContext().getBeforeDate().isPresent() && getFilterContext().getAfterDate().isPresent()) {
                filter.addTerm(IntervalTerm.of(getFilterContext().getAfterDate().get(), getFilterContext().getBeforeDate().get()));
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
