package fi.lanrovia.hbx.api.client.tv;

import static fi.lanrovia.hbx.api.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;

/** The TV app as the TV launcher starts it, against the stand-in server. */
public class TvMainTest extends TvTest {

    @Test
    public void withoutSignInTheLoginOpensAndCancellingItClosesTheApp() throws Exception {
        // Signed out, the screen asks for login by starting LoginActivity for a result with
        // request code 1000.
        TVMainActivityBase main = launch(false);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1000, login.requestCode);

        // Robolectric does not deliver results between screens, so the cancelled login is handed
        // to the main screen here.
        shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        // getBoolean defaults to true, so the check passes only when false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LOGGED_IN_VALUE", true));
    }

    @Test
    public void homeRowsFollowTheServerMenu() throws Exception {
        // Order matters: the rows must match the server menu's entries one for one.
        assertEquals(Arrays.asList("Live TV", "Programs", "Catch-up", "ReTV", "Recordings", "Movies", "Drama", "Series",
                "Purchased", "Settings"), homeRows(launch(true)));
    }

    @Test
    public void withoutAMenuTheDefaultRowsShow() throws Exception {
        // The server is shared by the whole run, so the menu is turned back on in finally even
        // when the assertion fails.
        StandIn.server().setMenuShown(false);
        try {
            assertEquals(Arrays.asList("Live TV", "Movies", "Purchased", "Personal recordings", "Catch-up", "Settings"),
                    homeRows(launch(true)));
        } finally {
            StandIn.server().setMenuShown(true);
        }
    }

    @Test
    public void clickOnAChannelReachesItsRowAndStartsPlayback() throws Exception {
        TVMainActivityBase main = homeAt("Live TV", 3, "Stub One");
        click(root(main), "Stub One");
        Intent playback = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertTrue(playback.getStringExtra("stream_id").endsWith("/channels/one"));
    }

    @Test
    public void aboutShowsVersionServerAndAccount() throws Exception {
        TVMainActivityBase main = homeAt("Settings", 0, "About");
        click(root(main), "About");
        // The dialog can open before its account data is filled in; waiting for the email shows it
        // is filled.
        settle(() -> ShadowDialog.getLatestDialog() != null
                && find(dialogView(), "demo@example.invalid") != null);
        View dialog = dialogView();
        // Each value must be the whole text of a shown view; the assertion message names the one
        // missing.
        for (String shown : new String[]{"17.02-release-build20170317185044", "365", StandIn.server().getBaseUrl() + "/api",
                "demo", "Demo Viewer", "demo@example.invalid"}) {
            assertTrue(shown, find(dialog, shown) != null);
        }
    }

    @Test
    public void logoutUnassignsTheDeviceAndRestartsTheLauncher() throws Exception {
        TVMainActivityBase main = homeAt("Settings", 0, "About");
        // Logout starts a guided confirmation screen, which is built here from the started intent.
        click(root(main), "Logout");
        Intent step = shadowOf(main).getNextStartedActivity();
        Activity logout = Robolectric.buildActivity(GuidedStepActivity.class, step).setup().get();
        click(root(logout), "Yes");
        // The confirmation only sets its result; the next lines pass that result to the main
        // screen by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());

        shadowOf(main).receiveResult(step, Activity.RESULT_OK, null);
        // The restart follows background logout work, so settle waits for the started intent.
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(TVMainActivityBase.class.getName(), restart.getComponent().getClassName());
        // The restart targets the TV main screen with the leanback launcher category, as the TV
        // launcher opens it.
        assertTrue(restart.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LOGGED_IN_VALUE", true));
        HttpURLConnection device = (HttpURLConnection) new URL(StandIn.server().getBaseUrl() + "/api/xrtv/devices/phone-demo").openConnection();
        assertEquals(404, device.getResponseCode());
    }
}
