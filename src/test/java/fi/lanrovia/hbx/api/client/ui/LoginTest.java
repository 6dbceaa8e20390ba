/*
 * Drives the login screen through an AppDriver started without a logged-in state. It checks field
 * errors, the server's messages, the developer-mode server setting and the register link. error
 * reads a field's error by view id name, and signIn fills both fields before tapping sign-in. Each
 * test ends its driver afterward.
 */
package fi.lanrovia.hbx.api.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.lanrovia.hbx.api.AppDriver;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;
import fi.lanrovia.kled.R;

/** The login gate as the app starts: MainActivity, not logged in, the licence check in force. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDriver app = AppDriver.start(false, false);

    private CharSequence error(String id) {
        // Returns null when the field shows no error, which the wrong-password test relies on.
        return ((TextView) app.find(id)).getError();
    }

    private void signIn(String user, String password) {
        // The calls chain on the driver, so both fields are filled before the sign-in tap runs
        // validation.
        app.type("username", user).type("password", password).tap("sign_in_button");
    }

    @After
    public void end() {
        app.end();
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        app.tap("sign_in_button");

        // One tap validates both fields, so each must carry its own required-field error.
        assertEquals(context.getString(R.string.error_field_required), String.valueOf(error("username")));
        assertEquals(context.getString(R.string.error_field_required), String.valueOf(error("password")));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        signIn("demo", "wrong1");

        assertEquals("Wrong username or password", String.valueOf(error("password")));
        // The server's message goes on the password field only; the username field must stay
        // without an error.
        assertNull(error("username"));
    }

    @Test
    public void rightPasswordWithoutApplicationAccessShowsTheRightsError() {
        signIn("demo", "demo1234");

        // Valid credentials without application access keep the user on LoginActivity, with the
        // rights error on the username field.
        assertEquals(context.getString(R.string.insufficient_access_rights), String.valueOf(error("username")));
        assertTrue(app.top() instanceof LoginActivity);
    }

    @Test
    public void developerModeOpensTheServerSettingWhichTheAppThenUses() {
        // The tap count comes from the app's own num_clicks_to_enable_developer_mode resource, so
        // the test keeps working if that number changes.
        for (int i = 0; i < context.getResources().getInteger(R.integer.num_clicks_to_enable_developer_mode); i++) app.tap("login_logo");
        // Opens the Server URL preference, types the address into its edit field and saves it with
        // OK.
        app.tap("change_server_url").tap("Server URL").type("edit", "http://127.0.0.1:9").tap("OK");

        assertTrue(app.top() instanceof LoginPreferenceActivity);
        // The new address must be saved in the default preferences under the server preference
        // key.
        assertEquals("http://127.0.0.1:9", PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.server_preference_key), null));
    }

    @Test
    public void registerOpensTheRegisterLink() {
        app.tap("register_button");

        // The register tap sends an intent rather than opening a screen, so the last recorded
        // intent is checked.
        Intent sent = app.started.get(app.started.size() - 1);
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals(context.getString(R.string.register_link), sent.getDataString());
    }
}
