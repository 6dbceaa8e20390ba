package fi.lanrovia.hbx.api;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.WindowManagerGlobal;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.datastructures.SessionForm;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints;

import fi.lanrovia.kled.R;
import stubserver.StubServer;

/**
 * Test helper: the stand-in server on a free loopback port, one for the whole test run, and the
 * app's own settings pointed at it.
 */
public final class StandIn {

    /**
     * Created once and never stopped here, so every test in the JVM shares it and its port.
     */
    private static StubServer server;

    private StandIn() {
    }

    public static synchronized StubServer server() {
        if (server == null) {
            // Port 0 lets the system choose a free port, and getBaseUrl carries the chosen one.
            server = StubServer.start(0);
        }
        return server;
    }

    /**
     * Points the app's server setting at the stand-in, as loaded, in a fresh app process;
     * loggedIn seeds the app's own logged-in state.
     */
    public static StubServer pointAppAtServer(boolean loggedIn) {
        server().reset();
        newProcess();
        System.clearProperty(AppDriver.ANDROID_HTTP);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the app's next read sees the server URL and the
        // logged-in flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.server_preference_key), server().getBaseUrl())
                .putBoolean("LOGGED_IN_VALUE", loggedIn)
                .commit();
        return server();
    }

    /** The start or end of the session whose forms the playback intent carries, as the stand-in now tells it. */
    public static long session(Intent playback, String key) {
        // The bundle and its "xrtv:extend-form" entry must be present, or this throws.
        SessionForm extend = (SessionForm) playback.getBundleExtra(LanroviaPlaybackController.ARG_SESSION_CONSTRAINT_BUNDLE)
                .getSerializable("xrtv:extend-form");
        // The session's link is the extend form's href with every "/extend" removed, e.g.
        // .../sessions/s1/extend becomes .../sessions/s1.
        ReadableRepresentation session = new HalReader(RuntimeEnvironment.getApplication(), "xrtv").getHal(extend.getHref().replace("/extend", ""));
        // The key's value must be a decimal number, or parseLong throws.
        return Long.parseLong(SessionConstraints.populateSessionConstraints(session).getString(key));
    }

    /** Robolectric keeps the app's static state from test to test in one JVM; a new Android process starts without it. */
    private static void newProcess() {
        // Closes every window left from earlier tests, dialogs included, at once rather than
        // deferred.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            windows.removeView(windows.getRootView(name), true);
        }
        try {
            // Static fields are reset by name; a renamed field makes getDeclaredField throw, and
            // the whole reset fails as IllegalStateException.
            for (String name : new String[]{"multipleOptions", "queryLink"}) {
                Field field = EPGService.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            // The static token map is emptied in place, not replaced.
            Field tokens = HalReader.class.getDeclaredField("tokenCache");
            tokens.setAccessible(true);
            ((Map) tokens.get(null)).clear();
            HalReader.clearElevatedAuthTokens();
            // The listener sets and the changed-media set on the process-wide singleton are
            // emptied before the holder's own clear and its intent queue.
            ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
            for (String name : new String[]{"mChannelSetChangedListeners", "mProgramSetChangedListeners", "mCategorySetChangedListeners", "mChangedMediaSet"}) {
                Field field = ChannelMediaHolder.class.getDeclaredField(name);
                field.setAccessible(true);
                ((Set) field.get(holder)).clear();
            }
            holder.clear();
            holder.IntentQueue.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
