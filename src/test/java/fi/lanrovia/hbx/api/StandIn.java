package fi.lanrovia.hbx.api;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import fi.lanrovia.kled.R;
import stubserver.StubServer;

/**
 * Test helper: the stand-in server on a free loopback port, one for the whole test run, and the
 * app's own settings pointed at it.
 */
public final class StandIn {

    private static StubServer server;

    private StandIn() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
        }
        return server;
    }

    /** Points the app's server setting at the stand-in; loggedIn seeds the app's own logged-in state. */
    public static StubServer pointAppAtServer(boolean loggedIn) {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.server_preference_key), server().getBaseUrl())
                .putBoolean("LOGGED_IN_VALUE", loggedIn)
                .commit();
        return server();
    }
}
