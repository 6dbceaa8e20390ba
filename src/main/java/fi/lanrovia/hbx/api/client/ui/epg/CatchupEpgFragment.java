/*
 * Shows one catchup page with three lists: a channel strip, a strip of the last num_retv_days
 * dates counting back from today, and the programs of the selected channel on the selected day.
 * Choosing a channel or a date calls updateProgramList, which first filters the programs already
 * held for that channel in onProgramsUpdated, then asks EPGService to fetch that channel for the
 * day. The fragment listens to the selected ChannelMedia, so newly arrived programs rerun the same
 * filter. setChannelMedia moves that listener, and onDestroyView drops it. Play and detail buttons
 * are passed to the callbacks, which default to the hosting activity.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.displaybitmaps.util.ImageFetcher;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.DateTimeAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.RRRecyclerViewAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class CatchupEpgFragment
        extends DataAccessFragment
        implements View.OnClickListener,
        DateTimeAdapter.OnDateClickListener,
        RRRecyclerViewAdapter.OnItemClickListener,
        RecordingsMediaExpandableRVAdapter.RecordingButtonClickListener,
        ChannelMedia.ProgramSetChangedListener {

    public static final String ARG_INDEX = "channel_index";
    /**
     * ARG_VISIBLE_DATE holds epoch millis; ARG_MODE is read with a default of 1.
     */
    public static final String ARG_VISIBLE_DATE = "visible_date";
    public static final String ARG_MODE = "mode";

    private View rootView;
    private ImageFetcher imageFetcher;
    private ImageFetcher channelImageFetcher;

    /**
     * Values 0, 1 and 2 pick, in onCreate, the list from getFilteredChannelMediaList,
     * getChannelMediaListCatchup or getFilteredChannelMediaListReTV.
     */
    private int mode;

    private RecyclerView channelsRecycler;
    private RecyclerView datesRecycler;
    private RecyclerView programsRecycler;

    private LinearLayoutManager channelsLayoutManager;
    private LinearLayoutManager datesLayoutManager;
    private LinearLayoutManager programsLayoutManager;

    /**
     * Raw list from ChannelMediaHolder; its items are cast to ChannelMedia where used.
     */
    private List channelMediaList;
    /**
     * Selected channel. It is set only through setChannelMedia, so a non-null value is the channel
     * this fragment listens to.
     */
    private ChannelMedia channelMedia;
    private RecordingsMediaExpandableRVAdapter programsAdapter;
    /**
     * Dates from newest to oldest, rebuilt in each onCreateView.
     */
    private List dateList;

    private DateTimeFormatter dateFormatter;
    /**
     * Day whose programs are listed. onCreateView resets it to now, and onDateClick changes it.
     */
    private DateTime visibleDate;

    /**
     * Receives play, detail and bucket actions; when unset, onCreate falls back to the activity.
     */
    private ProgramCallbacksHandler.ProgramCallbacks callbacks;


    /**
     * Moves the program listener from the previous channel to the new one, so only the selected
     * channel reports updates. The argument must not be null, since the listener is registered on
     * it directly.
     */
    private void setChannelMedia(ChannelMedia channelMedia) {
        if (this.channelMedia != null) {
            this.channelMedia.unregisterProgramSetChangedListener(this);
        }
        channelMedia.registerProgramSetChangedListener(this);
        this.channelMedia = channelMedia;
    }

    public CatchupEpgFragment() {

    }

    /**
     * The image fetchers live only in fields, not in the arguments. A fragment recreated from its
     * arguments alone makes its own in onCreate.
     */
    public static CatchupEpgFragment newInstance(int channelIndex, Date visibleDate,
        ImageFetcher imageFetcher, ImageFetcher channelImageFetcher) {
        CatchupEpgFragment fragment = new CatchupEpgFragment();
        fragment.setImageFetcher(imageFetcher);
        fragment.setChannelImageFetcher(channelImageFetcher);
        Bundle args = new Bundle();
        args.putInt(CatchupEpgFragment.ARG_INDEX, channelIndex);
        args.putLong(CatchupEpgFragment.ARG_VISIBLE_DATE, visibleDate.getTime());

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * mode goes into the arguments. callbacks is held only in a field. With the shorter factory, or
     * in a fragment recreated from its arguments, onCreate takes the hosting activity instead.
     */
    public static CatchupEpgFragment newInstance(ProgramCallbacksHandler.ProgramCallbacks callbacks, int channelIndex,
                                          Date visibleDate, ImageFetcher imageFetcher, ImageFetcher channelImageFetcher,
                                          int mode) {
        // The mode goes into the bundle already attached by the shorter factory, so onCreate reads
        // it from the arguments.
        CatchupEpgFragment fragment = newInstance(channelIndex, visibleDate, imageFetcher, channelImageFetcher);
        fragment.getArguments().putInt(ARG_MODE, mode);
        fragment.callbacks = callbacks;
        return fragment;
    }


    @Override
    public void bucketMoreButtonClicked(View v, MediaBucket bucket) {
        // The bucket's more button is forwarded unchanged to the callbacks.
        callbacks.onOpenBucket(bucket);
    }


    @Override
    public void onBucketItemClick(View view, MediaBucket bucket, int position) {

    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onClick(View v) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        visibleDate = new DateTime(getArguments().getLong(ARG_VISIBLE_DATE));
        // A missing mode, as with the shorter factory, means 1.
        mode = getArguments().getInt(ARG_MODE, 1);
        if (callbacks == null) {
            // The hosting activity must implement ProgramCallbacks, or this cast throws.
            callbacks = (ProgramCallbacksHandler.ProgramCallbacks) getActivity();
        }
        // Both fetchers are built here whenever imageFetcher is missing, which replaces any
        // channel fetcher that was set.
        if (imageFetcher == null) {
            imageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_width),
                    getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_height));
            channelImageFetcher = ImageFetcherHelper.getImageFetcher(getActivity(), getResources().getDimensionPixelSize(R.dimen.channel_image_width),
                    getResources().getDimensionPixelSize(R.dimen.channel_image_height));
            channelImageFetcher.setUniform(true);
        }
        // Modes other than 0, 1 and 2 leave channelMediaList unset.
        switch (mode) {
            case 0:
                channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaList();
                break;
            case 1:
                channelMediaList = ChannelMediaHolder.getInstance().getChannelMediaListCatchup();
                break;
            case 2:
                channelMediaList = ChannelMediaHolder.getInstance().getFilteredChannelMediaListReTV();
                break;
            default:
                break;
        }

        // The resource value sets only the capacity; the dates themselves are added in
        // onCreateView.
        dateList = new ArrayList(getResources().getInteger(R.integer.num_retv_days));
        dateFormatter = DateFormatHelper.getDateFormat();
    }


    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_catchup_channel_date, container, false);


        channelsRecycler = (RecyclerView) rootView.findViewById(R.id.rv_media_channels);
        channelsLayoutManager = new LinearLayoutManager(getActivity());
        // Each list takes its orientation from an integer resource.
        channelsLayoutManager.setOrientation(getResources().getInteger(R.integer.layout_horizontal));
        channelsLayoutManager.setAutoMeasureEnabled(true);
        channelsRecycler.setLayoutManager(channelsLayoutManager);
        channelsRecycler.setHasFixedSize(true);

        datesRecycler = (RecyclerView) rootView.findViewById(R.id.rv_catchup_dates);
        datesLayoutManager = new LinearLayoutManager(getActivity());
        datesLayoutManager.setOrientation(getResources().getInteger(R.integer.layout_horizontal));
        datesLayoutManager.setAutoMeasureEnabled(true);
        datesRecycler.setLayoutManager(datesLayoutManager);
        datesRecycler.setHasFixedSize(true);

        programsRecycler = (RecyclerView) rootView.findViewById(R.id.item_list_container);
        programsLayoutManager = new LinearLayoutManager(getActivity());
        programsLayoutManager.setOrientation(getResources().getInteger(R.integer.layout_vertical));
        programsLayoutManager.setAutoMeasureEnabled(true);
        programsRecycler.setLayoutManager(programsLayoutManager);
        programsRecycler.setHasFixedSize(true);

        // Init channel list
        ChannelMediaRVAdapter channelsAdapter = new ChannelMediaRVAdapter(getContext());
        channelsAdapter.initAdapter(
                new MediaLayoutSelector(R.layout.channel_item_logo_wide_static),
                channelImageFetcher
        );

        channelsAdapter.add(channelMediaList);
        // Position 0 is highlighted, matching the first channel picked for the program list below.
        channelsAdapter.setSelectedPosition(0);
        channelsAdapter.setOnClickListener(this);
        channelsRecycler.setAdapter(channelsAdapter);

        // Init date list
        final DateTime today = new DateTime();
        // The visible day restarts at now on every view creation, whatever date the arguments
        // carried.
        visibleDate = new DateTime(today.getMillis());
        dateList.clear();
        // Counts back from today; with num_retv_days at 7, the list holds today and the six
        // previous days, newest first.
        for (int daysBack = 0; daysBack < getResources().getInteger(R.integer.num_retv_days); daysBack++) {
            dateList.add(new DateTime(today.minusDays(daysBack).getMillis()));
        }
        DateTimeAdapter datesAdapter = new DateTimeAdapter(getContext(), dateList, null, R.layout.date_list_item);
        datesAdapter.setOnDateClickListener(this);
        datesRecycler.setAdapter(datesAdapter);

        // Init program list
        programsAdapter = new RecordingsMediaExpandableRVAdapter(getContext());
        // Recordings, plain programs and buckets are told apart by class, and each gets its own
        // row layout.
        programsAdapter.initAdapter(
                new MediaLayoutSelector()
                        .addClassView(RecordingProgramMedia.class, R.layout.recording_media_list_item)
                        .addClassView(ProgramMedia.class, R.layout.program_media_list_item)
                        .addClassView(MediaBucket.class, R.layout.recording_media_card_item),
                imageFetcher,
                channelImageFetcher
        );

        // With channels present, the first one is selected and its held programs appear at once;
        // updateProgramList then filters again and starts the fetch. An empty channel list leaves
        // channelMedia null and the program list empty.
        if (channelMediaList.size() > 0) {
            setChannelMedia((ChannelMedia) channelMediaList.get(0));
            onProgramsUpdated(channelMedia);
            updateProgramList();
        }
        // Set before setAdapter below, since RecyclerView throws if this changes while the adapter
        // has observers.
        programsAdapter.setHasStableIds(false);
        programsAdapter.setOnClickListener(this);
        programsAdapter.setRecordingButtonClickedListener(this);
        programsRecycler.setAdapter(programsAdapter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Keeps program updates from reaching a fragment whose views are gone; the next
        // onCreateView registers again through setChannelMedia.
        if (channelMedia != null) {
            channelMedia.unregisterProgramSetChangedListener(this);
            channelMedia = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDateClick(DateTime date) {
        visibleDate = date;
        updateProgramList();
    }

    @Override
    public void onMediaItemClick(View v, Media media, int position) {
        // Only channel items change the selection; other items clicked in these lists are ignored
        // here.
        if (media instanceof ChannelMedia) {
            setChannelMedia((ChannelMedia) media);
            updateProgramList();
        }
    }

    @Override
    public void onProgramsUpdated(ChannelMedia channelMedia) {
        // The argument is not used: programs are read fresh from ChannelMediaHolder for the
        // selected channel, and nothing happens before a channel is selected.
        if (this.channelMedia != null) {
            List<ProgramMedia> freshPrograms = ChannelMediaHolder.getInstance().
                    getChannelById(this.channelMedia.getChannelID()).getPrograms();
            // The window runs from midnight of visibleDate to the next midnight.
            DateTime periodStartTime = visibleDate.withTimeAtStartOfDay();
            DateTime periodEndTime = (new DateTime(
                    visibleDate.withTimeAtStartOfDay().getMillis())).plusDays(1);
            ProgramMedia periodStart = null;
            ProgramMedia periodEnd = null;

            // periodStart is the first program starting after midnight, and periodEnd is the last
            // one from there on that starts before the next midnight. With programs in start order
            // at 22:00 the day before, then 06:00, 12:00, 20:00, and 01:00 the next day,
            // periodStart is index 1 and periodEnd index 3.
            for (ProgramMedia programMedia : freshPrograms) {
                if(periodStart == null && programMedia.mStartTime.isAfter(periodStartTime)) {
                    periodStart = programMedia;
                }
                if(periodStart != null && programMedia.mStartTime.isBefore(periodEndTime)) {
                    periodEnd = programMedia;
                }
            }

            int indexOfFirstProgramWithinDate = freshPrograms.indexOf(periodStart);
            int indexOfLastProgramWithinDate = freshPrograms.indexOf(periodEnd);

            // If no program falls in the day, the indices become 0 and -1 and the sublist is empty.
            if(-1 == indexOfFirstProgramWithinDate || -1 == indexOfLastProgramWithinDate) {
                indexOfFirstProgramWithinDate = 0;
                indexOfLastProgramWithinDate = -1;
            }

            // The end index of subList is exclusive, so one is added. For example, indices 3 and 8
            // give programs 3 to 8.
            freshPrograms = freshPrograms.subList(indexOfFirstProgramWithinDate, indexOfLastProgramWithinDate + 1);

            // The list is replaced only when its length or any element differs from what the
            // adapter holds, so identical repeated updates cause no redraw.
            boolean updated = programsAdapter.getItemCount() != freshPrograms.size();

            if(!updated) {
                for(int i1 = 0; i1 < freshPrograms.size(); i1++) {
                    if(!freshPrograms.get(i1).equals(programsAdapter.getItem(i1))) {
                        updated = true;
                        break;
                    }
                }
            }

            if(updated) {
                programsAdapter.clear();
                if(-1 != indexOfFirstProgramWithinDate && -1 != indexOfLastProgramWithinDate &&
                        indexOfLastProgramWithinDate >= indexOfFirstProgramWithinDate) {
                    programsAdapter.add(freshPrograms);
                    programsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void programButtonClicked(View view, ProgramMedia program, int buttonId) {
        // Only the play and details buttons are forwarded; other ids do nothing.
        switch (buttonId) {
            case R.id.button_play:
                callbacks.onItemPlay(program);
                break;
            case R.id.button_details:
                callbacks.onItemDetailsSelected(view, program);
                break;
        }
    }

    @Override
    public void recordingButtonClicked(View view, RecordingProgramMedia program, int buttonId) {
        // Recording rows have two play buttons, and both start playback.
        switch (buttonId) {
            case R.id.button_play:
            case R.id.image_button_play:
                callbacks.onItemPlay(program);
                break;
            case R.id.button_details:
                callbacks.onItemDetailsSelected(view, program);
                break;
        }
    }

    public void setChannelImageFetcher(ImageFetcher channelImageFetcher) {
        this.channelImageFetcher = channelImageFetcher;
    }

    public void setImageFetcher(ImageFetcher imageFetcher) {
        this.imageFetcher = imageFetcher;
    }

    /**
     * Shows the programs already held first, then requests that channel's programs for
     * visibleDate; new data returns through the program listener into onProgramsUpdated.
     */
    public void updateProgramList() {
        // Update
        onProgramsUpdated(channelMedia);
        // Run async fetching
        if(channelMedia != null && visibleDate != null) {
            // Runs only with a channel selected, so an empty channel list fetches nothing.
            EPGService.runFetchByChannelListAndTime(getContext(), Collections.singletonList(channelMedia), visibleDate);
        }
    }
}
