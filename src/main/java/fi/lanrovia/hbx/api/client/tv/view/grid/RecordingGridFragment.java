/*
 * Shows recordings as a paged grid of cards, read either from a bucket link or from a media query
 * limited by a time window, favourites, an order and a channel set. It registers with the
 * ChannelMediaHolder singleton from onCreate to onDestroy and invalidates itself when programs are
 * deleted. The same holder supplies the catch-up or ReTV channel lists used when the filter
 * context names no channels. Recording and bucket cards share one image selector, whose order
 * depends on the channel type and a resource flag.
 */
package fi.lanrovia.hbx.api.client.tv.view.grid;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;
import android.view.View;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.RecordingMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchActivity;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

import java.util.List;

import org.joda.time.DateTime;

public class RecordingGridFragment extends PaginatedGridFragment implements ChannelMediaHolder.ProgramSetChangedListener {

    public static final String TAG = RecordingGridFragment.class.getSimpleName();

    @Override
    protected ClickListenerSelector getItemClickListenerSelector() {
        // Only RecordingProgramMedia items get the recording listener. Buckets open with the
        // RECORDING type and the filter context as it stands when this selector is built.
        return ClickListenerSelector.builder()
                .addListener(RecordingProgramMedia.class, new RecordingMediaClickListener(this))
                .addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.RECORDING, getFilterContext()))
                .build();
    }

    @Override
    protected View.OnClickListener getOnSearchClickedListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(RecordingGridFragment.this.getActivity(), SearchActivity.class);
                intent.putExtra("title", getFilterContext().getTitle());
                intent.putExtra("contexts", ImmutableList.of(getFilterContext()));

                startActivity(intent);
            }
        };
    }

    @Override
    public PresenterSelector createPresenterSelector() {
        Resources resources = getResources();
        final int width = resources.getDimensionPixelSize(R.dimen.tv_program_card_width);
        final int height = resources.getDimensionPixelSize(R.dimen.tv_program_card_height);

        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();

        // Program and bucket presenters share one image selector; catch-up may prefer channel logos
        boolean useChannelFirst = FilterContext.ChannelType.CATCHUP == getFilterContext().getChannelType()
                && getResources().getBoolean(R.bool.tv_catchup_uses_channel_logos);
        OrderedImageSelector imageSelector;
        // The two branches hold the same two selectors and differ only in which comes first. The
        // channel image comes first for catch-up when the flag is set, and the media image comes
        // first otherwise.
        if (useChannelFirst) {
            imageSelector = new OrderedImageSelector(ImmutableList.of(new ProgramChannelImageSelector(), new MediaImageSelector()));
        } else {
            imageSelector = new OrderedImageSelector(ImmutableList.of(new MediaImageSelector(), new ProgramChannelImageSelector()));
        }
        presenterSelector.addClassPresenter(RecordingProgramMedia.class, new ProgramPresenter(imageSelector));
        presenterSelector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(width, height, imageSelector));

        // The placeholder gets no image selector, only the program card size shared with the
        // bucket presenter.
        presenterSelector.addClassPresenter(Dummy.class, new DummyPresenter(width, height));

        return presenterSelector;
    }

    @Override
    public HalLoader createQuery(int page) {
        // As in the other grids, a bucket link wins and skips every filter term below, with page
        // and limit added as query parameters.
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
            // Missing bounds are filled in, so the interval term is always present. The lower
            // bound falls back to time zero, the epoch. The upper bound falls back to the start of
            // tomorrow in the default time zone: at 15:30 on any day, now plus one day is 15:30
            // the next day, and withTimeAtStartOfDay turns that into 00:00 of that next day, so
            // all of today is in range.
            DateTime afterDate = getFilterContext().getAfterDate().or(new DateTime(0L));
            DateTime beforeDate = getFilterContext().getBeforeDate().or(DateTime.now().plusDays(1).withTimeAtStartOfDay());
            MediaQueryFilter filter = new MediaQueryFilter()
                    .addTerm(MediaProfileTerm.RECORDING)
                    .addTerm(GroupingTerm.TITLE)
                    .addTerm(IntervalTerm.of(afterDate, beforeDate))
                    .setLimit(getPageSize())
                    .setPage(page);

            // Favourites-only adds a subscription term. Otherwise no subscription term is added.
            if (getFilterContext().isFavoritesOnly()) {
                filter.addTerm(RecordSubscriptionTerm.FAVORITE);
            }

            if (getFilterContext().hasOrder()) {
                filter.addTerm(OrderTerm.of(getFilterContext().getOrder()));
            } else {
                // Without a chosen order the query falls back to LATEST, not the OLDEST used by
                // the program grid.
                filter.addTerm(OrderTerm.LATEST);
            }

            // Channels named in the context are used as they are. Only when there are none does
            // the channel type pick a list from the holder.
            if (!getFilterContext().getChannels().isEmpty()) {
                filter.addTerm(ChannelTerm.ofIds(getFilterContext().getChannels()));
            } else {
                ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
                List list;
                switch (getFilterContext().getChannelType()) {
                    case CATCHUP:

                        list = holder.getChannelMediaListCatchup();
                        // An empty holder list adds no channel term, leaving the query without a
                        // channel limit.
                        if (!list.isEmpty()) {
                            filter.addTerm(ChannelTerm.ofChannels(list));
                        }

                        break;
                    case RETV:

                        list = holder.getChannelMediaListReTV();
                        if (!list.isEmpty()) {
                            filter.addTerm(ChannelTerm.ofChannels(list));
                        }

                        break;
                    // Any other channel type adds no channel term either.
                    default:

                        break;
                }
            }

            return HalRequest.builder()
                    .method(HalRequest.Method.POST)
                    .path(getMediaQueryLink().getHref())
                    .body(filter)
                    .transform(new BucketPageTransform(getActivity()))
                    .build().toLoader(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here is paired with unregistering in onDestroy, which runs before the
        // superclass tears down. Both must stay in step with the fragment's lifetime.
        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy keeps the listener removed while the fragment is
        // still in its destroy step.
        ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onProgramsUpdated() {
        // We don't need to handle updated events on this screen
    }

    @Override
    public void onProgramsDeleted() {
        // A deletion can remove recordings already on screen, so the whole grid is invalidated.
        invalidate();
    }
}
