/*
 * Activity holding one RecordingsListFragment, which does all loading. onCreate reads the optional
 * content URI. onPostCreate calls initData when logged in, and initData adds the fragment once.
 * Without a URI, the fragment gets the media query URL and a recordings filter; with one, it gets
 * the URI and no filter. Detail screens are started for a result: a playback request starts
 * playback, and a deletion makes the fragment clear and reload. Opening a bucket starts this same
 * activity again with the bucket's media link as the content URI, so nested buckets stack as
 * activities.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.ui.details.MediaDetailActivityDialog;
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailFragment;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.data.filter.RecordSubscriptionTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramCallbacksHandler;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;

import org.joda.time.DateTime;

/**
 * Recordings screen: a RecordingsListFragment for the "content_data_uri" extra or, without it
 * (opened from the menu), for the user's own recordings. Program clicks lead to detail screens,
 * recordings play, and buckets open in a new RecordingsListActivity.
 */
public class RecordingsListActivity extends DataAccessActivity implements ProgramCallbacksHandler.ProgramCallbacks
{
    /**
     * onOpenBucket uses this key too when it starts a nested instance of this activity.
     */
    public static final String ARG_CONTENT_DATA_URI = "content_data_uri";
    /**
     * onActivityResult acts only on this request code. Results for other codes go only to the
     * superclass.
     */
    public static final int PROGRAM_DETAIL_REQUEST_ID = 1;

    private static final String TAG = RecordingsListActivity.class.getSimpleName();

    private String contentDataUri;

    /**
     * Filter for the user's own recordings, grouped by title. The "order" entry of the menu
     * settings fixes the ordering; without it the list offers its ordering options.
     */
    private MediaQueryFilter buildRecordingsFilter() {
        // The time interval runs from 0 (the epoch) to the current time in milliseconds, fixed
        // when the filter is built.
        MediaQueryFilter filter = new MediaQueryFilter()
                .setTimeInterval(0L, (new DateTime()).getMillis())
                .setView(MediaQueryFilter.MediaView.FULL)
                .addProfile(MediaProfileTerm.RECORDING)
                .addTerm(RecordSubscriptionTerm.FAVORITE)
                .addTerm(GroupingTerm.TITLE);
        // This is the settings bundle that came with the menu item. Its "order" string is passed
        // unchanged to OrderTerm.of.
        Bundle activitySettings = getIntent().getBundleExtra(HbxMenuItem.ARG_SETTINGS_BUNDLE_KEY);

        if (activitySettings != null && activitySettings.containsKey("order")) {
            filter.addTerm(OrderTerm.of(activitySettings.getString("order")));
        }
        return filter;
    }

    private RecordingsListFragment getListFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.recordings_list_container);
        // The instanceof check also covers an empty container, returning null for both it and any
        // other fragment type.
        return (fragment instanceof RecordingsListFragment) ? (RecordingsListFragment) fragment : null;
    }

    @Override
    protected void initData() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment loads its own data. It is created once; after a recreation the restored
        // fragment is kept.
        if (getListFragment() != null) {
            return;
        }

        RecordingsListFragment fragment;
        // With a content URI from a bucket or an intent, the fragment gets no filter and lists
        // whatever the URI returns.
        if (contentDataUri != null) {
            fragment = RecordingsListFragment.newInstance(contentDataUri, null, false,
                    R.layout.recordings_fragment_list, true, true);
        } else {
            fragment = RecordingsListFragment.newInstance(HttpClientHelper.getMediaQueryUrl(this),
                    buildRecordingsFilter(), false, R.layout.recordings_fragment_list, true, true);
        }

        fragmentManager.beginTransaction()
                .add(R.id.recordings_list_container, fragment)
                .commit();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PROGRAM_DETAIL_REQUEST_ID) {
            if (resultCode == RESULT_OK && data != null) {
                // The detail screen asked for playback: a program (channel and start time) or the
                // channel itself.
                String channelId = data.getStringExtra(MediaDetailActivityDialog.ARG_ITEM_CHANNEL_ID);
                // The channel is looked up in the shared channel holder. An unknown id only logs a
                // warning and starts nothing.
                ChannelMedia channel = ChannelMediaHolder.getInstance().getChannelById(channelId);

                if (channel == null) {
                    Log.w(TAG, "Unable to find channel " + channelId);
                } else if (data.hasExtra(MediaDetailActivityDialog.ARG_ITEM_PROGRAM_START_TIME)) {
                    // The start time arrives as a string and is parsed by Joda's DateTime
                    // constructor. It is then used to find the program on the channel.
                    DateTime startTime = new DateTime(data.getStringExtra(MediaDetailActivityDialog.ARG_ITEM_PROGRAM_START_TIME));
                    ProgramMedia program = channel.getProgram(startTime);

                    // Recordings go to their own createPlaybackIntent overload, and any other
                    // program goes to the ProgramMedia overload. No program at that time only logs
                    // a warning.
                    if (program instanceof RecordingProgramMedia) {
                        mPlaybackStarter.createPlaybackIntent((RecordingProgramMedia) program, R.id.async_task_create_playback_session);
                    } else if (program != null) {
                        mPlaybackStarter.createPlaybackIntent(program, R.id.async_task_create_playback_session);
                    } else {
                        Log.w(TAG, "Unable to find program");
                    }
                } else {
                    // Without a start time, the channel itself is played.
                    mPlaybackStarter.createPlaybackIntent(channel);
                }

            } else if (resultCode == MediaDetailActivityDialog.RESULT_DELETED) {
                // A recording was deleted (or is gone), so the list is loaded again.
                RecordingsListFragment fragment = getListFragment();
                if (fragment != null) {
                    // The data is cleared before init, so the reload starts from an empty list
                    // instead of adding to the old rows.
                    fragment.clearData();
                    fragment.init();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recordings_list);

        Bundle extras = getIntent().getExtras();
        // Without this extra, contentDataUri stays null and initData builds the own-recordings
        // filter.
        if (extras != null && extras.containsKey(ARG_CONTENT_DATA_URI)) {
            contentDataUri = extras.getString(ARG_CONTENT_DATA_URI);
        }
    }

    @Override
    public void onItemDetailsSelected(final View view, final Media media) {
        Intent myIntent;

        // Recordings are checked before ProgramMedia, so each media gets the detail screen for its
        // most specific type.
        if (media instanceof RecordingProgramMedia) {
            myIntent = new Intent(this, RecordingDetailActivity.class);
            myIntent.putExtra(RecordingDetailFragment.ARG_ITEM_URI, media.getResourceHref());
            myIntent.putExtra(RecordingDetailFragment.ARG_ITEM_TITLE, media.getTitle());
        } else if (media instanceof ProgramMedia) {
            myIntent = new Intent(this, ProgramDetailActivity.class);
            ProgramMedia program = (ProgramMedia) media;
            // The literal keys and the start time in milliseconds under "program_index" must match
            // what ProgramDetailActivity reads.
            myIntent.putExtra("channel_id", program.getChannelId());
            myIntent.putExtra("program_index", program.mStartTime.getMillis());
            myIntent.putExtra("media_resource", media.getResourceHref());
        } else {
            // Other media types open no screen.
            return;
        }

        // The screen is started for a result so that onActivityResult can receive a playback
        // request or a deletion under PROGRAM_DETAIL_REQUEST_ID.
        startActivityForResult(myIntent, PROGRAM_DETAIL_REQUEST_ID);
    }

    @Override
    public void onItemPlay(final Media media) {
        // Media that is neither a recording nor a program is ignored.
        if (media instanceof RecordingProgramMedia) {
            mPlaybackStarter.createPlaybackIntent((RecordingProgramMedia) media, R.id.async_task_create_playback_session);
        } else if (media instanceof ProgramMedia) {
            mPlaybackStarter.createPlaybackIntent((ProgramMedia) media, R.id.async_task_create_playback_session);
        }
    }

    @Override
    public void onOpenBucket(MediaBucket bucket) {
        // The fragment does not open buckets itself: the bucket's items get a list of their own.
        if (bucket == null || bucket.getMediaLink() == null) {
            // A bucket without a media link has nothing to list, so no activity is started.
            return;
        }

        Intent intent = new Intent(this, RecordingsListActivity.class);
        // The new instance sees this extra in onCreate and takes the content URI path in initData.
        intent.putExtra(ARG_CONTENT_DATA_URI, bucket.getMediaLink().getHref());

        Bundle activityExtras = new Bundle();
        if (bucket.getName() != null) {
            // The bucket's name goes in as the activity name. The bundle has no "order" entry, but
            // the content URI path never builds a filter anyway.
            activityExtras.putString(HbxMenuItem.ARG_ACTIVITY_NAME, bucket.getName());
        }
        intent.putExtra(HbxMenuItem.ARG_SETTINGS_BUNDLE_KEY, activityExtras);

        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // When not logged in, loading waits for the login request to return OK.
        if (isLoggedIn()) {
            initData();
        }
    }
}
