package fi.lanrovia.hbx.api.client.tv;

import static fi.lanrovia.hbx.api.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;

import com.theoryinpractise.halbuilder.api.Link;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.epg.EpgActivity;
import fi.lanrovia.hbx.api.client.tv.view.details.DetailsActivity;
import fi.lanrovia.hbx.api.client.tv.view.playback.AbstractPlaybackFragment;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;

/** The TV playback jobs against the stand-in server's streams, each started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvPlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The current test's playback screen; null until the test starts one.
     */
    private ActivityController<PlaybackActivity> tv;

    @Before
    public void onATelevisionSignedIn() throws Exception {
        // The qualifier affects resources only; the UI mode manager is set too, so code that asks
        // it sees a television.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        StandIn.pointAppAtServer(true);
        // Clears the process-wide channel data and runs the services that clear started before
        // fetching the data again.
        EPGService.runClearAllData(app);
        Host.runStartedServices();
        EPGService.runFetchChannelData(app);
        // Waits until channel "four", the one the not-purchased test plays, is in the holder.
        Host.settle(() -> channel("four") != null);
    }

    private static ChannelMedia channel(String id) {
        // Channels are matched by the end of their id; the result is null when none with that id
        // has loaded.
        for (Object c : ChannelMediaHolder.getInstance().getChannelMediaList()) {
            if (((ChannelMedia) c).getChannelID().endsWith("/channels/" + id)) return (ChannelMedia) c;
        }
        return null;
    }

    /** The playback screen the TV delegate starts for a channel (a channel card's click sends the same intent). */
    private void playChannel(String id) {
        // The delegate starts the screen through the application, so the intent is taken from the
        // application's shadow.
        new AndroidTvPlaybackStarterDelegate(app).createPlaybackIntent(channel(id));
        // Only the last screen's controller is kept in tv for teardown.
        tv = Robolectric.buildActivity(PlaybackActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void leave() {
        // Tests that never open a screen leave tv null.
        if (tv != null) tv.pause().stop().destroy();
    }

    /** Waits until the player has been asked to open a stream this many times and is prepared (its wait dialog, the first dialog shown, goes). */
    private static void opened(int times) throws Exception {
        // Robolectric records a dialog each time it is shown, so the same wait dialog appears once
        // per opening; after the second zap the list holds it twice. The count must equal times
        // exactly, and the dialog must be closed.
        Host.settle(() -> !ShadowDialog.getShownDialogs().isEmpty() && !ShadowDialog.getShownDialogs().get(0).isShowing()
                && Collections.frequency(ShadowDialog.getShownDialogs(), ShadowDialog.getShownDialogs().get(0)) == times);
    }

    private void key(int code) {
        // onKeyDown is called on the activity itself, skipping focus and key dispatch, and then
        // the posted work runs.
        tv.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        ShadowLooper.idleMainLooper();
    }

    private View shown(String text) {
        return find(tv.get().getWindow().getDecorView(), text);
    }

    /** Clicks the clickable view around the shown text, as the remote's centre key does. */
    private void click(String text) {
        TvTest.click(tv.get().getWindow().getDecorView(), text);
    }

    @Test
    public void liveChannelZapsTakesDigitsSwitchesAndOpensTheGuide() throws Exception {
        playChannel("one");
        opened(1);
        assertNotNull(shown("Stub One"));

        // Frames would move the clock on by what they animate; here only the test moves it.
        ShadowChoreographer.setPaused(true);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertNotNull(shown("Stub Two"));
        // 400 ms on, still one dialog has been shown: the zap has not yet reopened the player.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowChoreographer.setPaused(false);
        // With frames running again, 100 ms more lets the switch go ahead, and the second opening
        // is awaited.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        opened(2);

        key(KeyEvent.KEYCODE_3);
        // The typed digit shows first; a second later the channel has switched to Stub Kids.
        assertNotNull(shown("3"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(shown("Stub Kids"));
        opened(3);

        // The centre key opens the on-screen menu, where the channel list and the programme guide
        // are chosen.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        click(app.getString(R.string.menu_channels));
        click("Stub One");
        opened(4);
        // After Stub One is chosen from the list, the previous channel's name is gone.
        assertNull(shown("Stub Kids"));

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        click(app.getString(R.string.menu_program));
        // The guide is started with the playing channel as selected_channel.
        Intent guide = shadowOf(tv.get()).getNextStartedActivity();
        assertEquals(EpgActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getStringExtra("selected_channel").endsWith("/channels/one"));
    }

    @Test
    public void channelNotPurchasedShowsTheShutterAndWhy() throws Exception {
        playChannel("four");
        // The error text appears asynchronously; the shutter view must be shown along with it.
        Host.settle(() -> shown(app.getString(R.string.error_channel_not_purchased)) != null);
        assertTrue(tv.get().findViewById(R.id.channel_shutter).isShown());
    }

    /** The end of the session whose forms the playback intent carries, as the stand-in now tells it. */
    private int progress() {
        // Reads the progress of the fragment in osd_container, which must be an
        // AbstractPlaybackFragment; the seek test reads it in milliseconds, where +00:05:15 is
        // 315000.
        return ((AbstractPlaybackFragment) tv.get().getFragmentManager().findFragmentById(R.id.osd_container)).getProgress();
    }

    @Test
    public void vodPlaysInItsSessionSeeksInStepsWithinItsLimitsAndRestarts() throws Exception {
        // The VOD item opens as a push would open it, with its session constraints in the intent.
        Intent playback = pushed("vod/m-harbour");
        tv = Robolectric.buildActivity(PlaybackActivity.class, playback).setup();
        ShadowLooper.idleMainLooper();
        opened(1);
        assertNotNull(shown("The Quiet Harbour"));
        Host.settle(() -> StandIn.session(playback, "end") > System.currentTimeMillis() + 15 * 60000);

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // A second after the down key, playback is still within its first 5 seconds.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(progress() < 5000);
        // These three keys set up a seek of +00:05:15; a second later the position is at least
        // 315000 ms.
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT}) key(code);
        assertNotNull(shown("+00:05:15"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(progress() >= 315000);

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        click(app.getString(R.string.general_restart));
        // Restart returns playback to within its first 5 seconds.
        assertTrue(progress() < 5000);
    }

    /** What the push service's TV delegate starts for a "play-media" link (as LanroviaFirebaseMessagingService calls it). */
    private Intent pushed(String path) throws Exception {
        new AndroidTvPlaybackStarterDelegate(app).createPlaybackIntent(new Link(null, "content", StandIn.server().getBaseUrl() + "/api/xrtv/media/" + path));
        // The delegate may load the item before starting a screen, so settle waits for the start.
        Host.settle(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so each later call sees the next one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushedChannelProgramAndRecordingOpenTheirTvScreens() throws Exception {
        // Confirms that the setup made the app see a television before the pushes are checked.
        assertTrue(AndroidTvUtil.isTVDevice(app));
        Intent channel = pushed("channels/one");
        assertEquals(PlaybackActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(LanroviaPlaybackController.VideoMode.CHANNEL, channel.getSerializableExtra("video_mode"));
        assertTrue(channel.getStringExtra("stream_id").endsWith("/channels/one"));

        // Ids carry a date in BASIC_ISO_DATE form, yyyyMMdd; tomorrow's program opens its details
        // screen.
        String tomorrow = "one-" + LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "-2100";
        Intent program = pushed("programs/" + tomorrow);
        assertEquals(DetailsActivity.class.getName(), program.getComponent().getClassName());
        assertEquals(DetailsActivity.Mode.PROGRAM, program.getSerializableExtra("mode"));
        assertTrue(program.getStringExtra("mediaItem").endsWith("/programs/" + tomorrow));

        Intent recording = pushed("recordings/one-" + LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "-1800");
        assertEquals(PlaybackActivity.class.getName(), recording.getComponent().getClassName());
        assertEquals(LanroviaPlaybackController.VideoMode.VOD, recording.getSerializableExtra("video_mode"));
        assertTrue(recording.getStringExtra("stream_uri").startsWith(StandIn.server().getBaseUrl()));
        assertNotNull(recording.getBundleExtra("session_constraint_bundle"));
    }
}
