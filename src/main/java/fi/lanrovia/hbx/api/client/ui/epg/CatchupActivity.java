/*
 * Hosts the catchup guide as a ViewPager of pages built by CatchupPagerAdapter, which is given two
 * shared image fetchers, the creation date and mMode. After onCreate sizes the fetchers,
 * onPostCreate runs initData for a logged-in user. initData starts a HAL media fetch, asks
 * EPGService for channel data and builds or refreshes the pager. While resumed, the activity
 * listens for channel set changes and rebuilds the adapter when they arrive. Clicks from the pages
 * come back through the program callbacks and open detail screens or start playback, and detail
 * screens reply through onActivityResult.
 */
package fi.lanrovia.hbx.api.client.ui.epg;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.google.android.displaybitmaps.util.Utils;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.datasource.CatchupPagerAdapter;
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter;
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;

import org.joda.time.DateTime;

public class CatchupActivity extends DataAccessActivity implements
        ProgramArrayAdapter.ProgramOnClickListener,
        ChannelMediaHolder.ChannelSetChangedListener,
        ProgramCallbacksHandler.ProgramCallbacks
{

    /**
     * Constants
     */
    public static final int PROGRAM_DETAIL_REQUEST_ID = 1;
    public static final int ASYNC_TASK_CREATE_RECORDING_SESSION = 3;

    private static final String TAG = CatchupActivity.class.getSimpleName();

    private ViewPager viewPager;
    private CatchupPagerAdapter pagerAdapter;

    /**
     * Channel logos are fetched at a uniform size, and thumbnails at the recording thumbnail
     * dimensions, both set up in onCreate.
     */
    private ImageFetcher channelImageFetcher;
    private ImageFetcher thumbnailImageFetcher;

    private int thumbnailWidth;
    private int thumbnailHeight;
    private int channelImageWidth;
    private int channelImageHeight;

    /**
     * Set to the creation time in onCreate and handed to each new pager adapter.
     */
    private DateTime visibleDate;

    /**
     * Each initData call replaces this with a newly started task.
     */
    private AsyncHALContentTask contentTask = null;

    /**
     * Chooses which channel list the pages show. Subclasses overwrite it after super.onCreate,
     * which is still before onPostCreate builds the adapter with it.
     */
    protected int mMode;

    @Override
    protected void initData() {
        // A channel list left from an earlier load means content can show at once, so the wait
        // spinner is dropped.
        if (ChannelMediaHolder.getInstance().getChannelMediaList().size() > 0) {
            showWaitSpinner = false;
        }
        // Task id 0 fetches the media resource found under the service URL.
        contentTask = new AsyncHALContentTask((Context) CatchupActivity.this, 0);
        contentTask.execute(new String[]{
                HttpClientHelper.getServiceUrl(CatchupActivity.this),
                getString(R.string.hal_media)});

        EPGService.runFetchChannelData(this);
        // The pager is set up at once, without waiting for either fetch; later channel changes
        // rebuild it through onChannelsUpdated.
        onSetupEpgContentDone();
        return;
    }



    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1000 with RESULT_OK reloads all content through initData.
        if ((requestCode == 1000) && (resultCode == RESULT_OK)) {
            /**
             * Init content
             */
            initData();

        } else if (PROGRAM_DETAIL_REQUEST_ID == requestCode && resultCode == RESULT_OK) {
            // With program_index, the reply names a single program: the channel is looked up by
            // channel_id and the program by the start time parsed from that extra, then a playback
            // session is requested.
            if (data.hasExtra("program_index")) {
                try{
                    String channelId = data.getStringExtra("channel_id");
                    DateTime startTime = new DateTime(data.getStringExtra("program_index"));
                    ProgramMedia catchup =
                            ChannelMediaHolder.getInstance().getChannelById(channelId).getProgram(startTime);
                    mPlaybackStarter.createPlaybackIntent(catchup, R.id.async_task_create_playback_session);
                    Log.v(TAG, "Opening recording: " + catchup.getName());

                }catch (NullPointerException npe){
                    // A null channel or program raises the NullPointerException caught here, so
                    // the reply is only logged and nothing plays.
                    Log.w(TAG, "Unable to find program");
                }
            }else{
                // Without program_index, the whole channel named by channel_id is played.
                String channel_id = data.getStringExtra("channel_id");
                mPlaybackStarter.createPlaybackIntent(ChannelMediaHolder.getInstance().getChannelById(channel_id));
            }
        }
    }


    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter adapter,
                                             ReadableRepresentation representation) {
        super.onAsyncHALContentTaskDone(taskId, adapter, representation);
        // Tasks listed in SKIP_NULL_CHECK_TASKS may return no representation. For any other task,
        // an empty result shows an error, closes the screen and returns false.
        if (!AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskId) && (representation == null)) {
            Toast.makeText(CatchupActivity.this, R.string.error_server_no_data, Toast.LENGTH_LONG).show();
            this.finish();
            return false;
        }
        return true;
    }

    @Override
    public void onChannelsUpdated() {
        // A fresh adapter replaces the old one, so every page is rebuilt for the new channel set.
        pagerAdapter = new CatchupPagerAdapter(getSupportFragmentManager(), this, thumbnailImageFetcher, channelImageFetcher,
                visibleDate, mMode, this);
        viewPager.setAdapter(pagerAdapter);
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reuses onSetupEpgContentDone, which keeps the existing adapter and reselects the current
        // page.
        onSetupEpgContentDone();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays on until initData finds a channel list already loaded.
        showWaitSpinner = true;
        ChannelMediaHolder.getInstance().isChannelListLoaded();
        setContentView(R.layout.activity_catchup);
        viewPager = (ViewPager) findViewById(R.id.pager);
        visibleDate = new DateTime();
        channelImageWidth = getResources().getDimensionPixelSize(R.dimen.channel_image_width);
        channelImageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
        thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_height);
        thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.recording_thumbnail_src_width);
        channelImageFetcher = ImageFetcherHelper.getImageFetcher(this, channelImageWidth, channelImageHeight);
        channelImageFetcher.setUniform(true);
        thumbnailImageFetcher = ImageFetcherHelper.getImageFetcher(this, thumbnailWidth, thumbnailHeight);
        // Mode 1 selects the catchup channel list; subclasses set their own value after this call.
        mMode = 1;
    }




    @Override
    public void onItemDetailsSelected(final View view, final Media media) {
        Intent myIntent;

        // Recordings open their own detail screen by resource link and title. Any other media is
        // cast to ProgramMedia, so it must be one, and is passed on by channel, start millis and
        // resource link.
        if (media instanceof RecordingProgramMedia) {
            myIntent = new Intent(this, RecordingDetailActivity.class);
            myIntent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, media.getResourceHref());
            myIntent.putExtra("content_title", media.getTitle());
        } else {
            myIntent = new Intent(this, ProgramDetailActivity.class);
            ProgramMedia program = (ProgramMedia) media;
            myIntent.putExtra("channel_id", program.getChannelId());
            myIntent.putExtra("program_index", program.mStartTime.getMillis());
            myIntent.putExtra("media_resource", media.getResourceHref());
        }

        // Either detail screen replies under PROGRAM_DETAIL_REQUEST_ID, which onActivityResult
        // handles.
        startActivityForResult(myIntent, PROGRAM_DETAIL_REQUEST_ID);
    }

    @Override
    public void onItemPlay(final Media media) {
        // Only recordings are played from here; any other media is ignored.
        if (media instanceof RecordingProgramMedia) {
            mPlaybackStarter.createPlaybackIntent(media, R.id.async_task_create_playback_session);
        }
    }


    @Override
    public void onNavigationDrawerItemSelected(int position) {
        super.onNavigationDrawerItemSelected(position);
    }

    /**
     * Opening a bucket does nothing on this screen.
     */
    @Override
    public void onOpenBucket(MediaBucket bucket) {
    }




    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the menu is disabled, home acts as back and closes the screen with
                // RESULT_CANCELED. Otherwise, and for every other item, the parent handles the
                // selection.
                if (!getResources().getBoolean(R.bool.enable_menu)) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        ChannelMediaHolder.getInstance().unregisterChannelSetChangedListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without a login, initData is not run here; onActivityResult runs it on a RESULT_OK reply
        // to request 1000.
        if (isLoggedIn()) {
            initData();
        }
        try {
            View channelCategoryContainer = findViewById(R.id.channel_categories_container);
            // The category filter container is shown only when the resource flag enables it and
            // the layout has it. Layouts without the container skip both branches.
            if (getResources().getBoolean(R.bool.uses_channel_category_filters) && channelCategoryContainer != null) {
                channelCategoryContainer.setVisibility(View.VISIBLE);
            } else if (channelCategoryContainer != null) {
                channelCategoryContainer.setVisibility(View.GONE);
            }
        } catch (IllegalStateException ise) {
            // A failure while toggling the container is logged, and the screen carries on.
            Log.w(TAG, "unable to set categories fragment", ise);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onProgramClick(final View v, final ProgramMedia program, String channelID) {
        Intent i = new Intent(getApplicationContext(), ProgramDetailActivity.class);
        i.putExtra("program_index", program.mStartTime.getMillis());
        i.putExtra("channel_id", channelID);
        i.putExtra("media_resource", program.getResourceHref());
        // On Jelly Bean and later, the detail screen scales up from the bounds of the clicked
        // view.
        if (Utils.hasJellyBean()) {
            ActivityOptions options =
                    ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
            startActivityForResult(i, PROGRAM_DETAIL_REQUEST_ID, options.toBundle());
        } else {
            startActivityForResult(i, PROGRAM_DETAIL_REQUEST_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so channel updates reach the pager only while the screen is in
        // front.
        ChannelMediaHolder.getInstance().registerChannelSetChangedListener(this);
    }


    protected void onSetupEpgContentDone() {

        // -1 marks that there was no adapter and so no page to restore.
        int current = -1;

        // An existing adapter is kept and only its page index is remembered. For example, on page
        // 3 the call below is setCurrentItem(3, false), which reselects it without animation.
        if (pagerAdapter != null) {
            current = viewPager.getCurrentItem();
        } else {
            // The first call creates the adapter from the current fetchers, date and mMode.
            pagerAdapter = new CatchupPagerAdapter(getSupportFragmentManager(), this, thumbnailImageFetcher, channelImageFetcher,
                    visibleDate, mMode, this);
            viewPager.setAdapter(pagerAdapter);
        }

        if (current != -1) {
            viewPager.setCurrentItem(current, false);
        }
        return;
    }


}
