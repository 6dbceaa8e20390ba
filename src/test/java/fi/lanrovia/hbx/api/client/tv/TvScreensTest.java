/*
 * Drives the TV app's screens end to end under Robolectric against the server that StandIn points
 * the app at. Each test launches the logged-in home screen through homeAt, selects a row item,
 * opens the activity that the click starts, and then checks texts, toasts, intents and adapters.
 * Screens are chained by hand: a click only records the next started activity on the shadow, and
 * open or next then builds that activity, so every step has to follow the click that asks for it.
 * Playback never really starts; played only checks that the started intent targets
 * PlaybackActivity and returns it so its extras can be read.
 */
package fi.lanrovia.hbx.api.client.tv;

import static fi.lanrovia.hbx.api.Views.find;
import static fi.lanrovia.hbx.api.Views.first;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.joda.time.DateTime;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Arrays;

import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.LinkClickListener;
import fi.lanrovia.hbx.api.client.tv.model.TVLink;
import fi.lanrovia.hbx.api.client.tv.presenter.ChannelCardView;
import fi.lanrovia.hbx.api.client.tv.view.category.ChannelCategoryFragment;
import fi.lanrovia.hbx.api.client.tv.view.grid.GridActivity;
import fi.lanrovia.hbx.api.client.tv.view.search.SearchFragment;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.client.tv.view.main.TVMainActivityBase;
import fi.lanrovia.hbx.api.client.tv.view.playback.PlaybackActivity;

/** The TV screens reached from the home rows, against the stand-in server. */
public class TvScreensTest extends TvTest {

    @Test
    public void vodDetailsWatchAndTrailerStartPlayback() throws Exception {
        // Index 3 selects the fourth item of the Movies row. open then clicks the title and builds
        // the details activity that the click started.
        Activity details = open(homeAt("Movies", 3, "The Quiet Harbour"), "The Quiet Harbour");
        shows(details, "Watch");
        // Each played call uses up the next started activity, so the Watch and trailer checks read
        // two separate intents in order. The trailer title is the movie title with " (Watch
        // trailer)" appended.
        assertEquals("The Quiet Harbour", played(details, "Watch").getStringExtra("stream_title"));
        assertEquals("The Quiet Harbour (Watch trailer)", played(details, "Watch trailer").getStringExtra("stream_title"));
    }

    @Test
    public void rentalAsksForThePinAndShowsTheServersAnswer() throws Exception {
        Activity details = open(homeAt("Movies", 1, "Storm Chasers"), "Storm Chasers");
        // The rent label spans two lines with the price after the line break, and shows and click
        // match the whole label, including that break.
        String rent = "Rent (2 days)\n3,99 €";
        shows(details, rent);
        click(root(details), rent);
        enterPin("9999");
        // toast(n) waits until the test has shown at least n toasts in total, so the wrong PIN
        // gives toast 1 and the later answer gives toast 2.
        assertEquals("Wrong PIN code", toast(1));
        // The second click on rent opens the PIN dialog again; enterPin waits for the latest
        // dialog to show before it types.
        click(root(details), rent);
        enterPin("1234");
        // With the right PIN the server's payment answer comes back as the second toast, with the
        // title, the rental term and the price filled in.
        assertEquals("Payment was not completed: Storm Chasers (Rent 48 h, 3,99 €) stays unpaid", toast(2));
    }

    @Test
    public void lockedProviderGridOpensWithThePin() throws Exception {
        Activity providers = open(homeAt("Settings", 2, "Explicit provider"), "Explicit provider");
        shows(providers, "Late Night");
        Activity grid = open(providers, "Late Night");
        // The grid asks for the PIN itself once it has started, so enterPin has to come after
        // open.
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
        // A wrong lock code shows a toast and also finishes the grid, so nothing behind the lock
        // stays open.
        assertTrue(grid.isFinishing());
    }

    @Test
    public void programDetailsRecordSubscribeAndWatchLive() throws Exception {
        Activity epg = open(homeAt("Live TV", 1, "Now"), "Now");
        shows(epg, "Stub One");
        // The parent of the channel name is the channel's row, and the row's second child holds
        // that channel's program cells.
        ViewGroup channelOne = (ViewGroup) find(root(epg), "Stub One").getParent();
        ((ViewGroup) channelOne.getChildAt(1)).getChildAt(0).performClick(); // the program on air, which Stub One has at every hour
        Activity details = next(epg);
        shows(details, "Record");
        click(root(details), "Record");
        // choose answers the options step that Record started for a result. The button label only
        // changes to "Remove recording" after that result has been handed back.
        choose(details, "network");
        shows(details, "Remove recording");
        click(root(details), "Remove recording");
        shows(details, "Record");
        click(root(details), "Record series");
        // The series recording offers the same kind of options step, and this time a different
        // option is picked.
        choose(details, "Living room STB");
        shows(details, "Stop series recording");
        click(root(details), "Stop series recording");
        shows(details, "Record series");
        // Watch live starts playback of the channel itself, so the stream id ends in the channel
        // path rather than pointing at a program.
        assertTrue(played(details, "Watch live").getStringExtra("stream_id").endsWith("/channels/one"));
    }

    @Test
    public void recordingDetailsPlayTheRecording() throws Exception {
        Activity details = open(homeAt("Recordings", 1, "Weather Watch"), "Weather Watch");
        shows(details, "Play");
        Intent play = played(details, "Play");
        // A recording plays from the server's "/hls/" path, so the stream URI must start with the
        // server's base URL followed by that path.
        assertTrue(play.getStringExtra("stream_uri").startsWith(StandIn.server().getBaseUrl() + "/hls/"));
    }

    @Test
    public void aCategoryClickNarrowsTheNextGrid() throws Exception {
        TVMainActivityBase main = homeAt("Drama", 0, "Island Stories");
        // find returns null when no shown view carries the text, so a null result means "Kids" is
        // missing from the Drama row.
        assertNull(find(row(main, "Drama"), "Kids")); // the row lists Drama's sub-categories only
        Activity grid = open(main, "Island Stories");
        shows(grid, "The Quiet Harbour");
        // Storm Chasers is a Movies title that is not in this category, so finding it would mean
        // the grid was not narrowed.
        assertNull(find(root(grid), "Storm Chasers"));
    }

    @Test
    public void gridsOfTheHomeRows() throws Exception {
        TVMainActivityBase main = homeAt("Movies", 0, "Storm Chasers");
        click(row(main, "Movies"), "Movies");
        // The controller is kept rather than only its activity, because recreate() is called on it
        // below.
        ActivityController<GridActivity> movies = Robolectric.buildActivity(GridActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shows(movies.get(), "Storm Chasers");
        shows(movies.recreate().get(), "Storm Chasers");
        // Recreating the activity restores its fragment, so a count of 1 shows that onCreate did
        // not add a second grid beside the restored one.
        assertEquals(1, ((ViewGroup) movies.get().findViewById(R.id.grid_fragment_container)).getChildCount()); // a recreated grid keeps the restored one alone
        // The listener is called directly with a CHANNEL_GRID link and a null second argument,
        // without any view click. next(main) then builds whatever activity it started.
        new LinkClickListener(mainFragment(main)).onClick(TVLink.builder().type(TVLink.Type.CHANNEL_GRID).title("Channels").build(), null);
        shows(next(main), "Stub Kids");
        // Every homeAt call launches a fresh home activity, so each grid below is opened from its
        // own home screen.
        TVMainActivityBase recordings = homeAt("Recordings", 1, "Weather Watch");
        click(row(recordings, "Recordings"), "Recordings");
        shows(next(recordings), "Weather Watch");
        TVMainActivityBase programs = homeAt("Programs", 1, "Night Desk");
        click(row(programs, "Programs"), "Night Desk");
        Activity grid = next(programs);
        shows(grid, "Night Desk");
        // The program grid is a GridActivity like the others, and it is told apart only by its
        // "mode" extra.
        assertEquals(GridActivity.Mode.PROGRAM, grid.getIntent().getSerializableExtra("mode"));
    }

    @Test
    public void channelsByCategoryPlayAChannel() throws Exception {
        Activity channels = open(homeAt("Live TV", 0, "Channels"), "Channels");
        shows(channels, "News");
        ChannelCategoryFragment fragment = (ChannelCategoryFragment) channels.getFragmentManager().findFragmentById(R.id.category_fragment_container);
        // The category list starts with "All", followed by the server's categories in the order
        // the adapter holds them.
        assertEquals(Arrays.asList("All", "News", "General", "Kids", "Sport", "Movies"), headers(fragment.getAdapter()));
        // The first channel card in the News row must be laid out at the width of
        // tv_channel_card_width.
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.tv_channel_card_width), first(row(channels, "News"), ChannelCardView.class).getWidth());
        // Passing the News row as the view limits the click to that row, so a "Stub One" card
        // shown in another row cannot be the one clicked.
        assertTrue(played(row(channels, "News"), channels, "Stub One").getStringExtra("stream_id").endsWith("/channels/one"));
    }

    @Test
    public void nowAndNextShowTheProgramOnAirAndTheNextOne() throws Exception {
        Activity epg = open(homeAt("Live TV", 1, "Now"), "Now");
        shows(epg, "Stub One");
        DateTime today = DateTime.now().withTimeAtStartOfDay(); // the row holds today's programs: after the last one starts, no next
        // The test asks the server directly for channel one's ongoing media within today, so the
        // expected titles come from the same data the guide shows. A missing "_embedded" path
        // gives a node of size 0, which the next assertion rejects.
        JsonNode onAir = new ObjectMapper().readTree(new URL(StandIn.server().getBaseUrl()
                + "/api/xrtv/media/query?profile=pr&channel=one&ongoing-limit=0,1&ongoing=" + System.currentTimeMillis()
                + "&start-interval=" + today.getMillis() + "/" + today.plusDays(1).getMillis()))
                .path("_embedded").path("xrtv:media-item");
        ViewGroup programs = (ViewGroup) ((ViewGroup) row(epg, "Stub One")).getChildAt(1);
        assertTrue(onAir.size() > 0);
        for (int i = 0; i < onAir.size(); i++) {
            int cell = i; // the cells fill in as the guide's programmes arrive
            // Cell i must show the title of item i, so the cells must follow the order of the
            // server's answer. cell is an effectively final copy of i for the lambda.
            settle(() -> programs.getChildAt(cell) != null && find(programs.getChildAt(cell), onAir.get(cell).path("title").asText()) != null);
        }
    }

    @Test
    public void programGuideByChannelAndDay() throws Exception {
        Activity guide = open(homeAt("Live TV", 2, "Program"), "Program");
        shows(guide, "Night Desk");
        click(root(guide), "Stub Two");
        // The day tab's label is tomorrow's date formatted with DateFormatHelper's format, so the
        // click text must be built the same way.
        click(root(guide), DateTime.now().plusDays(1).toString(DateFormatHelper.getDateFormat()));
        View grid = guide.findViewById(R.id.programs_grid_container); // the channel list shows each channel's program on air
        settle(() -> find(grid, "Kitchen Basics") != null);
        // After switching to Stub Two and tomorrow, Night Desk must have left the grid.
        assertNull(find(grid, "Night Desk"));
    }

    @Test
    public void searchGivesRowsOfVodRecordingsAndPrograms() throws Exception {
        TVMainActivityBase main = homeAt("Live TV", 0, "Channels");
        // The first ImageButton in the home window opens search, and next(main) builds the
        // activity it started.
        first(root(main), ImageButton.class).performClick();
        Activity search = next(main);
        SearchFragment fragment = (SearchFragment) search.getFragmentManager().findFragmentById(R.id.search_fragment_container);
        ObjectAdapter rows = fragment.getResultsAdapter();
        // Before any query is typed, the results adapter already holds three rows.
        settle(() -> rows.size() == 3);
        EditText query = first(root(search), EditText.class);
        query.setText("Lighthouse");
        // onEditorAction with IME_ACTION_SEARCH submits the query the same way the keyboard's
        // search key does.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("Movies", "Recordings", "Program"), headers(rows));
        for (int i = 0; i < rows.size(); i++) {
            ObjectAdapter items = ((ListRow) rows.get(i)).getAdapter();
            // Each row's items load after the row itself appears, so the test waits until the
            // first item is a MediaBucket before it reads the name.
            settle(() -> items.size() > 0 && items.get(0) instanceof MediaBucket);
            assertEquals("Lighthouse Keepers", ((MediaBucket) items.get(0)).getName());
        }
    }

    /** Clicks the action and reads the playback the screen starts. */
    private static Intent played(Activity screen, String action) throws Exception {
        // Searches the whole window of the screen for the action.
        return played(root(screen), screen, action);
    }

    private static Intent played(View view, Activity screen, String action) throws Exception {
        click(view, action);
        // peekNextStartedActivity does not use up the intent, so the wait leaves it in place for
        // getNextStartedActivity to take.
        settle(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Fails if the click started anything other than PlaybackActivity.
        assertEquals(PlaybackActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
