/*
 * Drives the app under Robolectric the way Android's host side would. start points the app at a
 * StubServer, routes URL connections through OkHttp, registers playable streams and launches the
 * launcher activity. Every action then ends in settle, which repeats rounds until three quiet
 * rounds pass in a row or 20 seconds run out. Activities sit in stack as ActivityControllers, top
 * last. launch adds or reuses entries, and step moves them through pause, stop and destroy as they
 * finish, sending results back through requests and pending. View lookups gather visible views
 * from the top window, shown dialogs and popups, and screen prints them as text, reporting each
 * toast, notification and outside start only once.
 */
package fi.lanrovia.hbx.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.http.HttpResponseCache;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import stubserver.StubServer;

/**
 * Host side of a run under Robolectric (what Android itself would do): starts activities the app
 * asks for and delivers their results, runs started services, lets background work finish, and
 * reads the screen. Used by AppStart and the UI tests.
 */
public final class AppDriver {

    /**
     * System property read on every connection by the handler that installAndroidHttp installs.
     * "true" sends the connection through OkHttp; any other value sends it through the JVM's saved
     * handler.
     */
    static final String ANDROID_HTTP = "app.androidHttp";
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM. The factory is therefore
     * installed once, and later runs only change the property.
     */
    private static boolean httpInstalled;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The back stack, bottom first; top() reads the last entry.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Finished screens, paused, that Android stops and destroys later: once the background work running now has finished. */
    private final List<ActivityController<? extends Activity>> finished = new ArrayList<>();
    /** Screens started for a result, each with the intent that asked for it (its result goes back as Android routes it). */
    private final Map<Activity, Intent> requests = new HashMap<>();
    /** Requests for a result that no activity of the app answers (the speech recognizer), with the screen that made each. */
    private final Map<Intent, Activity> pending = new HashMap<>();
    /**
     * Descriptions of intents that no app activity resolves, or whose class is missing. screen
     * prints them and then clears the list.
     */
    private final List<String> outside = new ArrayList<>();
    /** Every activity intent the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Counts that screen has already reported, so each call lists only new toasts and
     * notifications.
     */
    private int toastsSeen;
    private int notificationsSeen;
    /** The app's MediaPlayers (the sound the host plays). */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Maps each registered source back to its URL for screen's "sound playing" line. It is static
     * and so shared by every driver in the JVM.
     */
    private static final Map<DataSource, String> streams = new HashMap<>();

    /** Points the app at the stand-in (loggedIn seeds the app's own state) and starts its launcher. */
    public static AppDriver start(boolean loggedIn, boolean tv) {
        StubServer server = StandIn.pointAppAtServer(loggedIn);
        // Sets the property for this run even when the factory is already installed.
        installAndroidHttp();
        // The holder is a process-wide singleton, so state left by an earlier run is cleared
        // before the app starts.
        ChannelMediaHolder.getInstance().clear();
        ChannelMediaHolder.getInstance().IntentQueue.clear();
        registerStreams(server);
        if (tv) {
            // Qualifiers and UI mode are set before the launch, so the first activity is created
            // with television resources and mode.
            RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
            shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                    .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        // setPackage limits the query to the app's own launcher activities, and the first match is
        // the one launched.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no " + main.getCategories() + " activity in the manifest");
        AppDriver d = new AppDriver();
        // Registered before the launch, so players created during startup are caught as well.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> d.players.add(player));
        // A request code of -1 marks a plain start that expects no result.
        d.launch(main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name), -1);
        d.settle();
        return d;
    }

    /**
     * Android's HTTP stack (OkHttp) behind URL.openConnection for this run: it keeps the body of a
     * 401 to a streamed POST. Other tests keep the JVM's own (StandIn turns it back).
     */
    @SuppressWarnings("deprecation")
    private static synchronized void installAndroidHttp() {
        System.setProperty(ANDROID_HTTP, "true");
        // Every later call returns here, after only the property has been set.
        if (httpInstalled) return;
        httpInstalled = true;
        try {
            OkUrlFactory ok = new OkUrlFactory(new OkHttpClient());
            // Reads URL's private handler field to capture the JVM's built-in http and https
            // handlers before the factory replaces them.
            Field handler = URL.class.getDeclaredField("handler");
            handler.setAccessible(true);
            Map<String, URLStreamHandler> jvm = new HashMap<>();
            for (String protocol : new String[]{"http", "https"}) {
                jvm.put(protocol, (URLStreamHandler) handler.get(new URL(protocol + "://localhost/")));
            }
            // Returns null for other protocols, which leaves them to the JVM defaults. For http
            // and https it returns a handler that chooses per connection.
            URL.setURLStreamHandlerFactory(p -> !jvm.containsKey(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Building the URL again with an explicit handler bypasses the factory, so it
                    // does not recurse. For example, with the property set to "false", an https
                    // URL opens through the saved JVM handler.
                    return new URL(null, url.toString(), Boolean.getBoolean(ANDROID_HTTP) ? ok.createURLStreamHandler(p) : jvm.get(p)).openConnection();
                }
            });
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MediaPlayer under Robolectric plays only registered sources: the stand-in's live and session streams. */
    private static void registerStreams(StubServer server) {
        // Every registered stream gets the same media info, with a duration of 3,600,000 ms (one
        // hour).
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3_600_000, 0);
        InputStream in = StubServer.class.getResourceAsStream("/stubserver/data/channels.json");
        // Reads the whole resource as one string (the \A delimiter) and takes each quoted id
        // value. For example, an entry "id": "abc" yields <base>/hls/live/abc/index.m3u8.
        Matcher m = Pattern.compile("\"id\": \"([^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        List<String> urls = new ArrayList<>();
        while (m.find()) urls.add(server.getBaseUrl() + "/hls/live/" + m.group(1) + "/index.m3u8");
        // Session streams s1 to s499 are all registered up front, so only session numbers 1 to 499
        // can play.
        for (int i = 1; i < 500; i++) urls.add(server.getBaseUrl() + "/hls/s" + i + "/index.m3u8");
        for (String url : urls) {
            streams.put(DataSource.toDataSource(url), url);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        }
    }

    public Activity top() {
        // Null once every activity has finished, for example after going back from the last
        // screen.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Resolves the intent to an app activity and mirrors Android's back stack. CLEAR_TASK drops
     * every entry; an existing instance is reused when it is a single-top top or REORDER_TO_FRONT
     * is set. Otherwise a new controller is built, with the caller paused before and stopped after
     * its creation.
     */
    private void launch(Intent intent, int requestCode) {
        started.add(intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // Torn down from the top of the stack downward.
            for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
            stack.clear();
        }
        Activity caller = top();
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo r = app.getPackageManager().resolveActivity(intent, 0);
            // Nothing in the app handles this intent. It is recorded for screen and, if a result
            // was asked for, kept in pending so that say can answer it.
            if (r == null) {
                outside.add(intent.getAction() + " " + intent.getDataString());
                if (requestCode >= 0 && caller != null) pending.put(intent, caller);
                return;
            }
            c = new ComponentName(r.activityInfo.packageName, r.activityInfo.name);
        }
        // Searches from the top for an instance of the same class. The first match decides, since
        // break stops the search at one that may not be reused.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> ctl = stack.get(i);
            if (!ctl.get().getClass().getName().equals(c.getClassName())) continue;
            boolean top = i == stack.size() - 1;
            // Reuse happens only for a single-top instance on top, or when REORDER_TO_FRONT is
            // set. Otherwise break falls through to creating another instance.
            if (!(top && singleTop(intent, c)) && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) break;
            ActivityController<? extends Activity> old = stack.get(stack.size() - 1).pause();
            // A lower instance moves to the end of the stack and is restarted from stopped before
            // it receives the intent.
            if (!top) stack.add(stack.remove(i).restart());
            ctl.newIntent(intent).resume();
            // The previous top is stopped only when another activity has come in front of it.
            if (!top) old.stop();
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(c.getClassName());
            // The caller is paused before the new activity's setup and stopped after it, in the
            // same order Android uses for the two lifecycles.
            if (caller != null) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent).setup();
            if (caller != null) {
                stack.get(stack.size() - 1).stop();
                // Recorded only when there is a caller. step sends the result back when this
                // activity finishes.
                if (requestCode >= 0) requests.put(ctl.get(), intent);
            }
            stack.add(ctl);
        } catch (ClassNotFoundException e) {
            // A manifest entry without its class is recorded for screen and does not fail the run.
            outside.add("no activity class " + c.getClassName());
        }
    }

    /**
     * Single-top comes either from the intent flag or from the manifest launchMode. An unknown
     * component counts as not single-top.
     */
    private boolean singleTop(Intent intent, ComponentName c) {
        try {
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || app.getPackageManager().getActivityInfo(c, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Lets the app's work finish: main looper, AsyncTasks, started activities and services, finished activities. */
    public AppDriver settle() {
        // Hard cap of 20 seconds of wall time. On timeout settle returns without failing, so the
        // app may still be busy.
        long end = System.currentTimeMillis() + 20_000;
        // Three idle rounds in a row are needed, so work posted during one round has two more
        // rounds to show up.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            // Runs main-looper tasks due within the next 100 ms, moving the shadow clock forward.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            // frame, step and the background check all run in every round; |= does not
            // short-circuit, so none of them is skipped.
            boolean busy = frame();
            busy |= step();
            busy |= Host.backgroundTasksRunning();
            quiet = busy ? 0 : quiet + 1;
            try {
                // A real sleep lets other threads make progress, and it is longer after a busy
                // round.
                Thread.sleep(busy ? 20 : 5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /** Draws the top window as the screen would (scrollers such as the drawer's move on draw); true when it had changed. */
    private boolean frame() {
        View decor = top() == null ? null : top().getWindow().getDecorView();
        // Nothing to draw before the window has been laid out.
        if (decor == null || decor.getWidth() == 0) return false;
        // Read before drawing, because drawing clears the dirty state.
        boolean changed = decor.isDirty();
        // A throwaway bitmap: only the side effects of draw matter.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return changed;
    }

    /** One round of the host's part; true when something happened. */
    private boolean step() {
        // One round runs started services, then start requests, then finishing activities, then
        // deferred teardown. Any of these that acts sets did.
        boolean did;
        try {
            did = Host.runStartedServices();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowActivity.IntentForResult started;
        // Plain starts arrive here too, with request code -1, which launch treats as expecting no
        // result. The loop reads top() again each time because launch may change it.
        while (top() != null && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            did = true;
            launch(started.intent, started.requestCode);
        }
        // Walks from the top down, so removing an entry does not shift the ones still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).get();
            if (!a.isFinishing()) continue;
            did = true;
            boolean wasTop = i == stack.size() - 1;
            ActivityController<? extends Activity> ctl = stack.remove(i);
            Intent request = requests.remove(a);
            // A finished top activity is only paused now, and its stop and destroy wait in
            // finished. Lower activities are torn down at once.
            if (wasTop) finished.add(ctl.pause());
            else ctl.stop().destroy();
            if (wasTop && top() != null) {
                ActivityController<? extends Activity> under = stack.get(stack.size() - 1);
                // The activity below is restarted before it receives the result, matching
                // Android's delivery of onActivityResult before onResume.
                under.restart();
                // to the activity or to the fragment that asked, as recorded with the request (Robolectric keeps the fragment's who)
                if (request != null) shadowOf(top()).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                // Skips the resume if the result made that activity finish too; the next round
                // then removes it.
                if (!top().isFinishing()) under.resume();
            }
        }
        // Deferred teardown runs only while no background task is running, so a task that ends
        // after its activity finished still finds it alive.
        if (!finished.isEmpty() && !Host.backgroundTasksRunning()) {
            did = true;
            for (ActivityController<? extends Activity> ctl : finished) ctl.stop().destroy();
            finished.clear();
        }
        return did;
    }

    /** Taps the view with this id name or text as a touch screen does (press and release where it shows); else a posted notification with this text; else selects the menu item of that id. */
    public AppDriver tap(String idOrText) {
        // Looks first for a view by id or text, then for a notification with that body text, then
        // for a menu item by framework or app id.
        View v = find(idOrText);
        if (v != null) {
            // Presses at the view's centre, or at the nearest spot that no other touch-taking view
            // covers (see uncovered).
            touch(v, 0, .5f, .5f);
            return settle();
        }
        for (Notification n : notifications().getAllNotifications()) {
            if (idOrText.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                try {
                    // Sends the notification's content intent as a tap on it would. A cancelled
                    // intent fails the run.
                    n.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                return settle();
            }
        }
        // Framework ids are tried first here (for example home, the up button), and then id()
        // tries the app's ids before the framework's.
        int id = app.getResources().getIdentifier(idOrText, "id", "android");
        if (id == 0) id = id(idOrText);
        if (id == 0 || top() == null) throw new IllegalArgumentException("nothing to tap: " + idOrText);
        shadowOf(top()).clickMenuItem(id);
        return settle();
    }

    /** A long press on the view (a press held past the long-press timeout, then released, where it shows). */
    public AppDriver hold(String idOrText) {
        // Held 100 ms past the long-press timeout, so the long click fires before the release.
        touch(shownView(idOrText), ViewConfiguration.getLongPressTimeout() + 100, .5f, .5f);
        return settle();
    }

    /** A swipe from right to left across the list row that shows this text, else across the pager (ViewPager) it is on. */
    public AppDriver swipe(String text) {
        View v = shownView(text), row = v;
        // Climbs to the direct child of a list or RecyclerView, or up to a ViewPager, whichever
        // comes first.
        while (row.getParent() instanceof View && !(row.getParent() instanceof RecyclerView || row.getParent() instanceof AbsListView || row instanceof ViewPager)) {
            row = (View) row.getParent();
        }
        // If the climb reached the root, the found view itself is swiped. The points go from 95%
        // through 50% to 5% of the width, giving down, one move and up.
        touch(row.getParent() instanceof View ? row : v, 0, .95f, .5f, .05f);
        return settle();
    }

    /** A drag that started with a long press, dropped on the shown target with this text: its window gets the drag's events. */
    public AppDriver drop(String text) {
        // Only started, drop and ended events go to the root, with no location or entered events,
        // so targets must act on the drop itself.
        View target = shownView(text), root = target.getRootView();
        Rect r = new Rect();
        target.getGlobalVisibleRect(r);
        ClipDescription plain = new ClipDescription("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED).setClipDescription(plain).build());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setX(r.exactCenterX()).setY(r.exactCenterY())
                .setClipDescription(plain).setClipData(ClipData.newPlainText("", "")).build());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED).setResult(true).build());
        return settle();
    }

    private View shownView(String idOrText) {
        View v = find(idOrText);
        if (v == null) throw new IllegalArgumentException("not shown: " + idOrText);
        return v;
    }

    /**
     * A finger on the view's window: down at the first point, through the others, up at the last (points across the view's
     * width at its middle, in fractions), after holding for this long. A press (no move) is where the view shows: its centre,
     * else the point nearest it that no other view that takes touches (clickable, a list, a touch listener) covers.
     */
    private void touch(View v, long holdMs, float... xs) {
        Rect r = new Rect();
        // Asks the parents to scroll the view on screen once before giving up.
        if (!onScreen(v, r)) {
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            if (!onScreen(v, r)) throw new IllegalArgumentException("not on the screen (another page?): " + v);
        }
        View root = v.getRootView();
        // The same first and last x mean a press, whose point comes from uncovered. A move runs
        // along the vertical centre of the shown part.
        boolean press = xs[0] == xs[xs.length - 1];
        float[] at = press ? uncovered(v, r) : new float[]{0, r.exactCenterY()};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            // The hold happens after the down event, by idling the looper, so pending long-press
            // callbacks can fire.
            if (i == 1 && holdMs > 0) ShadowLooper.idleMainLooper(holdMs, TimeUnit.MILLISECONDS);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = press ? at[0] : r.left + xs[i] * r.width();
            // All events share the down time, and each later event is stamped 20 ms further on;
            // e.g. the up of a three-point swipe comes 40 ms after the down.
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis() + 20L * i, action, x, at[1], 0);
            // Dispatched at the window root, so parents such as lists and pagers intercept as they
            // would on a device.
            root.dispatchTouchEvent(e);
        }
    }

    /** The point of r (the shown part of v) nearest its centre that no view drawn above v and taking touches covers; else the centre. */
    private static float[] uncovered(View v, Rect r) {
        // collect lists views in drawing order, so the views after v are drawn above it. v's own
        // descendants are then excluded by the walk up the parents.
        List<View> all = new ArrayList<>();
        List<Rect> covers = new ArrayList<>();
        collect(v.getRootView(), all);
        for (View o : all.subList(all.indexOf(v) + 1, all.size())) {
            boolean inside = false;
            for (View p = o; p != null && !inside; p = p.getParent() instanceof View ? (View) p.getParent() : null) inside = p == v;
            // Reads View's private listener holder by reflection, since View has no public getter
            // for its touch listener.
            Object listeners = ReflectionHelpers.getField(o, "mListenerInfo");
            boolean touchListener = listeners != null && ReflectionHelpers.getField(listeners, "mOnTouchListener") != null;
            Rect shown = new Rect();
            if (!inside && (o.isClickable() || o.isLongClickable() || touchListener || o instanceof AbsListView || o instanceof RecyclerView)
                    && o.getGlobalVisibleRect(shown)) covers.add(shown);
        }
        float[] best = {r.exactCenterX(), r.exactCenterY()};
        double nearest = Double.MAX_VALUE;
        // Checks an 11 by 11 grid of cell centres over r. For example, for an r 110 px wide the
        // columns sit at 5, 15, …, 105 px from its left edge.
        for (int i = 0; i <= 10; i++) {
            for (int j = 0; j <= 10; j++) {
                float x = r.left + (i + .5f) * r.width() / 11f, y = r.top + (j + .5f) * r.height() / 11f;
                double d = Math.hypot(x - r.exactCenterX(), y - r.exactCenterY());
                boolean covered = false;
                for (Rect c : covers) covered |= c.contains((int) x, (int) y);
                if (!covered && d < nearest) {
                    nearest = d;
                    best = new float[]{x, y};
                }
            }
        }
        // If every grid point is covered, the centre is returned anyway.
        return best;
    }

    public AppDriver type(String id, String text) {
        View v = find(id);
        // Only an EditText can be typed into. The text is set at once, without key events.
        if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + id);
        v.requestFocus();
        ((EditText) v).setText(text);
        return settle();
    }

    /** Presses a key by its KeyEvent name without "KEYCODE_" (ENTER, MEDIA_PLAY, DPAD_DOWN). */
    public AppDriver key(String name) {
        // For example, "ENTER" becomes KEYCODE_ENTER.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        // Sent to the top activity, which passes it on to the focused view.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return settle();
    }

    /**
     * Submits a search as the system does for a search view: to the top screen's searchable activity, else its default
     * searchable; a screen with neither takes it in its own search field, as typed with the keyboard's search key.
     */
    public AppDriver search(String query) throws PackageManager.NameNotFoundException {
        ComponentName c = top().getComponentName();
        android.os.Bundle meta = app.getPackageManager().getActivityInfo(c, PackageManager.GET_META_DATA).metaData;
        // The activity's own android.app.searchable meta-data makes it the target. Otherwise the
        // android.app.default_searchable entry names one, and an activity without meta-data has
        // neither.
        String searchable = meta == null ? null : meta.containsKey("android.app.searchable") ? c.getClassName() : meta.getString("android.app.default_searchable");
        if (searchable != null) {
            launch(new Intent(Intent.ACTION_SEARCH).setClassName(app, searchable).putExtra(SearchManager.QUERY, query), -1);
            return settle();
        }
        List<View> all = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        for (View v : all) {
            // The first visible EditText whose IME action is search gets the query and then the
            // search action, as the keyboard would send it.
            if (v instanceof EditText && (((EditText) v).getImeOptions() & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_SEARCH) {
                v.requestFocus();
                ((EditText) v).setText(query);
                ((EditText) v).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                return settle();
            }
        }
        throw new IllegalArgumentException("no search on " + c.getShortClassName());
    }

    /** Back: closes the dialog on top, else goes back from the top screen. */
    public AppDriver back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the end, so the most recently shown dialog that is still showing closes
        // first.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                return settle();
            }
        }
        // Needs an activity on the stack.
        top().onBackPressed();
        return settle();
    }

    /** The speech recognizer's answer to the pending speech request: these words heard. */
    public AppDriver say(String words) {
        // Answers only the first pending speech request. The return right after the removal ends
        // the iteration, so the map is not walked after it changes.
        for (Map.Entry<Intent, Activity> request : pending.entrySet()) {
            if (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(request.getKey().getAction())) continue;
            pending.remove(request.getKey());
            // Delivered to the activity that asked, with RESULT_OK and the words as the single
            // result.
            shadowOf(request.getValue()).receiveResult(request.getKey(), Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(words))));
            return settle();
        }
        throw new IllegalArgumentException("no speech request pending");
    }

    /** A push message as Firebase delivers it to the app's messaging service: data (may be null) and a notification body (may be null). */
    public AppDriver push(Map<String, String> data, String notification) throws Exception {
        ((FirebaseMessagingService) Host.eventService("com.google.firebase.MESSAGING_EVENT"))
                .onMessageReceived(new RemoteMessage(data, notification == null ? null : new RemoteMessage.Notification(notification)));
        return settle();
    }

    /** Firebase's call on a new instance token. */
    public AppDriver tokenRefresh() throws Exception {
        ((FirebaseInstanceIdService) Host.eventService("com.google.firebase.INSTANCE_ID_EVENT")).onTokenRefresh();
        return settle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // App ids win over framework ids of the same name; 0 when neither exists.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** The shown view with this id name, else the one whose text or description is this, scrolling lists to it. */
    public View find(String idOrText) {
        // Tries the current views first. Only if that fails does it scroll each list through its
        // positions, checking again after each one.
        View v = shown(idOrText);
        List<View> all = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        for (View l : all) {
            int n = l instanceof AbsListView ? ((AbsListView) l).getCount()
                    : l instanceof RecyclerView && ((RecyclerView) l).getAdapter() != null ? ((RecyclerView) l).getAdapter().getItemCount() : 0;
            // The loop condition stops scrolling as soon as the view is found, which leaves the
            // list at that position.
            for (int i = 0; v == null && i < n; i++) {
                if (l instanceof AbsListView) ((AbsListView) l).setSelection(i);
                else ((RecyclerView) l).scrollToPosition(i);
                // Lets the list lay out the new position before the next look.
                ShadowLooper.idleMainLooper();
                v = shown(idOrText);
            }
        }
        return v;
    }

    private View shown(String idOrText) {
        List<View> all = new ArrayList<>(), visible = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        Collections.reverse(all); // the topmost first, as drawn
        for (View v : all) if (onScreen(v, new Rect())) visible.add(v);
        View v = match(visible, idOrText); // a view on the screen first, else one that scrolling brings there
        return v != null ? v : match(all, idOrText);
    }

    private View match(List<View> views, String idOrText) {
        int id = id(idOrText);
        // Matches by id, then by exact TextView text, then by content description. Each pass
        // covers the whole list, so an id match anywhere beats a text match that comes earlier.
        for (View v : views) if (id != 0 && v.getId() == id) return v;
        for (View v : views) if (v instanceof TextView && idOrText.contentEquals(((TextView) v).getText())) return v;
        for (View v : views) if (idOrText.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    /** Whether some of the view is on its window (r: that part); a parent that does not clip (a ViewPager) may leave it beside the window. */
    private static boolean onScreen(View v, Rect r) {
        // intersect also narrows r to the window, so callers get only the part of the view that is
        // visible.
        return v.getGlobalVisibleRect(r) && r.intersect(0, 0, v.getRootView().getWidth(), v.getRootView().getHeight());
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        // The top activity's window comes first, then shown dialogs, then popups, so in collect's
        // order the later roots are drawn above the earlier ones.
        if (top() != null) roots.add(top().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        try { // popup windows (a spinner's drop-down) above them
            // Reads WindowManagerGlobal's private list of window root views by reflection. A copy
            // is iterated in case the list changes.
            Object windows = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = windows.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object v : new ArrayList<>((List<?>) views.get(windows))) {
                // Only shown popup windows are added; the activity and dialog decor views are
                // already in the list.
                if (v.getClass().getName().startsWith("android.widget.PopupWindow") && ((View) v).isShown()) roots.add((View) v);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    private static void collect(View v, List<View> out) {
        // Views that are invisible or gone are skipped along with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        // Only the start drawer is checked. While it is open, children with no layout gravity are
        // skipped.
        boolean drawerOpen = v instanceof DrawerLayout && ((DrawerLayout) v).isDrawerOpen(GravityCompat.START);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            // an open drawer covers the content under it
            if (!drawerOpen || ((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != Gravity.NO_GRAVITY) collect(child, out);
        }
    }

    /** What the screen shows: the visible texts with their view id names, toasts, intents to other apps. */
    public String screen() {
        // The header names the top activity's class, or says the app is closed when the stack is
        // empty.
        StringBuilder b = new StringBuilder("== " + (top() == null ? "(app closed)" : top().getClass().getSimpleName()) + " ==\n");
        List<View> all = new ArrayList<>();
        for (View root : roots()) collect(root, all);
        for (View v : all) {
            // getId() > 0 skips views without an id (NO_ID is -1). Ids with no resource entry
            // print no name.
            String name = v.getId() > 0 ? idName(v.getId()) : null;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                // An empty field shows its hint instead, marked (hint).
                CharSequence text = t.getText().length() == 0 && t.getHint() != null ? "(hint) " + t.getHint() : t.getText();
                // Empty texts are left out, except for EditTexts and views that show an error.
                if (text.length() == 0 && !(v instanceof EditText) && t.getError() == null) continue;
                // Line breaks become " / ", so each view stays on one output line.
                b.append("  ").append(name == null ? "" : "[" + name + "] ").append(v instanceof Checkable && ((Checkable) v).isChecked() ? "(checked) " : "").append('"').append(text.toString().replace("\n", " / ")).append('"');
                if (t.getError() != null) b.append("  error: \"").append(t.getError()).append('"');
                b.append('\n');
            } else if (v instanceof ImageView && v.isClickable() && (name != null || v.getContentDescription() != null)) {
                b.append("  ").append(name == null ? "" : "[" + name + "] ").append("(image ").append(v.getContentDescription()).append(")\n");
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Only the latest toast's text is printed, even if several were shown since the last call.
        if (toasts.size() > toastsSeen) b.append("  toast: \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        toastsSeen = toasts.size();
        List<Notification> posted = notifications().getAllNotifications();
        // Math.min keeps the start index in range if the list has become shorter than the seen
        // count, for example after notifications were cancelled.
        for (Notification n : posted.subList(Math.min(notificationsSeen, posted.size()), posted.size())) {
            b.append("  notification: \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
        notificationsSeen = posted.size();
        for (String o : outside) b.append("  started outside the app: ").append(o).append('\n');
        // Cleared, so each outside start is reported only once.
        outside.clear();
        for (MediaPlayer p : players) {
            // Each player in the STARTED state is listed, with its source mapped back to the URL
            // from registerStreams.
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) b.append("  sound playing: ").append(streams.get(shadowOf(p).getDataSource())).append('\n');
        }
        return b.toString();
    }

    private String idName(int id) {
        try {
            // Returns null for ids that have no resource entry, such as generated ones.
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Ends the run: closes the app's screens. Android ends an app's process without Application.onTerminate; Robolectric calls it, and the
     * app's one reads the installed HTTP cache, which sign-out deletes: give it one back.
     */
    public void end() {
        // Deferred screens are torn down first, then the stack from the top. Only the top is
        // paused, because the others are already stopped.
        for (ActivityController<? extends Activity> ctl : finished) ctl.stop().destroy();
        finished.clear();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (i == stack.size() - 1) stack.get(i).pause();
            stack.get(i).stop().destroy();
        }
        stack.clear();
        settle();
        if (HttpResponseCache.getInstalled() == null) HttpClientHelper.initHttpCache(app);
    }

    /** Saves the top activity's window, with the open dialogs dimmed and centred over it, as a PNG (needs @GraphicsMode(NATIVE)). */
    public void png(File file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // Math.max keeps both sizes at least 1, because a window that has not been laid out has a
        // width or height of 0 and createBitmap rejects 0.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing()) continue;
            View window = d.getWindow().getDecorView();
            // Each shown dialog dims everything drawn before it, so with two dialogs the activity
            // is dimmed twice.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centred; e.g. a dialog 400 px wide over a 1080 px bitmap is shifted 340 px to the
            // right.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        // The file's path must include a parent directory, which is created if it does not exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
