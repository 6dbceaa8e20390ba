package fi.lanrovia.hbx.api.client.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.view.main.MainFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;
import fi.lanrovia.hbx.api.client.tv.view.step.GuidedStepActivity;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;

/** The TV app as the TV launcher starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class TvMainTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onATelevision() {
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Test
    public void withoutSignInTheLoginOpensAndItsOkLoadsTheHome() throws Exception {
        TVMainActivityBase main = launch(false);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1000, login.requestCode);

        shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertEquals("Live TV", homeRows(main).get(0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LOGGED_IN_VALUE", false));
    }

    @Test
    public void homeRowsFollowTheServerMenu() throws Exception {
        assertEquals(Arrays.asList("Live TV", "Programs", "Catch-up", "ReTV", "Recordings", "Movies", "Series",
                "Purchased", "Settings"), homeRows(launch(true)));
    }

    @Test
    public void withoutAMenuTheDefaultRowsShow() throws Exception {
        StandIn.server().setMenuShown(false);
        try {
            assertEquals(Arrays.asList("Livetv", "Movies", "Purchased", "Personal recordings", "Catchup", "Settings"),
                    homeRows(launch(true)));
        } finally {
            StandIn.server().setMenuShown(true);
        }
    }

    @Test
    public void clickOnAChannelReachesItsRowAndStartsPlayback() throws Exception {
        TVMainActivityBase main = launch(true);
        homeRows(main);
        mainFragment(main).setSelectedPosition(0, false, new ListRowPresenter.SelectItemViewHolderTask(3));
        settle(() -> find(root(main), "Stub One") != null);
        click(root(main), "Stub One");
        Intent playback = shadowOf(main).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
        assertTrue(playback.getStringExtra("stream_id").endsWith("/channels/one"));
    }

    @Test
    public void aboutShowsVersionServerAndAccount() throws Exception {
        TVMainActivityBase main = launch(true);
        openSettingsRow(main);
        click(root(main), "About");
        settle(() -> ShadowDialog.getLatestDialog() != null
                && find(dialogView(), "demo@example.invalid") != null);
        View dialog = dialogView();
        for (String shown : new String[]{"17.02-release-build20170317185044", "365", StandIn.server().getBaseUrl() + "/api",
                "demo", "Demo Viewer", "demo@example.invalid"}) {
            assertTrue(shown, find(dialog, shown) != null);
        }
    }

    @Test
    public void logoutUnassignsTheDeviceAndRestartsTheLauncher() throws Exception {
        TVMainActivityBase main = launch(true);
        openSettingsRow(main);
        click(root(main), "Logout");
        Intent step = shadowOf(main).getNextStartedActivity();
        Activity logout = Robolectric.buildActivity(GuidedStepActivity.class, step).setup().get();
        click(root(logout), "Yes");
        assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());

        shadowOf(main).receiveResult(step, Activity.RESULT_OK, null);
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(TVMainActivityBase.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LOGGED_IN_VALUE", true));
        HttpURLConnection device = (HttpURLConnection) new URL(StandIn.server().getBaseUrl() + "/api/xrtv/devices/phone-demo").openConnection();
        assertEquals(404, device.getResponseCode());
    }

    /** Starts the activity this package names for the TV launcher, as the TV launcher does. */
    private TVMainActivityBase launch(boolean loggedIn) {
        StandIn.pointAppAtServer(loggedIn);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName());
        launcher.setClassName(app, app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        return Robolectric.buildActivity(TVMainActivityBase.class, launcher).setup().get();
    }

    /** Waits until the home screen's loading spinner is gone, then reads the row headers. */
    private List<String> homeRows(Activity main) throws Exception {
        settle(() -> spinner(root(main)) == null);
        List<String> headers = new ArrayList<>();
        ObjectAdapter rows = mainFragment(main).getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            headers.add(((ListRow) rows.get(i)).getHeaderItem().getName());
        }
        return headers;
    }

    private void openSettingsRow(Activity main) throws Exception {
        MainFragment home = mainFragment(main);
        int settings = homeRows(main).size() - 1;
        home.setSelectedPosition(settings, false, null);
        settle(() -> find(root(main), "About") != null);
    }

    private static MainFragment mainFragment(Activity main) {
        return (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** A shown view: a TextView with this text, or (text null) an indeterminate progress spinner. */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (text == null ? view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()
                : view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View spinner(View root) {
        return find(root, null);
    }

    /** Clicks the clickable view around the shown text, as the remote's centre key does. */
    private static void click(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void settle(Callable<Boolean> done) throws Exception {
        Host.settle(done);
    }
}
