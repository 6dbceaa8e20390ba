/*
 * Drives the guide grid, catch-up, recordings, subscription, settings and live TV screens under
 * Robolectric and checks what their views show and which activity or result comes next. Each
 * screen starts from an intent built the way a menu entry builds it. Screens are started through
 * the Screens rule. Instead of asserting at once, tests hand Host.settle a condition over the view
 * tree. Robolectric does not pass one activity's result to another, so tests pass results back by
 * hand with receiveResult. The static helpers at the end build menu intents and walk view trees to
 * find program rows and shown text.
 */
package fi.lanrovia.hbx.api.client.ui;

import static fi.lanrovia.hbx.api.Views.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.Screens;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.datasource.ProgramArrayAdapter;
import fi.lanrovia.hbx.api.client.ui.details.ProgramDetailActivity;
import fi.lanrovia.hbx.api.client.ui.details.RecordingDetailActivity;
import fi.lanrovia.hbx.api.client.ui.epg.CatchupActivity;
import fi.lanrovia.hbx.api.client.ui.epg.CatchupTabloidEpgActivity;
import fi.lanrovia.hbx.api.client.ui.epg.ReTVActivity;
import fi.lanrovia.hbx.api.client.ui.epg.TabloidEpgActivity;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.EPGService;
import fi.lanrovia.hbx.api.hal.data.adapters.RecordingsMediaExpandableRVAdapter;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.hbx.api.provider.MainMenu;
import fi.lanrovia.kled.R;

/**
 * The guide screens started as the app starts them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

    /**
     * JUnit makes a new rule instance for each test. Every activity here is started through it,
     * with start, or with controller where the test has to recreate the activity.
     */
    @Rule
    public final Screens screens = new Screens();

    /**
     * Runs before each test. The order matters: the app is pointed at the server before data is
     * cleared and started services run, so whatever those steps call reaches that server.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.pointAppAtServer(true);
        EPGService.runClearAllData(RuntimeEnvironment.getApplication());
        Host.runStartedServices();
    }

    /**
     * Moves the grid day forward with the menu, picks a date in the picker dialog, resets it with
     * the now button, and then hides a channel group with its checkbox.
     */
    @Test
    public void epgGridStepsPicksDatesAndFiltersChannels() throws Exception {
        TabloidEpgActivity grid = screens.start(TabloidEpgActivity.class, drawerIntent(2));
        ShadowActivity shadow = Shadows.shadowOf(grid);
        // Day boundaries are midnights in the default zone; onDay then checks the 04:00-to-04:00
        // window from this start.
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        Host.settle(() -> onDay(grid, today));

        shadow.clickMenuItem(R.id.action_next_date);
        Host.settle(() -> onDay(grid, today.plusDays(1)));

        shadow.clickMenuItem(R.id.action_date_picker);
        Intent pick = shadow.getNextStartedActivity();
        DatePickerActivityDialog picker = screens.start(DatePickerActivityDialog.class, pick);
        // The picker must open on the day the grid shows, which is tomorrow after the step above,
        // compared in epoch milliseconds.
        assertEquals(today.plusDays(1).getMillis(), ((CalendarView) picker.findViewById(R.id.datePicker)).getDate());
        DateTime later = today.plusDays(3);
        // CalendarView's listener takes a zero-based month while Joda's getMonthOfYear is
        // one-based, so March (3) is passed as 2. The view argument is not needed here and is
        // null.
        picker.onSelectedDayChange(null, later.getYear(), later.getMonthOfYear() - 1, later.getDayOfMonth());
        picker.findViewById(R.id.bt_go).performClick();
        // The picker's result code and intent reach the grid's onActivityResult as though the
        // picker had returned.
        shadow.receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        Host.settle(() -> onDay(grid, later));
        shadow.clickMenuItem(R.id.action_date_picker);
        pick = shadow.getNextStartedActivity();
        picker = screens.start(DatePickerActivityDialog.class, pick);
        // The now button must bring the grid back to today, not to the last picked day.
        picker.findViewById(R.id.bt_now).performClick();
        shadow.receiveResult(pick, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());
        Host.settle(() -> onDay(grid, today));

        CheckBox kids = (CheckBox) find(grid.getWindow().getDecorView(), "Kids");
        kids.performClick();
        // Clicking the Kids checkbox must remove the first channel's programs and keep the kids
        // channel's. The second click at the end turns the filter back on.
        Host.settle(() -> !texts(grid.findViewById(R.id.pager)).contains("Stub One"));
        assertTrue(texts(grid.findViewById(R.id.pager)).contains("Stub Kids"));
        kids.performClick();
    }

    /**
     * Opens yesterday's 05:00 program on channel two and checks both buttons on the details
     * screen: watch hands a channel stream to the grid, and watch recording hands an HLS playlist
     * URI.
     */
    @Test
    public void programFromTheGridLoadsUncachedAndHandsWatchResultsToThePlayer() throws Exception {
        TabloidEpgActivity grid = screens.start(TabloidEpgActivity.class, drawerIntent(2));
        DateTime yesterday = DateTime.now().withTimeAtStartOfDay().minusDays(1);
        Host.settle(() -> onDay(grid, DateTime.now().withTimeAtStartOfDay()));
        Shadows.shadowOf(grid).clickMenuItem(R.id.action_prev_date);
        Host.settle(() -> onDay(grid, yesterday));
        ((ListView) grid.findViewById(R.id.pager).findViewById(R.id.epgTabloidContainer)).setSelection(1);
        // Row 1 is selected first so that channel two's row is laid out. Until the program's view
        // is shown, programView returns null.
        Host.settle(() -> programView(grid, "two", yesterday.plusHours(5)) != null);
        programView(grid, "two", yesterday.plusHours(5)).performClick();
        Intent details = Shadows.shadowOf(grid).getNextStartedActivity();
        // The grid is asked to release memory before the details screen starts, and the details
        // screen is then expected to show the title of the program it was given.
        grid.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        Host.runStartedServices();

        ProgramDetailActivity watch = screens.start(ProgramDetailActivity.class, details);
        Host.settle(() -> texts(watch.getWindow().getDecorView()).contains("Quiet Morning"));
        watch.findViewById(R.id.button_watch).performClick();
        // The grid gets the watch result and starts the player from it. The stream id must end in
        // the clicked program's channel.
        Shadows.shadowOf(grid).receiveResult(details, Shadows.shadowOf(watch).getResultCode(), Shadows.shadowOf(watch).getResultIntent());
        Intent live = Shadows.shadowOf(grid).getNextStartedActivity();
        assertTrue(live.getStringExtra("stream_id").endsWith("/two"));

        // A second details screen starts from the same intent, so the recording button is checked
        // on a fresh screen.
        ProgramDetailActivity recording = screens.start(ProgramDetailActivity.class, details);
        Host.settle(() -> recording.findViewById(R.id.button_watch_recording) != null && recording.findViewById(R.id.button_watch_recording).isShown());
        recording.findViewById(R.id.button_watch_recording).performClick();
        Shadows.shadowOf(grid).receiveResult(details, Shadows.shadowOf(recording).getResultCode(), Shadows.shadowOf(recording).getResultIntent());
        // peek waits without taking the intent from the queue; the next line then takes it.
        Host.settle(() -> Shadows.shadowOf(grid).peekNextStartedActivity() != null);
        assertTrue(Shadows.shadowOf(grid).getNextStartedActivity().getStringExtra("stream_uri").endsWith(".m3u8"));
    }

    /**
     * Every program row on the catch-up grid must belong to a channel other than one. The onDay
     * wait makes sure the loop sees at least one row.
     */
    @Test
    public void catchupGridShowsOnlyRecordedChannels() throws Exception {
        CatchupTabloidEpgActivity grid = screens.start(CatchupTabloidEpgActivity.class, drawerIntent(3));
        Host.settle(() -> onDay(grid, DateTime.now().withTimeAtStartOfDay()));
        for (View program : programViews(grid.findViewById(R.id.pager))) {
            assertFalse(((ProgramArrayAdapter.ProgramViewHolder) program.getTag()).channelId.endsWith("/one"));
        }
    }

    /**
     * Tomorrow's 05:00 program on channel two is recorded, subscribed and then deleted from its
     * details screen. After each step the test waits for the toast and for the change to show on
     * the grid row behind it.
     */
    @Test
    public void recordSeriesRecordAndDeleteFromProgramDetails() throws Exception {
        TabloidEpgActivity grid = screens.start(TabloidEpgActivity.class, drawerIntent(2));
        DateTime tomorrow = DateTime.now().withTimeAtStartOfDay().plusDays(1);
        Host.settle(() -> onDay(grid, DateTime.now().withTimeAtStartOfDay()));
        Shadows.shadowOf(grid).clickMenuItem(R.id.action_next_date);
        Host.settle(() -> onDay(grid, tomorrow));
        ((ListView) grid.findViewById(R.id.pager).findViewById(R.id.epgTabloidContainer)).setSelection(1);
        Host.settle(() -> programView(grid, "two", tomorrow.plusHours(5)) != null);
        programView(grid, "two", tomorrow.plusHours(5)).performClick();
        ProgramDetailActivity details = screens.start(ProgramDetailActivity.class, Shadows.shadowOf(grid).getNextStartedActivity());
        Host.settle(() -> details.findViewById(R.id.button_record) != null && details.findViewById(R.id.button_record).isShown());

        details.findViewById(R.id.button_record).performClick();
        Host.settle(() -> "Recording added".equals(ShadowToast.getTextOfLatestToast()));
        // The grid row is the one that must show the favourite indicator, so the change has to
        // reach the grid and not only the details screen.
        Host.settle(() -> programView(grid, "two", tomorrow.plusHours(5)).findViewById(R.id.favorite_indicator).isShown());
        details.findViewById(R.id.button_record_subscribe).performClick();
        Host.settle(() -> "Recording subscription added".equals(ShadowToast.getTextOfLatestToast()));

        // The program object is read from the grid row's holder, so this checks the grid's data
        // after the subscription.
        Host.settle(() -> shownProgram(grid, "two", tomorrow.plusHours(5)).getContinuousSubscriptions().size() == 1);
        // Deleting shows a list dialog, and performItemClick picks its first entry (position 0).
        details.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Host.settle(() -> "Recording deleted".equals(ShadowToast.getTextOfLatestToast()));
        Host.settle(() -> shownProgram(grid, "two", tomorrow.plusHours(5)).getFavoriteSubscriptions().isEmpty());
        // Deleting the subscription asks for confirmation, which the positive button gives.
        details.findViewById(R.id.button_delete_subscription).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(() -> "Subscription deleted".equals(ShadowToast.getTextOfLatestToast()));
        Host.settle(() -> !programView(grid, "two", tomorrow.plusHours(5)).findViewById(R.id.favorite_indicator).isShown());
    }

    @Test
    public void catchupAndRetvPagesShowRecordedPrograms() throws Exception {
        // A controller is used here and not start, so that recreate can rebuild the activity the
        // way a configuration change does.
        ActivityController<CatchupActivity> screen = screens.controller(CatchupActivity.class, serverMenuIntent("catchup"));
        CatchupActivity catchup = screen.get();
        Host.settle(() -> texts(catchup.findViewById(R.id.pager)).contains("Quiet Morning"));
        // The adapter is read only after background tasks stop, so it holds the day's full list
        // and not part of it.
        Host.settle(() -> !Host.backgroundTasksRunning());
        RecordingsMediaExpandableRVAdapter today = (RecordingsMediaExpandableRVAdapter) ((RecyclerView) catchup.findViewById(R.id.item_list_container)).getAdapter();
        assertEquals("Late Movie", ((Media) today.getItem(today.getItemCount() - 1)).getTitle()); // the day's list runs to its last programme
        CatchupActivity rotated = screen.recreate().get();
        Host.settle(() -> texts(rotated.findViewById(R.id.pager)).contains("Quiet Morning"));
        ((RecyclerView) rotated.findViewById(R.id.item_list_container)).getChildAt(0).performClick(); // a recreated page still opens a programme
        assertEquals(ProgramDetailActivity.class.getName(), Shadows.shadowOf(rotated).getNextStartedActivity().getComponent().getClassName());
        ((ViewPager) rotated.findViewById(R.id.pager)).setCurrentItem(3);
        // Page 3 of the pager must load its own programs, here one titled Evening Movie.
        Host.settle(() -> texts(rotated.findViewById(R.id.pager)).contains("Evening Movie"));

        ReTVActivity retv = screens.start(ReTVActivity.class, serverMenuIntent("retv"));
        Host.settle(() -> texts(retv.findViewById(R.id.pager)).contains("Robot Picnic"));
        // The retv menu entry must show a different set of programs from catch-up.
        assertFalse(texts(retv.findViewById(R.id.pager)).contains("Quiet Morning"));
    }

    @Test
    public void popularRecordingsHeaderListPagesOn() throws Exception {
        // Asks for recordings ordered by popularity with a start time from the epoch up to now, in
        // the full view.
        MediaQueryFilter popular = new MediaQueryFilter().addTerm(MediaProfileTerm.RECORDING).addTerm(OrderTerm.POPULARITY)
                .setTimeInterval(0L, DateTime.now().getMillis()).setView(MediaQueryFilter.MediaView.FULL);
        // The filter is posted to the media query URL, and the href of the resource link in the
        // reply becomes the list's content data URI.
        Intent header = new Intent(RuntimeEnvironment.getApplication(), RecordingsListActivity.class);
        header.putExtra("content_data_uri", new HalReader(RuntimeEnvironment.getApplication(), "xrtv")
                .postHal(HttpClientHelper.getMediaQueryUrl(RuntimeEnvironment.getApplication()), popular.toString()).getResourceLink().getHref());
        RecordingsListActivity list = screens.start(RecordingsListActivity.class, header);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recordings_recycler_view);
        Host.settle(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
        // Scrolling to the last row of the first page must load more rows, so the count has to
        // grow beyond firstPage.
        int firstPage = rows.getAdapter().getItemCount();
        rows.scrollToPosition(firstPage - 1);
        Host.settle(() -> rows.getAdapter().getItemCount() > firstPage);
    }

    @Test
    public void ownRecordingPlaysFromItsDetailsAndIsGoneOnceDeleted() throws Exception {
        EPGService.runFetchChannelData(RuntimeEnvironment.getApplication()); // as the home screen does first
        // The recordings list is opened only when the channel list is filled.
        Host.settle(() -> !ChannelMediaHolder.getInstance().getChannelMediaList().isEmpty());
        RecordingsListActivity list = screens.start(RecordingsListActivity.class, serverMenuIntent("recordings"));
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recordings_recycler_view);
        Host.settle(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        Intent details = Shadows.shadowOf(list).getNextStartedActivity();

        RecordingDetailActivity recording = screens.start(RecordingDetailActivity.class, details);
        // Once the delete button is shown, the recording has loaded.
        Host.settle(() -> recording.findViewById(R.id.button_delete).isShown());
        recording.findViewById(R.id.button_play).performClick();
        Host.settle(() -> Shadows.shadowOf(recording).peekNextStartedActivity() != null);
        // Play must start the player with an HLS playlist URI.
        assertTrue(Shadows.shadowOf(recording).getNextStartedActivity().getStringExtra("stream_uri").endsWith(".m3u8"));
        recording.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(() -> "Recording deleted".equals(ShadowToast.getTextOfLatestToast()));

        // The toast is cleared so that the check below sees only the toast from reopening the
        // deleted recording.
        ShadowToast.reset();
        // The same details intent is used again after the delete. The screen must finish by itself
        // with result code 3 and show the deleted toast.
        RecordingDetailActivity gone = screens.start(RecordingDetailActivity.class, details);
        Host.settle(() -> gone.isFinishing());
        assertEquals(3, Shadows.shadowOf(gone).getResultCode());
        assertEquals("Recording deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerRecordingsListIsSortedFromItsOrderSpinner() throws Exception {
        RecordingsListActivity list = screens.start(RecordingsListActivity.class, serverMenuIntent("recordings"));
        Spinner order = (Spinner) list.findViewById(R.id.mss_spinner);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recordings_recycler_view);
        // At least two rows must be present before their order can be compared.
        Host.settle(() -> order.isShown() && rows.getChildCount() > 1);
        // texts walks the tree depth first, so a smaller index means the title comes earlier in
        // the list's rows.
        assertTrue(texts(rows).indexOf("Late News") < texts(rows).indexOf("Weather Watch"));

        order.setSelection(1); // Latest
        // With the second spinner entry, the two titles must appear in the opposite order.
        Host.settle(() -> rows.getChildCount() > 1 && texts(rows).indexOf("Weather Watch") < texts(rows).indexOf("Late News"));
    }

    @Test
    public void settingsOpenFromTheDrawerAndSubscriptionsAreRemovable() throws Exception {
        // Drawer entry 8 opens the settings screen, which must show the server preference title.
        SettingsPreferenceActivity settings = screens.start(SettingsPreferenceActivity.class, drawerIntent(8));
        assertTrue(texts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.server_preference_title)));

        SubscriptionActivity subscriptions = screens.start(SubscriptionActivity.class, serverMenuIntent("subscriptions"));
        RecyclerView rows = (RecyclerView) subscriptions.findViewById(R.id.subscriptions_recycler_view);
        Host.settle(() -> rows.getAdapter() != null && rows.getChildCount() > 0);
        // The adapter's count is recorded before the swipe, so the removal can be checked as
        // exactly one row.
        int before = rows.getAdapter().getItemCount();
        View row = rows.getChildAt(0);
        // A horizontal swipe on the first row is built from three events sharing one down time, at
        // a fixed y 10 pixels into the row. The x goes from 10 to 200 and then to the row's full
        // width, over 100 ms.
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, row.getTop() + 10, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, row.getWidth(), row.getTop() + 10, 0));
        // The swipe must bring up a confirmation dialog, and its positive button deletes.
        Host.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(() -> rows.getAdapter().getItemCount() == before - 1);
        assertEquals("Subscription deleted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * After channel data is fetched, the live TV list must show the first channel's current
     * program. Clicking that row must start the player on that channel's id.
     */
    @Test
    public void liveTvMenuListsChannelsWithWhatIsOnAndPlaysOne() throws Exception {
        EPGService.runFetchChannelData(RuntimeEnvironment.getApplication()); // as the home screen does first
        Host.settle(() -> !ChannelMediaHolder.getInstance().getChannelMediaList().isEmpty());
        LiveTvActivity live = screens.start(LiveTvActivity.class, serverMenuIntent("livetv"));
        ListView channels = (ListView) live.findViewById(R.id.channel_list);
        // The first channel in the holder is the one expected in row 0 of the list.
        ChannelMedia first = (ChannelMedia) ChannelMediaHolder.getInstance().getChannelMediaList().get(0);
        // Until the current program is known, the channel's title is not looked for.
        Host.settle(() -> first.getCurrentProgram() != null && texts(channels).contains(first.getCurrentProgram().getTitle()));
        channels.performItemClick(channels.getChildAt(0), 0, 0);
        assertEquals(first.getChannelID(), Shadows.shadowOf(live).getNextStartedActivity().getStringExtra("stream_id"));
    }

    /**
     * Fetches the named menu entry as HAL from the server's menu path. It starts the activity
     * class the entry links to and passes the entry's settings bundle. Class.forName throws,
     * failing the test, if the link names an unknown class.
     */
    static Intent serverMenuIntent(String name) throws Exception {
        HbxMenuItem item = new HbxMenuItem(new HalReader(RuntimeEnvironment.getApplication(), "xrtv").getHal(StandIn.server().getBaseUrl() + "/api/xrtv/menu/" + name));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(item.getLinkActivity()));
        intent.putExtra("activity_settings_array", item.getSettingsBundle());
        return intent;
    }

    /**
     * Builds the intent for an entry of the app's static main menu. Tests use index 2 for the
     * guide grid, 3 for the catch-up grid and 8 for settings. An index outside the array throws.
     */
    static Intent drawerIntent(int index) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(MainMenu.staticMainMenu[index].getLinkActivity()));
        intent.putExtra("activity_settings_array", MainMenu.staticMainMenu[index].getSettingsBundle());
        return intent;
    }

    /** The grid shows programs, and all of them in the day's rows (04:00 to 04:00). */
    static boolean onDay(TabloidEpgActivity grid, DateTime day) {
        // A program counts as on the day when it starts at or after 04:00 that day and before
        // 04:00 the next day (plus 28 hours). With day at midnight, 03:59 fails, 04:00 passes, and
        // 03:59 next day passes.
        List<ProgramMedia> shown = programs(grid.findViewById(R.id.pager));
        for (ProgramMedia p : shown) {
            if (p.mStartTime.isBefore(day.plusHours(4)) || !p.mStartTime.isBefore(day.plusHours(28))) return false;
        }
        // An empty grid returns false, so a wait on onDay does not pass before programs are
        // loaded.
        return !shown.isEmpty();
    }

    /**
     * Finds the shown program row for a channel and start time. It returns null if no such row is
     * shown, which lets waits poll for it.
     */
    static View programView(TabloidEpgActivity grid, String channel, DateTime start) {
        for (View v : programViews(grid.findViewById(R.id.pager))) {
            ProgramArrayAdapter.ProgramViewHolder h = (ProgramArrayAdapter.ProgramViewHolder) v.getTag();
            // Matching the suffix with its slash means "two" matches an id ending "/two" and not
            // one ending "onetwo". Joda's equals compares both the instant and the chronology.
            if (h.channelId.endsWith("/" + channel) && h.program.mStartTime.equals(start)) return v;
        }
        return null;
    }

    static ProgramMedia shownProgram(TabloidEpgActivity grid, String channel, DateTime start) {
        // Expects the row to be shown; callers wait for it first.
        return ((ProgramArrayAdapter.ProgramViewHolder) programView(grid, channel, start).getTag()).program;
    }

    /**
     * Returns the programs of the rows programViews finds, in the same order.
     */
    static List<ProgramMedia> programs(View view) {
        List<ProgramMedia> out = new ArrayList<>();
        for (View v : programViews(view)) out.add(((ProgramArrayAdapter.ProgramViewHolder) v.getTag()).program);
        return out;
    }

    /**
     * Walks the tree depth first and gathers shown views tagged with a program holder whose
     * program is set. It also goes on into the children of a matched view.
     */
    static List<View> programViews(View view) {
        List<View> out = new ArrayList<>();
        if (view.getTag() instanceof ProgramArrayAdapter.ProgramViewHolder && view.isShown()) {
            ProgramMedia p = ((ProgramArrayAdapter.ProgramViewHolder) view.getTag()).program;
            // Views held directly in the sticky programs container are left out, so each program
            // is found only through its row in the grid.
            if (p != null && ((View) view.getParent()).getId() != R.id.llTabloidEpgStickyPrograms) out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(programViews(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Gathers the text of every shown TextView depth first. Buttons and checkboxes are TextViews
     * too, so their labels appear in the list.
     */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
