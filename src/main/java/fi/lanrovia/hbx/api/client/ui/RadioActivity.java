/*
 * Lists radio channels in a RadioFragment and plays the selected one in a media player created at
 * startup, with a play/pause button. Channels load in up to two asynchronous steps, both reported
 * to onAsyncHALContentTaskDone. Without a content URI extra, task 1 reads the service's media
 * resource, and its query form link is then fetched with a radio-channel filter as task 0; with
 * the extra, task 0 starts directly on that URI. The first task 0 result becomes the channel
 * adapter handed to the fragment, and later results refresh it.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.GenericTransformFactory;
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity;
import fi.lanrovia.hbx.mediaplayer.LanroviaMediaPlayer;
import fi.lanrovia.hbx.mediaplayer.util.PlayerHelper;

public class RadioActivity extends DataAccessActivity implements RadioFragment.Callbacks, View.OnClickListener {

    /**
     * Optional extras: a layout id to use as the content view, and a URI to load channels from
     * directly.
     */
    public static final String ARG_CONTENT_VIEW = "content_view";
    public static final String ARG_CONTENT_DATA_URI = "content_data_uri";

    private static final String logTag = RadioActivity.class.getSimpleName();

    private int channelImageWidth;
    private int channelImageHeight;

    private ImageFetcher imageFetcher;

    /**
     * Task that loads the channel list; the first result hands it to the fragment, which uses it
     * for further pages.
     */
    private RRAsyncHALContentTask channelLoadTask = null;
    private String contentDataUri;
    /**
     * Query form link taken from the first channel result and kept after that.
     */
    private Link queryLink;
    /**
     * Number of task 0 results so far; 0 means the channel adapter is not set yet.
     */
    private int pageCount;

    private ChannelMediaRVAdapter channelAdapter;

    private LanroviaMediaPlayer mediaPlayer;

    private TextView channelNameView;
    private ImageView channelLogoView;
    private ImageView playPauseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Falls back to the default radio layout when the extra is absent.
        int contentView = (extras != null && extras.containsKey(ARG_CONTENT_VIEW)) ? extras.getInt(ARG_CONTENT_VIEW) : R.layout.activity_radio_view;
        setContentView(contentView);
        channelImageWidth = getResources().getDimensionPixelSize(R.dimen.channel_image_width);
        channelImageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
        imageFetcher = ImageFetcherHelper.getImageFetcher(this, channelImageWidth, channelImageHeight);
        FragmentManager fragmentManager = getSupportFragmentManager();
        RadioFragment rf = RadioFragment.newInstance(true, R.layout.radio_fragment_list);
        // A recreated activity keeps the fragment restored from its saved state.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.radio_channels_container, rf);
            fragmentTransaction.commit();
        }
        // Runs the add at once, so the fragment is in place before task results look it up by
        // container id.
        fragmentManager.executePendingTransactions();

        channelNameView = (TextView) findViewById(R.id.tv_channel);
        channelLogoView = (ImageView) findViewById(R.id.iv_channel_logo);
        playPauseView = (ImageView) findViewById(R.id.iv_play_pause);
        // A layout without the button gets a detached ImageView, so the listener and later calls
        // need no null checks.
        if (playPauseView == null) {
            playPauseView = new ImageView(this);
        }
        playPauseView.setOnClickListener(this);
        // Hidden until a channel with a playback URI is chosen.
        playPauseView.setVisibility(View.INVISIBLE);

        if (extras != null && extras.containsKey(ARG_CONTENT_DATA_URI)) {
            contentDataUri = extras.getString(ARG_CONTENT_DATA_URI);
            init(contentDataUri);
        } else {
            init();
        }

        // create the radio player
        mediaPlayer = PlayerHelper.createRadioPlayer(this);
    }

    @Override
    protected void onDestroy() {
        mediaPlayer.release(true);
        mediaPlayer = null;
        super.onDestroy();
    }

    public void getMediaData() {

        // Task id 1 routes the result to the query-form step; the service URL and the media
        // resource name are passed as the two task parameters.
        AsyncHALContentTask contentTask = new AsyncHALContentTask((Context) this, 1);
        String serviceUrl = HttpClientHelper.getServiceUrl(this);
        contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serviceUrl, getString(R.string.hal_media));
    }

    public void init() {
        getMediaData();
    }

    public void init(String radioContentUri) {
        init(radioContentUri, null);
    }

    public void init(String radioContentUri, MediaQueryFilter filter) {

        // Task id 0 routes results to the channel list case; items use the radio channel layout
        // and the image fetcher sized in onCreate.
        channelLoadTask = new RRAsyncHALContentTask(ChannelMediaRVAdapter.class, this, new MediaLayoutSelector(R.layout.channel_item_radio_ref), new GenericTransformFactory(this).getListTransformForClass(ChannelMedia.class), 0);
        channelLoadTask.setImageFetcher(imageFetcher);
        if (filter != null) {
            channelLoadTask.setFilter(filter);
        }
        channelLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, radioContentUri);
    }

    @Override
    protected void initData() {
        init();
    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter contentAdapter, ReadableRepresentation rr) {
        boolean retVal = true;
        super.onAsyncHALContentTaskDone(taskId, contentAdapter, rr);
        // Tasks in SKIP_NULL_CHECK_TASKS continue even with a null representation; any other null
        // result shows an error and closes the activity.
        if (AsyncHALContentTaskBase.SKIP_NULL_CHECK_TASKS.contains(taskId) ||  (rr != null)) {
            // rr data fine
        } else {
            Toast.makeText(this, R.string.error_server_no_data, Toast.LENGTH_LONG).show();
            retVal = false;
            finish();
            return retVal;
        }
        switch (taskId) {
            case 0:
                RadioFragment rf = (RadioFragment) getSupportFragmentManager().findFragmentById(R.id.radio_channels_container);
                // Example: the first result sets pageCount to 1 and installs the adapter. Each
                // later result refreshes the adapter and counts up, and the one that brings the
                // count to 20 clears the fragment's load task.
                if (pageCount > 0) {
                    channelAdapter.notifyDataSetChanged();
                    pageCount++;
                    if (pageCount >= 20) {
                        rf.setLoadTask(null);
                    }
                } else if (pageCount == 0) {
                    pageCount++;
                    channelAdapter = (ChannelMediaRVAdapter) contentAdapter;
                    rf.setContentAdapter(channelAdapter);
                    rf.setLoadTask((RRAsyncHALContentTask) getTaskObjectForId(taskId));
                    if (queryLink == null) {
                        queryLink = rr.getLinkByRel(getString(R.string.xrtv_query_form));
                    }
                }
                break;
            case 1:
                // This local shadows the field, so the stored queryLink is left unchanged here.
                Link queryLink = rr.getLinkByRel(getString(R.string.xrtv_query_form));
                MediaQueryFilter channelFilter = new MediaQueryFilter();
                // Requests the full view of channel items whose channel type must be radio, with a
                // should-level player term, then loads the form's href with it as task 0.
                channelFilter.setView(MediaQueryFilter.MediaView.FULL)
                        .addProfile(MediaProfileTerm.CHANNEL)
                        .setChannelTypeTerm("radio", "must")
                        .setPlayerTerm("__this__", "should")
                        ;
                init(queryLink.getHref(), channelFilter);
                break;
            default:
                break;
        }
        return retVal;
    }

    @Override
    public void onItemSelected(Media item) {

        ChannelMedia cm = (ChannelMedia) item;
        channelNameView.setText(cm.getName());
        imageFetcher.loadImage(cm.getChannelLogoUri(), channelLogoView);
        // A channel without a playback URI updates the name and logo but leaves the player source
        // and button unchanged. One with it starts playing.
        if (cm.hasPlaybackUri()) {
            mediaPlayer.setVideoURI(Uri.parse(cm.getPlaybackUri().getHref()));
            mediaPlayer.openVideo();
            playPauseView.setImageResource(R.drawable.selector_btn_pause);
            playPauseView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {

        // While playing, the player is suspended and the play icon shown; otherwise the current
        // source is reopened and the pause icon shown.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.suspend();
            playPauseView.setImageResource(R.drawable.selector_btn_play);
        } else if (!mediaPlayer.isPlaying()) {
            mediaPlayer.openVideo();
            playPauseView.setImageResource(R.drawable.selector_btn_pause);
        }
    }
}
