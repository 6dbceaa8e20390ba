/*
 * Supplies the recordings listing and defers its first load until the channel data it filters by
 * is available. createQuery asks for recordings grouped by title from the past year, ordered by
 * OrderTerm.LATEST. It can narrow them to favourites, to a search text, and to the catch-up or
 * ReTV channel lists held by the ChannelMediaHolder singleton. The fragment registers with that
 * singleton in onCreate and unregisters in onDestroy. doInitialQuery loads at once when it can;
 * otherwise onChannelsUpdated loads once the channel list is reported as loaded.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.PresenterSelector;

import com.google.common.collect.ImmutableList;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.BucketClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.listener.RecordingMediaClickListener;
import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.DummyPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.LinkPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaBucketPresenter;
import fi.lanrovia.hbx.api.client.tv.presenter.MediaImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.OrderedImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramChannelImageSelector;
import fi.lanrovia.hbx.api.client.tv.presenter.ProgramPresenter;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.IntervalTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;

import java.util.List;

import org.joda.time.DateTime;

public class RecordingAdapterFragment extends PaginatedAdapterFragment implements ChannelMediaHolder.ChannelSetChangedListener, ChannelMediaHolder.ProgramSetChangedListener
{
    /**
     * Set when doInitialQuery has loaded, and reset at the start of each doInitialQuery call.
     * onChannelsUpdated reads it so that a channel update does not load again after the initial
     * load.
     */
    private boolean initialQueryDone;

    public RecordingAdapterFragment()
    {
    }

    @Override
    public PresenterSelector createPresenterSelector()
    {
        Resources res = getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.tv_program_card_width);
        // Width uses getDimensionPixelSize, which rounds, while height uses
        // getDimensionPixelOffset, which truncates fractional pixels.
        int cardHeight = res.getDimensionPixelOffset(R.dimen.tv_program_card_height);

        OrderedImageSelector imgSelector;
        // The channel-based image selector comes first only for catch-up listings with the
        // tv_catchup_uses_channel_logos flag set; in every other case the media selector comes
        // first.
        if (getFilterContext().getChannelType() == FilterContext.ChannelType.CATCHUP && getResources().getBoolean(R.bool.tv_catchup_uses_channel_logos))
            imgSelector = new OrderedImageSelector(ImmutableList.of(new ProgramChannelImageSelector(), new MediaImageSelector()));
        else
            imgSelector = new OrderedImageSelector(ImmutableList.of(new MediaImageSelector(), new ProgramChannelImageSelector()));
        ClassPresenterSelector selector = new ClassPresenterSelector();
        selector.addClassPresenter(RecordingProgramMedia.class, new ProgramPresenter(imgSelector));
        // Receives the dimension resource IDs, not the pixel values read above.
        selector.addClassPresenter(TVLink.class, new LinkPresenter(R.dimen.tv_program_card_width, R.dimen.tv_program_card_height));
        selector.addClassPresenter(Dummy.class, new DummyPresenter(cardWidth, cardHeight));
        selector.addClassPresenter(MediaBucket.class, new MediaBucketPresenter(cardWidth, cardHeight, imgSelector));
        return selector;
    }

    public HalLoader createQuery(int pageNumber)
    {
        DateTime now = DateTime.now();
        // The interval is fixed relative to the moment of the call. At 18:00 it runs from 18:00 a
        // year earlier to 17:00 today, so the last hour is left out and each later page request
        // moves the window.
        MediaQueryFilter queryFilter = (new MediaQueryFilter()).addTerm(MediaProfileTerm.RECORDING)
                                                               .addTerm(GroupingTerm.TITLE)
                                                               .addTerm(OrderTerm.LATEST)
                                                               .addTerm(IntervalTerm.of(now.minusYears(1), now.minusHours(1)))
                                                               .setLimit(getPageSize())
                                                               .setPage(pageNumber);
        if (getFilterContext().isFavoritesOnly())
            queryFilter.addTerm(RecordSubscriptionTerm.FAVORITE);
        ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
        // Only CATCHUP and RETV restrict channels, and only when the holder's list for that type
        // is non-empty. An empty list, or any other channel type, adds no channel term.
        switch (getFilterContext().getChannelType()) {
            case CATCHUP:
                List catchupChannels = holder.getChannelMediaListCatchup();
                if (!catchupChannels.isEmpty())
                    queryFilter.addTerm(ChannelTerm.ofChannels(catchupChannels));
                break;
            case RETV:
                List retvChannels = holder.getChannelMediaListReTV();
                if (!retvChannels.isEmpty())
                    queryFilter.addTerm(ChannelTerm.ofChannels(retvChannels));
                break;
            default:
                break;
        }
        if (getFilterContext().getQuery() != null)
            queryFilter.addTerm(SearchTerm.of(getFilterContext().getQuery()));
        return HalRequest.builder()
                         .method(HalRequest.Method.POST)
                         .path(getMediaQueryLink())
                         .body(queryFilter)
                         .transform(new BucketPageTransform(getActivity()))
                         .build()
                         .toLoader(getActivity());
    }

    /**
     * Clears the flag first, so a call that cannot load leaves onChannelsUpdated free to load
     * later. Loading needs the fragment not to be postponed, and either channel type ANY or a
     * loaded channel list.
     */
    protected void doInitialQuery()
    {
        initialQueryDone = false;
        if (!isPostponed() && (getFilterContext().getChannelType() == FilterContext.ChannelType.ANY || ChannelMediaHolder.getInstance().isChannelListLoaded())) {
            initialQueryDone = true;
            load();
        }
    }

    public ClickListenerSelector getClickListenerSelector()
    {
        return ClickListenerSelector.builder()
                                    .addListener(RecordingProgramMedia.class, new RecordingMediaClickListener(this))
                                    .addListener(MediaBucket.class, new BucketClickListener(this, BucketClickListener.Type.RECORDING, getFilterContext()))
                                    .addListener(TVLink.class, new LinkClickListener(this))
                                    .build();
    }

    /**
     * Acts only for channel types other than ANY, once the channel list is loaded and before
     * doInitialQuery has loaded. This method does not set the flag, so until then every such
     * update calls load again.
     */
    public void onChannelsUpdated()
    {
        if (getFilterContext().getChannelType() != FilterContext.ChannelType.ANY && ChannelMediaHolder.getInstance().isChannelListLoaded() && !initialQueryDone) {
            load();
        }
    }

    public void onCreate(Bundle args)
    {
        super.onCreate(args);
        // Registers for both channel and program change events; onDestroy removes the same two
        // registrations.
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
        ChannelMediaHolder.getInstance().registerProgramSetChangedListener(this);
    }

    public void onDestroy()
    {
        // The listeners are unregistered before super.onDestroy, in reverse order of registration.
        ChannelMediaHolder.getInstance().unregisterProgramSetChangedListener(this);
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
        super.onDestroy();
    }

    /**
     * Marks the current pages invalid through the adapter; program updates, in contrast, cause no
     * action.
     */
    public void onProgramsDeleted()
    {
        invalidate();
    }

    public void onProgramsUpdated()
    {
    }
}
