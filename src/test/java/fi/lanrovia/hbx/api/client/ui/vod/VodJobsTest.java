/*
 * Starts the phone VOD activities directly through the Screens rule, using the intents the drawer
 * or a grid tap would send. It checks lists, chip filters, PIN dialogs, the details pager and
 * search against the StandIn server. Before each test the app is pointed at the server and
 * elevated auth tokens are cleared, so none carry over between tests. Loading is asynchronous, so
 * each step waits with Host.settle on a condition over adapters, dialogs, toasts or started
 * intents. drawerIntent builds launch intents from the server's menu, and detailsOf chains grid,
 * tap and details screen for the details tests.
 */
package fi.lanrovia.hbx.api.client.ui.vod;

import static fi.lanrovia.hbx.api.Views.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.Screens;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;
import fi.lanrovia.hbx.api.client.ui.details.MovieDetailActivity;
import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.mediaplayer.LanroviaPlaybackController;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.data.adapters.MediaCollectionPagerAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.VodMediaRVAdapter;
import fi.lanrovia.hbx.api.provider.HbxMenuItem;
import fi.lanrovia.kled.R;

/** The phone VOD screens against the stand-in server, started as the drawer and the home screen start them. */
@RunWith(RobolectricTestRunner.class)
public class VodJobsTest {

    @Rule
    public final Screens screens = new Screens();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.pointAppAtServer(true);
        HalReader.clearElevatedAuthTokens();
    }

    @Test
    public void moviesShowGenreAndProviderChipsAndAGenreTapFilters() throws Exception {
        final MovieActivity activity = screens.start(MovieActivity.class, drawerIntent("movies"));
        // All three lists must be filled before a chip is looked up, since chip only searches
        // views already laid out.
        Host.settle(() -> count(list(activity, R.id.gridView)) > 0 && count(list(activity, R.id.mss_filter_categories)) > 2
                && count(list(activity, R.id.hlv_media_providers)) > 1);
        final RecyclerView grid = list(activity, R.id.gridView);
        // The unfiltered count is kept: the genre tap must drop below it and the reset must return
        // to it.
        final int all = count(grid);

        chip(list(activity, R.id.mss_filter_categories), "Documentary").performClick();
        // A count that is below all yet above zero shows the genre filter was applied without
        // emptying the grid.
        Host.settle(() -> count(grid) > 0 && count(grid) < all);

        for (int i = 0; i < count(grid); i++) {
            // Every item still shown must list the chosen genre among its categories.
            assertTrue(((VodMedia) item(grid, i)).getMediaCategoriesString().contains("Documentary"));
        }
        chip(list(activity, R.id.mss_filter_categories), "All categories").performClick();
        Host.settle(() -> count(grid) == all);
        // Chip taps filter in place, so no activity may have been started.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void moviesGridLoadsTheNextPagesAtItsEnd() throws Exception {
        // With pages of three items, the server's eight movies take several pages to load.
        StandIn.server().setPageSize(3);
        final MovieActivity movies = screens.start(MovieActivity.class, drawerIntent("movies"));
        Host.settle(() -> count(list(movies, R.id.gridView)) > 3); // the first page's end is in sight

        // Scrolling to the last loaded item starts the next loads, and the wait ends only when all
        // eight items are present.
        list(movies, R.id.gridView).scrollToPosition(count(list(movies, R.id.gridView)) - 1);
        Host.settle(() -> count(list(movies, R.id.gridView)) == 8);
    }

    @Test
    public void lockedProviderAsksThePinAndOpensWithIt() throws Exception {
        final MovieActivity activity = screens.start(MovieActivity.class, drawerIntent("late"));
        // The late provider is locked, so a PIN dialog appears before any items load.
        Host.settle(() -> ShadowDialog.getLatestDialog() != null);

        enterPin(ShadowDialog.getLatestDialog(), "1234");
        Host.settle(() -> count(list(activity, R.id.gridView)) > 0);

        assertEquals("Midnight Diner", item(list(activity, R.id.gridView), 0).getTitle());
        // Exactly one dialog means the right PIN was accepted without a second prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void lockedProviderSaysAWrongPin() throws Exception {
        final MovieActivity activity = screens.start(MovieActivity.class, drawerIntent("late"));
        Host.settle(() -> ShadowDialog.getLatestDialog() != null);

        enterPin(ShadowDialog.getLatestDialog(), "9999");
        // A wrong PIN closes the screen, and the wait ends once it is finishing.
        Host.settle(activity::isFinishing);

        assertEquals("Wrong PIN code", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movieDetailsHandWatchAndTrailerToThePlaybackStarter() throws Exception {
        MovieDetailActivity details = detailsOf("The Quiet Harbour");

        page(details, "The Quiet Harbour").findViewById(R.id.button_watch).performClick();
        // Each intent is collected before the next click, so the watch and trailer intents cannot
        // be swapped.
        Intent watch = startedAfter(details);
        page(details, "The Quiet Harbour").findViewById(R.id.button_watch_trailer).performClick();
        Intent trailer = startedAfter(details);

        // Both buttons must lead to VideoActivity in VOD mode with the movie's poster; only the
        // stream URI may differ.
        for (Intent playback : new Intent[]{watch, trailer}) {
            assertEquals(VideoActivity.class.getName(), playback.getComponent().getClassName());
            assertEquals(LanroviaPlaybackController.VideoMode.VOD, playback.getSerializableExtra("video_mode"));
            assertTrue(playback.getStringExtra("stream_poster").endsWith("poster-m-harbour.png"));
        }
        assertNotEquals(watch.getStringExtra("stream_uri"), trailer.getStringExtra("stream_uri"));
    }

    @Test
    public void rentingShowsTheStandInsUnpaidAnswer() throws Exception {
        MovieDetailActivity details = detailsOf("Storm Chasers");

        page(details, "Storm Chasers").findViewById(R.id.button_buy).performClick();
        Host.settle(() -> ShadowDialog.getLatestDialog() != null);
        // Renting asks for a PIN in a dialog, just as the locked provider does.
        enterPin(ShadowDialog.getLatestDialog(), "1234");
        Host.settle(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast text is the failure message, so a mismatch shows what the server actually
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("unpaid"));
    }

    /** Opens the movies grid from the drawer and taps the movie of this title, as the user does. */
    private MovieDetailActivity detailsOf(String title) throws Exception {
        final MovieActivity movies = screens.start(MovieActivity.class, drawerIntent("movies"));
        Host.settle(() -> count(list(movies, R.id.gridView)) > 0);
        RecyclerView grid = list(movies, R.id.gridView);
        // The loop has no bound of its own, so the title must be among the loaded items.
        int position = 0;
        while (!title.equals(item(grid, position).getTitle())) position++;
        click(grid, position);
        // Under Robolectric the tap only records the intent; the details activity is then started
        // by hand through the Screens rule.
        Intent intent = Shadows.shadowOf(movies).getNextStartedActivity();
        final MovieDetailActivity details = screens.start(MovieDetailActivity.class, intent);
        // The details load after start-up, so this waits until the current page shows the title.
        Host.settle(() -> page(details, title) != null);
        return details;
    }

    /** The pager's current page when it shows this title. */
    private static View page(MovieDetailActivity details, String title) {
        ViewPager pager = (ViewPager) details.findViewById(R.id.pager);
        MediaCollectionPagerAdapter pages = (MediaCollectionPagerAdapter) pager.getAdapter();
        // The getCount check keeps getItemMedia off an empty adapter. Only attached child views
        // are searched.
        for (int i = 0; pages.getCount() > 0 && i < pager.getChildCount(); i++) {
            TextView shown = (TextView) pager.getChildAt(i).findViewById(R.id.media_title);
            // ViewPager keeps neighbouring pages attached as well, so both the page's text and the
            // adapter's current item must match.
            if (title.contentEquals(shown.getText()) && title.equals(pages.getItemMedia(pager.getCurrentItem()).getTitle())) {
                return pager.getChildAt(i);
            }
        }
        // Returning null lets a settle condition keep waiting.
        return null;
    }

    private static Intent startedAfter(final android.app.Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the condition stores the
        // one that ended the wait.
        Host.settle(() -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void seriesOpenAGroupAndAnEpisodeOpensItsDetails() throws Exception {
        final SeriesActivity series = screens.start(SeriesActivity.class, drawerIntent("series"));
        Host.settle(() -> count(list(series, R.id.gridView)) > 0);
        RecyclerView buckets = list(series, R.id.gridView);
        int position = 0;
        while (!"Lighthouse Keepers".equals(((MediaBucket) ((VodMediaRVAdapter) buckets.getAdapter()).getItem(position)).getName())) position++;

        click(buckets, position);
        // Opening a group replaces the grid with a different RecyclerView, and the wait checks
        // that the new one holds the group's three episodes.
        Host.settle(() -> list(series, R.id.gridView) != buckets && count(list(series, R.id.gridView)) == 3);
        click(list(series, R.id.gridView), 0);

        Intent details = Shadows.shadowOf(series).getNextStartedActivity();
        assertEquals(MovieDetailActivity.class.getName(), details.getComponent().getClassName());
        // The episode's item link is passed in ARG_ITEM_LINK and must end with its own path.
        assertTrue(details.getStringExtra(MovieDetailActivity.ARG_ITEM_LINK).endsWith("/vod/s-light-101"));
    }

    @Test
    public void searchMenuInMoviesShowsTheStandInsMatches() throws Exception {
        // A controller is used so that a search intent can be delivered to the running activity
        // through newIntent.
        ActivityController<MovieActivity> controller = screens.controller(MovieActivity.class, drawerIntent("movies"));
        final MovieActivity movies = controller.get();
        Host.settle(() -> count(list(movies, R.id.gridView)) > 1);
        // The options menu must offer a SearchView as the search item's action view.
        assertTrue(searchView(movies) instanceof SearchView);

        controller.newIntent(searchIntent(movies, "storm"));
        // The search must replace the grid's contents with exactly one match.
        Host.settle(() -> count(list(movies, R.id.gridView)) == 1);

        assertEquals("Storm Chasers", item(list(movies, R.id.gridView), 0).getTitle());
    }

    @Test
    public void searchMenuInSeriesOpensASingleResultItself() throws Exception {
        ActivityController<SeriesActivity> controller = screens.controller(SeriesActivity.class, drawerIntent("series"));
        final SeriesActivity series = controller.get();
        Host.settle(() -> count(list(series, R.id.gridView)) > 0);
        assertTrue(searchView(series) instanceof SearchView);

        controller.newIntent(searchIntent(series, "harbour"));
        final Intent[] started = new Intent[1];
        // When a series search finds a single match, it opens that match's details instead of
        // listing it.
        Host.settle(() -> (started[0] = Shadows.shadowOf(series).getNextStartedActivity()) != null);

        assertEquals(MovieDetailActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getStringExtra(MovieDetailActivity.ARG_ITEM_LINK).endsWith("/vod/m-harbour"));
    }

    /** The intent the navigation drawer sends for the stand-in's menu item of this name. */
    private Intent drawerIntent(String name) throws Exception {
        // The launch intent is built from the server's own menu, so the activity class and
        // settings bundle match the menu data.
        ReadableRepresentation menu = new HalReader(context, "xrtv").getHal(StandIn.server().getBaseUrl() + "/api/xrtv/menu");
        for (ReadableRepresentation node : menu.getResourcesByRel("xrtv:menu-node")) {
            HbxMenuItem item = new HbxMenuItem(node);
            if (name.equals(item.getIdentifier())) {
                // The activity class is loaded from the menu item's link name, and a missing class
                // fails the test through the thrown exception.
                Intent intent = new Intent(context, Class.forName(item.getLinkActivity()));
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("activity_settings_array", item.getSettingsBundle());
                return intent;
            }
        }
        // No menu node with that identifier fails the test, naming the identifier.
        throw new AssertionError("no menu item " + name);
    }

    /** The action view of the screen's search menu item. */
    private static View searchView(android.app.Activity activity) {
        // The activity's options menu is built into a fresh MenuBuilder so it can be inspected
        // without an action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.search).getActionView();
    }

    /** What the search view sends to its searchable activity on submit. */
    private static Intent searchIntent(android.app.Activity activity, String query) {
        // The intent targets the activity itself and carries the query as SearchManager.QUERY, so
        // it reaches the activity as a search request.
        return new Intent(Intent.ACTION_SEARCH).setComponent(activity.getComponentName()).putExtra(SearchManager.QUERY, query);
    }

    private static void click(RecyclerView list, int position) throws Exception {
        // A view holder exists only once its position is laid out, so the list scrolls there and
        // waits before clicking.
        list.scrollToPosition(position);
        Host.settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static void enterPin(Dialog dialog, String pin) {
        // Types into the first EditText in the dialog, then presses the positive button; the
        // dialog must be a support AlertDialog.
        first(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View chip(RecyclerView list, String text) {
        // Only chip views already attached are searched, and rows without a text view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.text);
            if (title != null && text.contentEquals(title.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no chip " + text);
    }

    static RecyclerView list(android.app.Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    static int count(RecyclerView list) {
        // A missing list or adapter counts as 0, so settle conditions can poll before the screen
        // is built.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    static Media item(RecyclerView list, int position) {
        // This is only for grids whose items are Media; series groups are read directly as
        // MediaBucket.
        return (Media) ((VodMediaRVAdapter) list.getAdapter()).getItem(position);
    }
}
