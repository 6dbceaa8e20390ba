/*
 * Drives the logged-in home screen through an AppDriver and checks its row contents, where taps
 * lead, and what sign-out does. Row sizes are read from each RecyclerView's adapter by items. For
 * rows whose content depends on the clock, answers posts the home fragment's own MediaQueryFilter
 * to the StandIn server, so the expected emptiness follows whatever the server returns at that
 * moment. Taps name their target by shown text or by view id name. The resulting activity is then
 * read from app.top, and sent intents from app.started.
 */
package fi.lanrovia.hbx.api.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import fi.lanrovia.hbx.api.AppDriver;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.client.ui.search.SearchResultsActivity;
import fi.lanrovia.hbx.api.client.ui.vod.SeriesActivity;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.ui.LoginActivity;
import fi.lanrovia.kled.R;

/** The home screen behind the login check (the app's own logged-in state seeded), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test method, so each test gets its own driver, and end
     * releases it afterward.
     */
    private final AppDriver app = AppDriver.start(true, false);

    private int items(String list) {
        // A row whose adapter is not set yet counts as 0 instead of throwing, so an unbound row
        // simply reads as empty.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) app.find(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** Whether the stand-in answers anything to the query that the home screen posts with that filter of its own. */
    private boolean answers(String filter) {
        // The cast assumes MainActivity is on top, and the fragment is whatever fragmentContainer
        // holds at the moment of the call.
        Fragment home = ((MainActivity) app.top()).getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The filter is read by reflection from the fragment's field of that name, so renaming
        // that field breaks these tests only at run time.
        MediaQueryFilter query = ReflectionHelpers.getField(home, filter);
        // The query is posted with a fresh HalReader and the result is read at once. Only
        // xrtv:media-item or xrtv:media-bucket resources in the answer count as content.
        ReadableRepresentation answer = new HalReader(context, "xrtv").postHal(HttpClientHelper.getMediaQueryUrl(context), query.toString());
        return !answer.getResourcesByRel("xrtv:media-item").isEmpty() || !answer.getResourcesByRel("xrtv:media-bucket").isEmpty();
    }

    @After
    public void end() {
        app.end();
    }

    @Test
    public void rowsComeFromTheStandIn() {
        assertTrue(app.top() instanceof MainActivity);
        for (String row : new String[]{"hlist_live_tv", "hlist_movies", "hlist_series", "hlist_archive", "hlist_archive_popular_all_time"}) {
            // The row name is the failure message, so a failing assert names the empty row.
            assertTrue(row, items(row) > 0);
        }
        // Rows bound to today, this week or the rest of today: late at night or early in a week the stand-in may have nothing for them.
        String[][] timeBound = {{"hlist_archive_popular_today", "popularTodayFilter"}, {"hlist_archive_popular_this_week", "popularThisWeekFilter"},
                {"hlist_popular_most_recorded", "mostRecordedFilter"}};
        for (String[] row : timeBound) {
            // The row must be non-empty exactly when the server answers its filter now. An empty
            // answer with an empty row passes, as does a full answer with a full row; a full
            // answer with an empty row fails.
            assertEquals(row[0], answers(row[1]), items(row[0]) > 0);
        }
        // The radio row must hold exactly two items from the server's data.
        assertEquals(2, items("hlist_radio"));
    }

    @Test
    public void promoPageOpensTheMovieDetails() {
        app.tap("Scientists follow the great autumn storms."); // the promo page

        assertTrue(app.top() instanceof MovieDetailActivity);
        assertEquals("Storm Chasers", String.valueOf(((TextView) app.find("media_title")).getText()));
    }

    @Test
    public void watchRecordingFromARowsDetailsPlaysThatRecording() {
        // tap returns the driver, so the row item's details open first and the watch-recording
        // button is then tapped on that screen.
        app.tap("Weather Watch").tap("button_watch_recording");

        assertTrue(app.top() instanceof VideoActivity);
        // The stream handed to VideoActivity must be an HLS playlist.
        assertTrue(app.top().getIntent().getStringExtra("stream_uri").endsWith(".m3u8"));
    }

    @Test
    public void channelCategoryFilterNarrowsTheLiveStrip() {
        // The unfiltered count is taken first so that choosing All again can be compared with it.
        int all = items("hlist_live_tv");

        app.tap("Kids");

        // Only one channel falls under Kids, so the strip must shrink to exactly one item.
        assertEquals(1, items("hlist_live_tv"));
        app.tap("All");
        assertEquals(all, items("hlist_live_tv"));
    }

    @Test
    public void drawerItemOpensItsActivity() {
        app.tap("Navigation drawer open").tap("Recordings");

        assertTrue(app.top() instanceof RecordingsListActivity);
        // The drawer passes the menu item's settings as the activity_settings_array bundle, and
        // the last sent intent must name Recordings there.
        assertEquals("Recordings", app.started.get(app.started.size() - 1).getBundleExtra("activity_settings_array").getString("activity_name"));
    }

    @Test
    public void searchMenuShowsTheQuerysMoviesRecordingsAndPrograms() throws Exception {
        app.search("news");

        assertTrue(app.top() instanceof SearchResultsActivity);
        // The first results must include Late News; after switching to Recordings and then
        // Program, Morning News must be shown.
        assertNotNull(app.find("Late News"));
        app.tap("Recordings").tap("Program");
        assertNotNull(app.find("Morning News"));
        // A second search from the results screen must replace the query's results.
        app.search("storm");
        assertNotNull(app.find("Storm Chasers"));
    }

    @Test
    public void moreOnTheSeriesRowOpensTheSeries() {
        app.tap("moreSeries");

        assertTrue(app.top() instanceof SeriesActivity);
    }

    @Test
    public void signOutReturnsToTheLoginGateAndRemovesTheStoredToken() {
        // A token is stored first, so the empty store checked at the end proves sign-out removed
        // it rather than never having held one.
        new HalReader(context).storeContextToken("127.0.0.1", "token", false);

        app.tap("Navigation drawer open").tap("Sign out");

        assertTrue(app.top() instanceof LoginActivity);
        // The default is true, so a missing key fails too: sign-out must write false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("LOGGED_IN_VALUE", true));
        SharedPreferences tokens = context.getSharedPreferences("HalReader", Context.MODE_PRIVATE);
        // The whole map is the failure message, so any leftover entries are printed.
        assertTrue(tokens.getAll().toString(), tokens.getAll().isEmpty());
    }
}
