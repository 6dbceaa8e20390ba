package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;

import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;

/** The TV screens reached from the home rows, against the stand-in server. */
public class TvScreensTest extends TvTest {

    @Test
    public void vodDetailsWatchAndTrailerStartPlayback() throws Exception {
        Activity details = open(homeAt("Movies", 3, "The Quiet Harbour"), "The Quiet Harbour");
        shows(details, "Watch vod");
        assertEquals("The Quiet Harbour", played(details, "Watch vod").getStringExtra("stream_title"));
        assertEquals("The Quiet Harbour (Watch trailer)", played(details, "Watch trailer").getStringExtra("stream_title"));
    }

    @Test
    public void rentalAsksForThePinAndShowsTheServersAnswer() throws Exception {
        Activity details = open(homeAt("Movies", 1, "Storm Chasers"), "Storm Chasers");
        String rent = "Rent vod (2 days)\n3,99 €";
        shows(details, rent);
        click(root(details), rent);
        enterPin("9999");
        assertEquals("Wrong PIN code", toast(1));
        click(root(details), rent);
        enterPin("1234");
        assertEquals("Payment was not completed: Storm Chasers (Rent 48 h, 3,99 €) stays unpaid", toast(2));
    }

    @Test
    public void lockedProviderGridOpensWithThePin() throws Exception {
        Activity providers = open(homeAt("Settings", 2, "Explicit provider"), "Explicit provider");
        shows(providers, "Late Night");
        Activity grid = open(providers, "Late Night");
        enterPin("1234");
        shows(grid, "Midnight Diner");
    }

    @Test
    public void aWrongPinClosesTheLockedGrid() throws Exception {
        Activity providers = open(homeAt("Settings", 2, "Explicit provider"), "Explicit provider");
        shows(providers, "Late Night");
        Activity grid = open(providers, "Late Night");
        enterPin("0000");
        assertEquals("Wrong lock code", toast(1));
        assertTrue(grid.isFinishing());
    }

    @Test
    public void programDetailsRecordSubscribeAndWatchLive() throws Exception {
        Activity epg = open(homeAt("Live TV", 1, "Now"), "Now");
        shows(epg, "one");
        ViewGroup channelOne = (ViewGroup) find(root(epg), "one").getParent();
        ((ViewGroup) channelOne.getChildAt(1)).getChildAt(1).performClick(); // the next program
        Activity details = next(epg);
        shows(details, "Record");
        click(root(details), "Record");
        choose(details, "network");
        shows(details, "Recording remove");
        click(root(details), "Recording remove");
        shows(details, "Record");
        click(root(details), "Record subscribe");
        choose(details, "Living room STB");
        shows(details, "Record subscribe remove");
        click(root(details), "Record subscribe remove");
        shows(details, "Record subscribe");
        assertTrue(played(details, "Watch live").getStringExtra("stream_id").endsWith("/channels/one"));
    }

    @Test
    public void recordingDetailsPlayTheRecording() throws Exception {
        Activity details = open(homeAt("Recordings", 1, "Weather Watch"), "Weather Watch");
        shows(details, "Play");
        Intent play = played(details, "Play");
        assertTrue(play.getStringExtra("stream_uri").startsWith(StandIn.server().getBaseUrl() + "/hls/"));
    }

    /** Clicks the action and reads the playback the screen starts. */
    private static Intent played(Activity screen, String action) throws Exception {
        click(root(screen), action);
        settle(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
