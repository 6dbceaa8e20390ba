/*
 * Exercises video and radio playback against the StandIn server's streams, starting each screen
 * with the intent the app itself would build. setUp clears the EPG data held in the
 * ChannelMediaHolder singleton, fetches channels and waits for them, so the channel lookups in the
 * tests can succeed. The helpers turn PlaybackStarterDelegate output into started intents, read
 * the playback position through a save-state cycle, and detect readiness by counting Robolectric's
 * shown dialogs. The tests advance the main looper's clock to stand for elapsed playback time. The
 * radio tests register their media with ShadowMediaPlayer before any player is created.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.SeekBar;
import com.theoryinpractise.halbuilder.api.Link;
import org.robolectric.shadows.ShadowToast;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import java.util.ArrayList;
import java.util.List;
import fi.lanrovia.hbx.api.client.ui.MainActivity;
import fi.lanrovia.hbx.api.client.ui.RadioActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.datasource.ChannelMediaRVAdapter;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.kled.R;

/** The playback jobs against the stand-in server's streams, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ChannelMediaHolder holder = ChannelMediaHolder.getInstance();

    @Before
    public void setUp() throws Exception {
        StandIn.pointAppAtServer(true);
        EPGService.runClearAllData(app);
        Host.runStartedServices();
        EPGService.runFetchChannelData(app);
        // Waits until the list is loaded and non-empty, since channelIntent looks channels up in
        // it.
        Host.settle(() -> holder.isChannelListLoaded() && !holder.getChannelMediaList().isEmpty());
    }

    /** The intent the home live strip sends for a channel (PlaybackStarterDelegate). */
    private Intent channelIntent(String id) {
        ChannelMedia channel = null;
        for (Object c : holder.getChannelMediaList()) {
            // Matching on "/" plus the id keeps "one" from matching an ID that merely ends in
            // those letters. The last match wins, and channel stays null if none matches.
            if (((ChannelMedia) c).getChannelID().endsWith("/" + id)) channel = (ChannelMedia) c;
        }
        new PlaybackStarterDelegate(app, new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(app))
                .createPlaybackIntent(channel);
        // Pops the intent that createPlaybackIntent started on the application. It is null if
        // nothing has been started yet.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    private static int position(ActivityController<VideoActivity> video) {
        Bundle saved = new Bundle();
        // A pause, save and resume makes the activity write its current position and leaves it
        // resumed for the rest of the test.
        video.pause().saveInstanceState(saved).resume();
        return saved.getInt(VideoActivity.ARG_PLAYBACK_POSITION);
    }

    /** Waits until the player, asked to play since shown dialogs were counted, is prepared (the wait dialog goes). */
    private static void awaitPrepared(int shown) throws Exception {
        // Counting from the number shown before the play request, a new dialog must have appeared
        // and the latest one must be closed. With shown at 0, any dialog at all counts.
        Host.settle(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String shown(ActivityController<VideoActivity> video, int id) {
        return ((TextView) video.get().findViewById(id)).getText().toString();
    }

    @Test
    public void liveChannelPlaysZapsToASessionAndIsRemembered() throws Exception {
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, channelIntent("one")).setup();
        awaitPrepared(0);
        assertEquals("1", shown(video, R.id.channel_number));

        // The dialog count is taken before the zap, so awaitPrepared waits for the new channel's
        // dialog, not the first one.
        int shown = ShadowDialog.getShownDialogs().size();
        RecyclerView list = (RecyclerView) video.get().findViewById(R.id.hlist_live_tv);
        list.scrollToPosition(1);
        // Idling lets the list lay out the scrolled row. Without it, the view holder for position
        // 1 can be null.
        ShadowLooper.idleMainLooper();
        ChannelMediaRVAdapter.ChannelViewHolder item = (ChannelMediaRVAdapter.ChannelViewHolder) list.findViewHolderForAdapterPosition(1);
        assertTrue(item.channelMedia.getChannelID().endsWith("/two"));
        item.itemView.performClick();
        awaitPrepared(shown);
        // Five seconds of looper time are played, so the saved position should be at least 5000
        // ms.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("2", shown(video, R.id.channel_number));
        assertTrue(position(video) >= 5000);
        video.stop().destroy();

        // The drawer's "TV" item starts the screen without a channel: the last one plays.
        shown = ShadowDialog.getShownDialogs().size();
        video = Robolectric.buildActivity(VideoActivity.class, new Intent(app, VideoActivity.class)).setup();
        awaitPrepared(shown);
        assertEquals("2", shown(video, R.id.channel_number));
    }

    @Test
    public void channelNotPurchasedIsRefusedWithAMessage() throws Exception {
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, channelIntent("four")).setup();
        // The refusal is shown asynchronously, so the test waits until the message view is
        // visible.
        Host.settle(() -> video.get().findViewById(R.id.channel_message).getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.error_channel_not_purchased), shown(video, R.id.channel_message));
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.iv_placeholder).getVisibility());
        video.get().findViewById(R.id.iv_placeholder).performClick();
        // Tapping the placeholder starts an activity whose data is an http URL.
        assertTrue(Shadows.shadowOf(video.get()).getNextStartedActivity().getDataString().startsWith("http://"));
    }

    private static void step(ActivityController<VideoActivity> video, int button) {
        video.get().findViewById(button).performClick();
        // One second of looper time lets the step's delayed work run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void vodPlaysInItsSessionSeeksAndIsExtended() throws Exception {
        new PlaybackStarterDelegate(app, new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(app))
                .createPlaybackIntent(new Link(null, "content", StandIn.server().getBaseUrl() + "/api/xrtv/media/vod/m-harbour"));
        Host.settle(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent playback = Shadows.shadowOf(app).getNextStartedActivity();
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class, playback).setup();
        awaitPrepared(0);
        // The stop label shows the full length, 98 minutes (5,880,000 ms), in the app's duration
        // format.
        assertEquals(DateFormatHelper.msDurationFormatter(98 * 60000), shown(video, R.id.tv_program_stop));
        // Waits until the server's session for this intent spans more than 15 minutes (900,000 ms)
        // from start to end, which shows it was extended.
        Host.settle(() -> StandIn.session(playback, "end") - StandIn.session(playback, "start") > 15 * 60000);

        step(video, R.id.step_forward);
        SeekBar bar = (SeekBar) video.get().findViewById(R.id.seek_bar);
        // One step forward puts progress at 30,000 ms or more, and the start label shows that same
        // progress.
        assertTrue(bar.getProgress() >= 30000);
        assertEquals(DateFormatHelper.msDurationFormatter(bar.getProgress()), shown(video, R.id.tv_program_start));

        video.get().findViewById(R.id.step_forward).performClick();
        video.pause().stop().destroy(); // left within the step's second
        // Idling after destroy runs the pending step work against the destroyed screen. The test
        // passes if nothing throws.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void catchUpProgramPlaysWithoutSkippingForwardToItsEnd() throws Exception {
        MediaQueryFilter filter = new MediaQueryFilter().setProfile(MediaProfileTerm.PROGRAM).addTerm(ChannelTerm.ofIds("two"))
                .setLimit(300).setView(MediaQueryFilter.MediaView.FULL);
        ProgramMedia program = null;
        for (Object item : new HalResourceTransformFactory(app).getListTransformForClass()
                .apply(new HalReader(app, "xrtv").postHal(HttpClientHelper.getMediaQueryUrl(app), filter.toString()))) {
            // The last program on channel "two" that has a recording link is chosen. If none has
            // one, program stays null.
            if (((ProgramMedia) item).getRecordingLink() != null) program = (ProgramMedia) item;
        }
        new PlaybackStarterDelegate(app, new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(app))
                .createPlaybackIntent(program, R.id.async_task_create_playback_session);
        Host.settle(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup();
        awaitPrepared(0);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(position(video) >= 10000);

        step(video, R.id.step_forward);
        // After about 10 s of play, a step forward leaves the position under 20 s and shows no
        // toast.
        assertTrue(position(video) < 20000);
        assertNull(ShadowToast.getLatestToast());

        // The looper advances by the program's length in milliseconds, 1,800,000 for a 30-minute
        // program, for example, after which the finished toast must appear.
        ShadowLooper.idleMainLooper(program.mStopTime.getMillis() - program.mStartTime.getMillis(), TimeUnit.MILLISECONDS); // the program's length
        assertEquals(app.getString(R.string.playback_finished), ShadowToast.getTextOfLatestToast());
    }

    /** The host's part: the stand-in's radio stream is known to Robolectric's MediaPlayer; created players are kept. */
    private List<MediaPlayer> radioPlayers() {
        List<MediaPlayer> players = new ArrayList<>();
        // The listener is static on ShadowMediaPlayer, so every player created later in the test
        // is collected in order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // ShadowMediaPlayer needs media info for a data source before a player is given it. The
        // radio1 URL is registered with a duration of 3,600,000 ms and no preparation delay, so it
        // prepares at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(StandIn.server().getBaseUrl() + "/hls/live/radio1/index.m3u8"),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
        return players;
    }

    @Test
    public void radioScreenListsChannelsPlaysPausesAndReleases() throws Exception {
        List<MediaPlayer> players = radioPlayers();
        ActivityController<RadioActivity> radio = Robolectric.buildActivity(RadioActivity.class, new Intent(app, RadioActivity.class)).setup();
        // The channel list is the container's first child.
        RecyclerView list = (RecyclerView) ((ViewGroup) radio.get().findViewById(R.id.radio_channels_container)).getChildAt(0);
        Host.settle(() -> list.getChildCount() > 0);

        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Stub Radio", ((TextView) radio.get().findViewById(R.id.tv_channel)).getText().toString());
        assertTrue(players.get(0).isPlaying());
        View playPause = radio.get().findViewById(R.id.iv_play_pause);
        playPause.performClick();
        // Pausing takes effect without idling, while resuming needs the looper run below.
        assertFalse(players.get(0).isPlaying());
        playPause.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(players.get(0).isPlaying());

        radio.destroy();
        // Destroying the screen releases the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(players.get(0)).getState());
    }

    @Test
    public void homeRadioTapPlaysInTheMediaPlayerService() throws Exception {
        List<MediaPlayer> players = radioPlayers();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView strip = (RecyclerView) home.get().findViewById(R.id.hlist_radio);
        Host.settle(() -> strip.getChildCount() > 0);

        View item = strip.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart, 1 px inside the first item's corner, are dispatched
        // to the strip as a real tap.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, item.getLeft() + 1, item.getTop() + 1, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, item.getLeft() + 1, item.getTop() + 1, 0));
        // Passes once some player has been created and is playing.
        Host.settle(() -> !players.isEmpty() && players.get(0).isPlaying());
    }
}
