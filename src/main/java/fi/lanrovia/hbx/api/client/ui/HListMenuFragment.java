/*
 * Builds a home screen of horizontal media rows (live TV, radio, movies, purchased movies, series,
 * favorite recordings, popular recordings, most recorded programs and a promo banner) and routes
 * taps to detail, list or playback screens. init loads the media root (task id 0). Its completion
 * in onAsyncHALContentTaskDone starts one content task per row, each with its own numeric id. Each
 * later completion comes back to the same method, which uses that id to install the task-built
 * adapter in the matching RecyclerView and to save the row's "find more" link for onClick. Detail
 * screens are opened with request code 3, and onActivityResult turns their result into playback
 * through mPlaybackStarter, using detailRecording, which onMediaItemClick stores.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.common.base.Strings;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment;
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity;
import fi.lanrovia.hbx.api.client.ui.listener.RecyclerItemClickListener;
import fi.lanrovia.hbx.api.client.ui.vod.MovieActivity;
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity;
import fi.lanrovia.hbx.api.client.util.HorizontalSpacer;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.Predicates.ChannelPlayableOnDevicePredicate;
import fi.lanrovia.hbx.api.hal.data.adapters.ProgramMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayerService;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Menu fragment showing media sections as horizontal lists.
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HListMenuFragment
        extends MainFragment
        implements View.OnClickListener,
        ChannelMediaHolder.CategorySetChangedListener,
        RRRecyclerViewAdapter.OnItemClickListener
{
    private static final String TAG = HListMenuFragment.class.getSimpleName();

    /**
     * Assigned near the end of onCreateView, after the row lists are wired. It is used by
     * setArchiveVisibility, updateCategoryFilters and the purchased-movies handling, so those only
     * work once the view has been created.
     */
    private View rootView;
    /**
     * The "find more" links below start as null and are filled from each row's query result in
     * onAsyncHALContentTaskDone. onClick ignores a header tap until its link has arrived.
     */
    private Link archiveLink;
    private Link popularTodayLink;
    private Link popularThisWeekLink;
    private Link popularAllTimeLink;
    private Link moviesLink;
    private Link seriesLink;
    private Link mostRecordedLink;
    private Link radioLink;
    /** The recording whose details were opened last (request 3). */
    private RecordingProgramMedia detailRecording;
    
    /**
     * Any of these lists may be null when the inflated layout has no view with the matching id.
     * Each loader and handler checks for that, except the live TV list, which is used without a
     * check.
     */
    private RecyclerView liveTvList;
    private RecyclerView radioList;
    private RecyclerView moviesList;
    private RecyclerView seriesList;
    private RecyclerView archiveList;
    private RecyclerView purchasedMoviesList;
    private RecyclerView popularTodayList;
    private RecyclerView popularThisWeekList;
    private RecyclerView popularAllTimeList;
    private RecyclerView mostRecordedList;

    /**
     * Set to null in onCreateView when the recommended section is disabled, which makes task 7's
     * result skip the promo setup.
     */
    private ViewPager promoPager;
    private CategoryFilterFragment categoryFilterFragment;

    /**
     * Three fetchers, each sized for its image type. They are created once in onCreate and shared
     * by every task and adapter that shows that kind of image.
     */
    private ImageFetcher channelImageFetcher;
    private ImageFetcher vodImageFetcher;
    private ImageFetcher recordingImageFetcher;
    
    private int channelImageWidth;
    private int channelImageHeight;
    private int thumbnailWidth;
    private int thumbnailHeight;

    private int recordingThumbnailWidth;
    private int recordingThumbnailHeight;

    /**
     * Two different adapter classes share this simple name. The live TV one is imported and built
     * locally, while the radio one comes from the hal adapters package and is produced by task 6.
     */
    private ChannelMediaRVAdapter channelAdapter;
    private fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter radioAdapter;

    /**
     * The popularity filters are built once, when the fragment instance is created, so their time
     * windows do not move while it lives. This one covers everything from the epoch up to the
     * creation moment.
     */
    private MediaQueryFilter popularAllTimeFilter = new MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(OrderTerm.POPULARITY)
            .setTimeInterval(0L, (new DateTime()).getMillis())
            .setView(MediaQueryFilter.MediaView.FULL);

    /**
     * Joda day-of-week 1 is Monday, so the window runs from this week's Monday 00:00 to the next
     * Monday 00:00. For example, an instance created on a Wednesday afternoon queries Monday 00:00
     * to the following Monday 00:00.
     */
    private MediaQueryFilter popularThisWeekFilter = new MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(OrderTerm.POPULARITY)
            .setTimeInterval((new DateTime()).withDayOfWeek(1).withTimeAtStartOfDay().getMillis(),
                    (new DateTime()).withDayOfWeek(1).withTimeAtStartOfDay().plusWeeks(1).getMillis())
            .setView(MediaQueryFilter.MediaView.FULL);

    /**
     * The window runs from today's midnight to tomorrow's midnight, measured in the device's
     * default time zone.
     */
    private MediaQueryFilter popularTodayFilter = new MediaQueryFilter()
            .addTerm(MediaProfileTerm.RECORDING)
            .addTerm(OrderTerm.POPULARITY)
            .setTimeInterval((new DateTime()).withTimeAtStartOfDay().getMillis(),
                    (new DateTime()).withTimeAtStartOfDay().plusDays(1).getMillis())
            .setView(MediaQueryFilter.MediaView.FULL);

    /**
     * Programs from the creation moment to the end of the day, grouped by title and ordered by how
     * often they are recorded. For example, an instance created at 20:30 covers 20:30 up to 00:00
     * the next day.
     */
    private MediaQueryFilter mostRecordedFilter = new MediaQueryFilter()
            .addTerm(MediaProfileTerm.PROGRAM)
            .addTerm(OrderTerm.MOST_RECORDED)
            .addTerm(GroupingTerm.TITLE)
            .setTimeInterval((DateTime.now()).getMillis(),
                    (new DateTime()).withTimeAtStartOfDay().plusDays(1).getMillis())
            .setView(MediaQueryFilter.MediaView.FULL);

    /**
     * Shows or hides the archive header, list and separator together. This is driven by whether
     * the favorite recordings query (task 3) returned any items.
     */
    @SuppressWarnings("ResourceType")
    private void setArchiveVisibility(int visibility) {
        int[] archiveComponenents = new int[] {R.id.llArchive, R.id.hlist_archive, R.id.archive_separator};
        // Ids missing from the current layout give null and are skipped, so layouts without some
        // of these parts still work.
        for(int i : archiveComponenents) {
            View view = rootView.findViewById(i);
            if(view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Opens the recordings list for a section. The query href goes directly on the intent as
     * "content_data_uri", while the optional title is nested in a Bundle under
     * "activity_settings_array". Either one is left out when null.
     */
    private void openRecordingsList(Link uri, String title) {
        Intent intent = new Intent(getActivity(), RecordingsListActivity.class);

        Bundle activityExtras = new Bundle();

        if(uri != null) {
            intent.putExtra("content_data_uri", uri.getHref());
        }

        if(title != null) {
            activityExtras.putString("activity_name", title);
        }

        intent.putExtra("activity_settings_array", activityExtras);

        startActivity(intent);
    }

    /**
     * Starts a recordings query against the media query URL with the given filter. The result
     * comes back to onAsyncHALContentTaskDone as a RecordingsMediaRVAdapter under taskId, which is
     * 8, 9 or 10 for the popular rows.
     */
    private void loadRecordings(MediaQueryFilter filter, int taskId) {
        RRAsyncHALContentTask getRecordingsTask = new RRAsyncHALContentTask(
                RecordingsMediaRVAdapter.class,
                this,
                new MediaLayoutSelector(R.layout.recording_program_item),
                mHalResourceTransformFactory.getListTransformForClass(),
                taskId);
        getRecordingsTask.setImageFetcher(recordingImageFetcher);
        getRecordingsTask.setFilter(filter);
        getRecordingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(getContext()));
    }

    /**
     * Installs a CategoryFilterFragment in the category container when the resource flag enables
     * channel category filters; otherwise it hides the container. isAdded guards getResources and
     * the child fragment manager, because onCategoriesUpdated can arrive while the fragment is not
     * attached.
     */
    private void updateCategoryFilters() {
        if(isAdded()) {
            try {
                boolean useRemoteCategories = getResources().getBoolean(R.bool.uses_channel_category_filters);
                View categoryContainer = rootView.findViewById(R.id.channel_categories_container);
                if (useRemoteCategories && categoryContainer != null) {
                    // Each call makes a new fragment and replaces any previous one, so repeated
                    // category updates do not stack fragments.
                    categoryFilterFragment = CategoryFilterFragment.newInstance(false, R.layout.generic_fragment_list, false, 0);
                    try {
                        // commit can throw IllegalStateException after the host has saved its
                        // state. That exception is caught here so the container is still made
                        // visible.
                        getChildFragmentManager().beginTransaction().replace(categoryContainer.getId(), categoryFilterFragment).commit();
                    } catch (IllegalStateException e) {
                        e.getMessage();
                    }
                    categoryContainer.setVisibility(View.VISIBLE);
                } else if(categoryContainer != null) {
                    categoryContainer.setVisibility(View.GONE);
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "unable to set categories fragment", e);
            }
        }
    }

    /**
     * Factory used by the host. The fragment takes no arguments.
     */
    public static MainFragment newInstance() {
        return new HListMenuFragment();
    }

    /**
     * Requests the HAL media root as task 0. Its completion fans out into every other row query.
     */
    public void getMediaData() {
        AsyncHALContentTask task = new AsyncHALContentTask(this, 0);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(getActivity()), getString(R.string.hal_media));
    }

    @Override
    public void init() {
        getMediaData();
    }

    /**
     * Handles results from the detail screens, all started with request code 3.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is used by every detail activity started from onMediaItemClick. A
        // successful result names the channel and, for a program or recording, its start time:
        // they are found again and handed to the playback starter.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            // The channel is looked up in the shared ChannelMediaHolder. It is null when the id is
            // missing or unknown.
            ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(data.getStringExtra("channel_id"));
            // A recording's details name the recording that was opened, which the guide may not hold.
            ProgramMedia program = !data.hasExtra("program_index") ? null : detailRecording != null ? detailRecording
                    : channel == null ? null : channel.getProgram(new DateTime(data.getStringExtra("program_index")));
            // A program found this way is played as a program or recording session. Without
            // "program_index" and with a known channel, the channel itself is played. A
            // "program_index" that resolves to nothing starts no playback.
            if (program instanceof RecordingProgramMedia) {
                mPlaybackStarter.createPlaybackIntent((RecordingProgramMedia) program, R.id.async_task_create_playback_session);
            } else if (program != null) {
                mPlaybackStarter.createPlaybackIntent(program, R.id.async_task_create_playback_session);
            } else if (channel != null && !data.hasExtra("program_index")) {
                mPlaybackStarter.createPlaybackIntent(channel);
            }
        }
    }

    /**
     * Central callback for every content task. The id picks the row, and data is the adapter the
     * task built from the class it was given. It returns false when the fragment is leaving or the
     * server sent nothing, and true after a row has been handled.
     */
    @Override
    public boolean onAsyncHALContentTaskDone(final int id, ReadableRepresentationAdapter data, ReadableRepresentation halRepresentation) {
        // The superclass is notified before the early returns, so it sees every completion, even
        // one for a fragment that is going away.
        super.onAsyncHALContentTaskDone(id, data, halRepresentation);

        // Results can arrive after the fragment was detached or while it is being removed.
        // Touching views or resources then would fail, so the result is dropped.
        if(getActivity() == null || isRemoving()) {
            return false;
        }

        // Only ids listed in SKIP_NULL_CHECK_TASKS may continue with a null representation. Every
        // other id shows a toast and stops here, because each case reads from halRepresentation.
        if(!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(id) && halRepresentation == null) {
            Toast.makeText(getActivity(), R.string.error_server_no_data, Toast.LENGTH_LONG).show();
            return false;
        }

        switch(id) {
            case 0:
                // Media root loaded.
                List<Link> content = halRepresentation.getLinksByRel("xrtv:choices");

                for(Link choice: halRepresentation.getLinksByRel("xrtv:choices")) {
                    // The whole choice name must be exactly "profile:vd". Each such choice starts
                    // a promo request (task 7) for its href plus the media view suffix.
                    if (choice.getName().matches("profile:vd")) {
                        // Resolve promo content.
                        new AsyncHALContentTask(this, 7)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, choice.getHref() + getString(R.string.hal_media_view_link));
                    }
                }

                // Get content for views.
                Link queryForm = halRepresentation.getLinkByRel(getString(R.string.xrtv_query_form));

                // Get MOVIES.
                RRAsyncHALContentTask getMoviesTask = new RRAsyncHALContentTask(VodMediaRVAdapter.class,
                        this,
                        new MediaLayoutSelector().addClassView(VodMedia.class, R.layout.media_item_with_plot),
                        mHalResourceTransformFactory.getListTransformForClass(),
                        1);
                // Movies row (task 1). The latest partial VOD items are narrowed by optional
                // provider and genre resource strings; an empty string leaves that term out.
                getMoviesTask.setImageFetcher(vodImageFetcher);
                MediaQueryFilter vodFilter = new MediaQueryFilter(halRepresentation);

                // When the flag is set, an "open service" access term is added as a "should"
                // clause.
                if(getResources().getBoolean(R.bool.show_only_playable_vod))    {
                    vodFilter.setAccessTerm("open service", "should");
                }

                vodFilter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND);
                vodFilter.setView(MediaQueryFilter.MediaView.PARTIAL);
                vodFilter.addTerm(OrderTerm.LATEST);

                if (!Strings.isNullOrEmpty(getString(R.string.hlist_vod_provider))) {
                    // A provider match is only preferred (SHOULD), whereas a genre match below is
                    // required (MUST).
                    vodFilter.addTerm(ProviderTerm.of(
                                    Collections.singletonList(getString(R.string.hlist_vod_provider))),
                            Logic.SHOULD);
                }
                if (!Strings.isNullOrEmpty(getString(R.string.hlist_vod_genre))) {
                    vodFilter.addTerm(CategoryTerm.of(
                                    Collections.singletonList(getString(R.string.hlist_vod_genre))),
                            Logic.MUST);
                }
                getMoviesTask.setFilter(vodFilter);
                getMoviesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryForm.getHref());


                //Get user's purchased VOD list
                if(purchasedMoviesList != null) {
                    // Purchased movies (task 12) use a full view with a "vod" access term. The
                    // separate setProfile call is used here instead of addProfile.
                    MediaQueryFilter purchasedVodFilter = new MediaQueryFilter(halRepresentation);

                    purchasedVodFilter.setView(MediaQueryFilter.MediaView.FULL);

                    purchasedVodFilter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND);
                    purchasedVodFilter.setAccessTerm("vod", "should");

                    RRAsyncHALContentTask getFavoriteMoviesTask = new RRAsyncHALContentTask(VodMediaRVAdapter.class,
                            this,
                            new MediaLayoutSelector().addClassView(VodMedia.class, R.layout.media_item_with_plot),
                            mHalResourceTransformFactory.getListTransformForClass(),
                            12);
                    getFavoriteMoviesTask.setImageFetcher(vodImageFetcher);
                    getFavoriteMoviesTask.setFilter(purchasedVodFilter);
                    getFavoriteMoviesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryForm.getHref());

                }

                // Get SERIES.
                if(seriesList != null) {
                    Link queryForm2 = halRepresentation.getLinkByRel(getString(R.string.xrtv_query_form));

                    // Series row (task 2). BucketListTransform groups results, so the adapter
                    // mixes VodMedia items and MediaBucket items, and each kind has its own
                    // layout.
                    RRAsyncHALContentTask getSeriesTask = new RRAsyncHALContentTask(
                            VodMediaRVAdapter.class,
                            this,
                            new MediaLayoutSelector().addClassView(VodMedia.class, R.layout.media_item_with_plot).addClassView(MediaBucket.class, R.layout.media_bucket_item),
                            new BucketListTransform(getActivity()),
                            2);
                    getSeriesTask.setImageFetcher(vodImageFetcher);
                    MediaQueryFilter seriesFilter = new MediaQueryFilter(halRepresentation);

                    if(getResources().getBoolean(R.bool.show_only_playable_vod))    {
                        seriesFilter.setAccessTerm("open service", "should");
                    }

                    seriesFilter.addProfile(MediaProfileTerm.VIDEO_ON_DEMAND);
                    // Grouping by series is what makes the transform produce buckets, which
                    // onBucketItemClick then opens.
                    seriesFilter.addTerm(GroupingTerm.SERIES);
                    seriesFilter.setView(MediaQueryFilter.MediaView.PARTIAL);
                    seriesFilter.addTerm(OrderTerm.POPULARITY);
                    if (!Strings.isNullOrEmpty(getString(R.string.hlist_series_provider))) {
                        seriesFilter.addTerm(ProviderTerm.of(
                                        Collections.singletonList(getString(R.string.hlist_series_provider))),
                                Logic.SHOULD);
                    }
                    if (!Strings.isNullOrEmpty(getString(R.string.hlist_series_genre))) {
                        seriesFilter.addTerm(CategoryTerm.of(
                                        Collections.singletonList(getString(R.string.hlist_series_genre))),
                                Logic.MUST);
                    }
                    getSeriesTask.setFilter(seriesFilter);
                    getSeriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryForm2.getHref());
                }

                // The three popular rows share loadRecordings and differ only in their prebuilt
                // filters and task ids 8, 9 and 10.
                if (popularTodayList != null) {
                    loadRecordings(popularTodayFilter, 8);
                }
                if (popularThisWeekList != null) {
                    loadRecordings(popularThisWeekFilter, 9);
                }
                if (popularAllTimeList != null) {
                    loadRecordings(popularAllTimeFilter, 10);
                }

                // Most recorded row (task 11) queries the media query URL, groups by title and
                // shows program items or program buckets.
                if (mostRecordedList != null) {
                    MediaQueryFilter filter = mostRecordedFilter;
                    ImageFetcher imageFetcher = channelImageFetcher;
                    RRAsyncHALContentTask task = new RRAsyncHALContentTask(
                            ProgramMediaRVAdapter.class,
                            this,
                            new MediaLayoutSelector(R.layout.program_hlist_item)
                                    .addClassView(MediaBucket.class, R.layout.program_bucket_item),
                            new BucketListTransform(getActivity()),
                            11);
                    task.setImageFetcher(imageFetcher);
                    task.setFilter(filter);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getMediaQueryUrl(getContext()));
                }

                if (radioList != null) {

                    // Radio uses the plain query link rather than the query form, and it sends the
                    // filter as a raw JSON body through setJsonData.
                    Link queryLink = halRepresentation.getLinkByRel(getString(R.string.xrtv_query));

                    MediaQueryFilter radioFilter = new MediaQueryFilter();

                    radioFilter.setView(MediaQueryFilter.MediaView.FULL);
                    radioFilter.addProfile(MediaProfileTerm.CHANNEL);
                    radioFilter.setChannelTypeTerm("radio", "must");
                    // "__this__" as player value asks for channels playable on this player, as a
                    // preference only.
                    radioFilter.setPlayerTerm("__this__", "should");

                    RRAsyncHALContentTask getChannelsTask = new RRAsyncHALContentTask(
                            fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter.class,
                            this,
                            new MediaLayoutSelector(R.layout.channel_item_square),
                            mHalResourceTransformFactory.getListTransformForClass(ChannelMedia.class),
                            6);
                    getChannelsTask.setImageFetcher(channelImageFetcher);
                    getChannelsTask.setJsonData(radioFilter.toString());
                    getChannelsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryLink.getHref());
                }
                // The favorite recordings row (task 3) is requested on every root load, without a
                // null check on archiveList. Its result decides whether the archive section stays
                // visible.
                Link queryLink = halRepresentation.getLinkByRel(getString(R.string.xrtv_query_form));

                // Favorites are recordings from the epoch to now, newest first and grouped by
                // title, so repeated episodes collapse into buckets.
                MediaQueryFilter filter = new MediaQueryFilter()
                        .setTimeInterval(0L, (new DateTime()).getMillis())
                        .setView(MediaQueryFilter.MediaView.FULL)
                        .addProfile(MediaProfileTerm.RECORDING)
                        .addTerm(RecordSubscriptionTerm.FAVORITE)
                        .addTerm(OrderTerm.LATEST)
                        .addTerm(GroupingTerm.TITLE);
                MediaLayoutSelector layoutSelector = new MediaLayoutSelector(R.layout.recording_program_item);
                layoutSelector.addClassView(MediaBucket.class, R.layout.recording_bucket_item);
                RRAsyncHALContentTask getRecordingsTask = new RRAsyncHALContentTask(
                        RecordingsMediaRVAdapter.class,
                        this,
                        layoutSelector,
                        new BucketListTransform(getActivity()),
                        3);
                getRecordingsTask.setImageFetcher(recordingImageFetcher);
                getRecordingsTask.setFilter(filter);
                getRecordingsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, queryLink.getHref());

                break;
            case 1:
                // Movies loaded.
                VodMediaRVAdapter moviesAdapter = (VodMediaRVAdapter) data;
                moviesAdapter.setOnClickListener(this);
                // Each row is kept hidden until its adapter arrives and is made visible here, so
                // an empty frame never appears before the data does.
                moviesList.setAdapter(moviesAdapter);
                moviesList.setVisibility(View.VISIBLE);
                // Store find more link.
                moviesLink = halRepresentation.getResourceLink();
                break;
            case 2:
                // Series loaded.
                VodMediaRVAdapter seriesAdapter = (VodMediaRVAdapter) data;
                seriesAdapter.setOnClickListener(this);
                seriesList.setAdapter(seriesAdapter);
                seriesList.setVisibility(View.VISIBLE);
                // Store find more link.
                seriesLink = halRepresentation.getResourceLink();
                break;
            case 7:
                // Show promo banner.
                if(promoPager != null) {
                    // This assumes a PromoViewPagerFragment is already present in the promo
                    // container.
                    PromoViewPagerFragment promoFragment = (PromoViewPagerFragment) getChildFragmentManager().findFragmentById(R.id.promo_container);
                    // The promo filter is built from the fragment and the representation. It is
                    // then limited to VOD and handed over together with the query form link, so
                    // the promo fragment loads its own items.
                    MediaQueryFilter promoFilter = new MediaQueryFilter(promoFragment, halRepresentation);
                    promoFilter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND);
                    promoFragment.setVodRecommendedFilter(halRepresentation.getLinkByRel(getString(R.string.xrtv_query_form)), promoFilter);
                }
                break;
            case 3:
                // Recordings loaded; falls through to the shared recording list setup.
                archiveLink = halRepresentation.getResourceLink();

                archiveList.setVisibility(View.VISIBLE);
                RecordingsMediaRVAdapter recordingsMediaRVAdapter = (RecordingsMediaRVAdapter) data;
                // An empty favorites result hides the whole archive section through
                // setArchiveVisibility.
                setArchiveVisibility(recordingsMediaRVAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
                archiveList.setAdapter(recordingsMediaRVAdapter);
            case 8:
            case 9:
            case 10:

                ((RecordingsMediaRVAdapter) data).setChannelImageFetcher(ImageFetcherHelper.getImageFetcher(getActivity(),
                        (int) getResources().getDimension(R.dimen.channel_image_width),
                        (int) getResources().getDimension(R.dimen.channel_image_width)));
                ((RecordingsMediaRVAdapter) data).setOnClickListener(this);
                // Only the popular rows need a link and a list chosen by id here; the favorites
                // row has already stored its own link above.
                switch (id) {
                    case 8:
                        popularTodayLink = halRepresentation.getResourceLink();
                        popularTodayList.setAdapter((RecordingsMediaRVAdapter) data);
                        break;
                    case 9:
                        popularThisWeekLink = halRepresentation.getResourceLink();
                        popularThisWeekList.setAdapter((RecordingsMediaRVAdapter) data);
                        break;
                    case 10:
                        popularAllTimeLink = halRepresentation.getResourceLink();
                        popularAllTimeList.setAdapter((RecordingsMediaRVAdapter) data);
                        break;
                }

                break;
            case 6:
                // Radio channels loaded.
                radioLink = halRepresentation.getResourceLink();
                // Taps on radio items are handled by the touch listener from onCreateView, which
                // reads the adapter stored here.
                radioList.setVisibility(View.VISIBLE);
                radioAdapter = (fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter) data;
                radioList.setAdapter(radioAdapter);
                break;
            case 11:
                // Most recorded programs loaded.
                ((ProgramMediaRVAdapter) data).setChannelImageFetcher(channelImageFetcher);
                ((ProgramMediaRVAdapter) data).setOnClickListener(this);
                mostRecordedLink = halRepresentation.getResourceLink();
                mostRecordedList.setAdapter((ProgramMediaRVAdapter) data);
                break;
            case 12:
                // Purchased movies loaded.
                moviesAdapter = (VodMediaRVAdapter) data;
                moviesAdapter.setOnClickListener(this);
                purchasedMoviesList.setAdapter(moviesAdapter);
                // The purchased-movies container is hidden when nothing has been bought, so the
                // section appears only with content.
                if(moviesAdapter.getItemCount() == 0)  rootView.findViewById(R.id.ll_purchased_container).setVisibility(View.GONE);
                else rootView.findViewById(R.id.ll_purchased_container).setVisibility(View.VISIBLE);
                break;
        }
        return true;
    }

    /**
     * Registering here pairs with the unregister in onDetach, so the shared holder never keeps the
     * fragment after it leaves its activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        ChannelMediaHolder.getInstance().registerCategorySetChangedListener(this);
    }

    /**
     * A bucket whose first top hit is a program or recording opens the recordings list, titled by
     * the bucket name. Any other bucket, such as a series, opens SeriesActivity.
     */
    @Override
    public void onBucketItemClick(View view, MediaBucket bucket, int id) {
        if(bucket.getTopHitList().get(0) instanceof RecordingProgramMedia ||
                bucket.getTopHitList().get(0) instanceof ProgramMedia) {
            openRecordingsList(bucket.getMediaLink(), bucket.getName());
        } else {
            Intent seriesIntent = new Intent(getActivity(), SeriesActivity.class);
            seriesIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            // The season media link is preferred when it is present; otherwise the bucket's
            // general media link is used.
            seriesIntent.putExtra("activity_base_url", ((bucket.getOptionalSeasonMediaLink().isPresent()) ? bucket.getOptionalSeasonMediaLink().get().getHref() : bucket.getMediaLink().getHref()));
            // NEW_TASK is added only for bucket taps, not for the "more series" path in onClick.
            seriesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(seriesIntent);
        }
    }

    /**
     * Called by ChannelMediaHolder when its category set changes, which rebuilds the category
     * filter fragment.
     */
    @Override
    public void onCategoriesUpdated() {
        updateCategoryFilters();
    }

    /**
     * Header and "more" views were given this listener in onCreateView. Items of the live TV
     * adapter also report here, carrying their view holder as the tag.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.llLiveTV:
                Intent tabloidIntent = new Intent(getActivity(), TabloidEpgActivity.class);
                startActivity(tabloidIntent);
                break;
            case R.id.llArchive:
            case R.id.llRecordings:
            case R.id.moreArchive:
                // Three different views all open the same favorites archive. Nothing happens until
                // task 3 has delivered archiveLink.
                if(archiveLink != null) {
                    openRecordingsList(archiveLink, null);
                }
                break;
            case R.id.llPopularToday:
                if(popularTodayLink != null) {
                    openRecordingsList(popularTodayLink, null);
                }
                break;
            case R.id.llPopularThisWeek:
                if(popularThisWeekLink != null) {
                    openRecordingsList(popularThisWeekLink, null);
                }
                break;
            case R.id.llPopularAllTime:
                if(popularAllTimeLink != null) {
                    openRecordingsList(popularAllTimeLink, null);
                }
                break;
            case R.id.llMovies:
            case R.id.moreMovies:
                if(moviesLink != null) {
                    // Movies open as a document at the movies query href that task 1 stored.
                    Intent movieIntent = new Intent(getActivity(), MovieActivity.class);
                    movieIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    movieIntent.putExtra("activity_base_url", moviesLink.getHref());
                    startActivity(movieIntent);
                }
                break;
            case R.id.moreSeries:
                if(seriesLink != null) {
                    Intent seriesIntent = new Intent(getActivity(), SeriesActivity.class);
                    seriesIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    seriesIntent.putExtra("activity_base_url", seriesLink.getHref());
                    startActivity(seriesIntent);
                }
                break;
            case R.id.llRadio:
                if(radioLink != null) {
                    // RadioActivity receives the radio query href as its content URI.
                    Intent radioIntent = new Intent(getActivity(), RadioActivity.class);
                    radioIntent.putExtra("content_data_uri", radioLink.getHref());
                    startActivity(radioIntent);
                }
                break;
            default:
                Object tag = view.getTag();
                // Only live TV channel items carry a ChannelViewHolder tag, so any other unknown
                // id is ignored.
                if(tag instanceof ChannelMediaRVAdapter.ChannelViewHolder) {
                    ChannelMedia channelMedia = ((ChannelMediaRVAdapter.ChannelViewHolder)tag).channelMedia;
                    mPlaybackStarter.createPlaybackIntent(channelMedia);
                }
                break;
        }
    }

    /**
     * Image sizes are read once in pixels and the three image fetchers are built here.
     * onCreateView and the tasks rely on these fetchers being ready.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        channelImageWidth = getResources().getDimensionPixelSize(R.dimen.channel_image_width);
        channelImageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_width);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_height);
        recordingThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_height);
        recordingThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_width);

        channelImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), channelImageWidth, channelImageHeight);
        // Channel images are set to uniform sizing, unlike the VOD and recording fetchers.
        channelImageFetcher.setUniform(true);
        vodImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), thumbnailWidth, thumbnailHeight);
        recordingImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), recordingThumbnailWidth, recordingThumbnailHeight);
    }

    /**
     * Inflates the layout, wires the header clicks, sets up every present list as a horizontal row
     * and installs the live TV adapter right away. Every other row waits for its task result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_hlistmenu, container, false);

        // Set links.
        int[] links = new int[] {R.id.llMovies, R.id.llArchive, R.id.llRecordings, R.id.llPopularToday, R.id.llPopularThisWeek, R.id.moreMovies, R.id.moreSeries, R.id.moreArchive, R.id.llLiveTV, R.id.llRadio, R.id.llPopularAllTime};
        for(int viewId : links) {
            View v = rootView.findViewById(viewId);
            if(v != null) {
                v.setOnClickListener(this);
            }
        }
        // We need following lists.

        liveTvList = (RecyclerView) rootView.findViewById(R.id.hlist_live_tv);
        moviesList = (RecyclerView) rootView.findViewById(R.id.hlist_movies);
        archiveList = (RecyclerView) rootView.findViewById(R.id.hlist_archive);
        radioList = (RecyclerView) rootView.findViewById(R.id.hlist_radio);
        popularTodayList = (RecyclerView) rootView.findViewById(R.id.hlist_archive_popular_today);
        popularThisWeekList = (RecyclerView) rootView.findViewById(R.id.hlist_archive_popular_this_week);
        popularAllTimeList = (RecyclerView) rootView.findViewById(R.id.hlist_archive_popular_all_time);
        purchasedMoviesList = (RecyclerView) rootView.findViewById(R.id.hlist_movies_purchased);
        seriesList = (RecyclerView) rootView.findViewById(R.id.hlist_series);
        mostRecordedList = (RecyclerView) rootView.findViewById(R.id.hlist_popular_most_recorded);

        RecyclerView[] viewList = new RecyclerView[]{liveTvList, moviesList, radioList, archiveList, popularTodayList, popularThisWeekList, popularAllTimeList, purchasedMoviesList, seriesList, mostRecordedList};

        // Each list gets its own LinearLayoutManager, because one manager cannot be shared between
        // RecyclerViews. A left-padding spacer is added to each.
        for (RecyclerView list : viewList) {
            if (list != null) {
                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                llm.setOrientation(LinearLayoutManager.HORIZONTAL);
                list.addItemDecoration(new HorizontalSpacer(getResources().
                        getDimensionPixelSize(R.dimen.horizontal_list_padding_left)));
                list.setLayoutManager(llm);
            }
        }

        // Install EPG adapter for live tv list.
        channelAdapter = new ChannelMediaRVAdapter(getActivity(), R.layout.channel_item_top_poster, channelImageFetcher, new ChannelPlayableOnDevicePredicate());
        channelAdapter.setOnClickListener(this);
        liveTvList.setAdapter(channelAdapter);
        liveTvList.setVisibility(View.VISIBLE);

        if(radioList != null) {
            // Radio taps bypass the adapter click listener. An item with a playback URI starts the
            // media player service with the play-radio action and that URI.
            radioList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    ChannelMedia item = radioAdapter.getItem(position);
                    if (item != null && item.hasPlaybackUri()) {
                        getActivity().startService(new Intent(LanroviaMediaPlayerService.ACTION_PLAY_RADIO,
                                Uri.parse(item.getPlaybackUri().getHref()), getActivity(), LanroviaMediaPlayerService.class));
                    }
                }
            }));
        }

        // The field must be set before updateCategoryFilters, which looks up the category
        // container through it.
        this.rootView = rootView;

        updateCategoryFilters();

        // View pager for promo banner.
        promoPager = (ViewPager) rootView.findViewById(R.id.promo_content_view_pager);
        if (promoPager != null) {
            // When the recommended section is off, the pager is hidden and nulled, so later promo
            // results are ignored.
            if (getResources().getBoolean(R.bool.enable_recommended_section)) {
                promoPager.setVisibility(View.VISIBLE);
            } else {
                promoPager.setVisibility(View.GONE);
                promoPager = null;
            }
        }

        // Scroll fade is set up only if the layout has the observable scroll view. This assumes
        // the host activity is a DataAccessActivity.
        if(rootView.findViewById(R.id.observableScrollView) != null) {
            ((DataAccessActivity) getActivity()).getCustomActionBar().setUpScrollFade(rootView, R.id.observableScrollView);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        
        ChannelMediaHolder.getInstance().unregisterCategorySetChangedListener(this);
    }

    /**
     * Every detail screen is started with request code 3, which onActivityResult handles.
     * detailRecording is overwritten on each click and cleared for anything that is not a
     * recording, so it always reflects the latest click.
     */
    @Override
    public void onMediaItemClick(View view, Media media, int id) {
        detailRecording = media instanceof RecordingProgramMedia ? (RecordingProgramMedia) media : null;
        if(media instanceof VodMedia) {
            // Start details activity for VOD.
            VodMedia vodMedia = (VodMedia) media;

            Intent details;

            if(vodMedia != null) {
                details = new Intent(getActivity(), MovieDetailActivity.class);
                details.putExtra("media_item_id", id);
                details.putExtra("media_item_link", vodMedia.getResourceHref());

                startActivityForResult(details, 3);
            }

        } else if(media instanceof RecordingProgramMedia) {
            RecordingProgramMedia recording = (RecordingProgramMedia) media;
                Intent details = new Intent(getActivity(), RecordingDetailActivity.class);
                details.putExtra(RecordingDetailFragment.ARG_ITEM_URI, recording.getResourceHref());
                details.putExtra("content_title", recording.getTitle());
                startActivityForResult(details, 3);
        } else if(media instanceof ProgramMedia) {

            ProgramMedia programMedia = (ProgramMedia) media;
            Intent intent = new Intent(getActivity(), ProgramDetailActivity.class);
            intent.putExtra("media_resource", programMedia.getResourceHref());
            intent.putExtra("channel_id", programMedia.getChannelId());
            // The program start time is passed in milliseconds as the program index, along with
            // the channel id, so the result can name the same program.
            intent.putExtra("program_index", programMedia.mStartTime.getMillis());
            startActivityForResult(intent, 3);
        }
    }

    /**
     * The live TV adapter's seconds timer runs only between onStart and onStop, so it stops while
     * the fragment is not visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(channelAdapter != null) {
            channelAdapter.startSecTimer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(channelAdapter != null) {
            channelAdapter.stopSecTimer();
        }
    }
}
