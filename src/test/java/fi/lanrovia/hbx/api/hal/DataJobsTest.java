/*
 * Runs the HAL data jobs against the server that StandIn points the app at: a search with paging,
 * a recording made from a program's form and then deleted, and a playback session for a channel.
 * Before each test, setUp points the app at the server and builds a fresh HalReader, which every
 * test and helper shares. Queries are MediaQueryFilter bodies posted to the media query URL. The
 * HAL page that comes back is turned into Media objects by the list transform in items(). query,
 * items and recordingOf chain in that order, so a test can find a program and later check for its
 * recording.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordIntentForm;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.tasks.SessionCreateAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;
import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints;

/**
 * The data jobs of the HAL layer against the stand-in server: query and paging, recording and
 * its removal, a playback session.
 */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HalReader reader;

    @Before
    public void setUp() {
        // This runs before any URL is built from the context, because the query URL in every test
        // comes from HttpClientHelper at call time.
        StandIn.pointAppAtServer(true);
        reader = new HalReader(context, "xrtv");
    }

    @Test
    public void searchGivesOnlyMatchesAndPagesOn() {
        // A limit of 1 makes each page hold a single match, so the second match can only come
        // through the first page's next link. onlyItem asserts that each page has exactly one
        // item.
        MediaQueryFilter filter = new MediaQueryFilter().setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
                .addTerm(SearchTerm.of("lighthouse")).setLimit(1);

        ReadableRepresentation first = reader.postHal(HttpClientHelper.getMediaQueryUrl(context), filter.toString());
        Media firstItem = onlyItem(first);
        // The rel is read from the app's string resources. If the server gives no next link, next
        // is null and the getHref call below fails the test with a NullPointerException.
        Link next = first.getLinkByRel(context.getString(fi.lanrovia.kled.R.string.hal_next));
        Media secondItem = onlyItem(reader.getHal(next.getHref()));

        assertTrue(firstItem.getTitle().contains("Lighthouse"));
        assertTrue(secondItem.getTitle().contains("Lighthouse"));
        // Different hrefs show that the next page moved on and did not serve the first match
        // again.
        assertNotEquals(firstItem.getResourceHref(), secondItem.getResourceHref());
    }

    @Test
    public void recordFormMakesARecordingThatDeleteRemoves() {
        ProgramMedia program = null;
        // Takes the first program on channel "two" that starts in the future and still offers a
        // record form. If none qualifies, program stays null and getRecordForm below throws.
        for (Object item : items(query(MediaProfileTerm.PROGRAM, "two"))) {
            ProgramMedia candidate = (ProgramMedia) item;
            if (candidate.mStartTime.isAfterNow() && candidate.getRecordForm() != null) {
                program = candidate;
                break;
            }
        }
        RecordIntentForm form = program.getRecordForm();
        // Option index 0 is the first choice the form offers.
        form.setSelectedOption(0);

        reader.sendForm(form);
        // Either 201 or 202 counts as success, since both are accepted here.
        assertTrue(reader.getResponseCode() == 201 || reader.getResponseCode() == 202);
        Media recording = recordingOf(program);
        assertNotNull(recording);

        // After the DELETE, a fresh recordings query must hold no item with the program's start
        // time.
        reader.getHal(HalReader.RequestMethod.DELETE, recording.getResourceHref());
        assertEquals(null, recordingOf(program));
    }

    @Test
    public void playbackSessionGivesStreamAndConstraints() throws Exception {
        ChannelMedia channel = null;
        // No break, so the loop keeps the last channel returned. It stays null if the query is
        // empty.
        for (Object item : items(query(MediaProfileTerm.CHANNEL, "two"))) {
            channel = (ChannelMedia) item;
        }
        // One-element arrays let the anonymous callback write its result and reach the task,
        // because captured locals must be effectively final. task[0] is set before execute, so it
        // is filled by the time the callback runs.
        final Bundle[] constraintBundle = new Bundle[1];
        final SessionCreateAsyncHALContentTask[] task = new SessionCreateAsyncHALContentTask[1];
        task[0] = new SessionCreateAsyncHALContentTask(new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(context) {
            @Override
            public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter adapter, ReadableRepresentation taskRR) {
                constraintBundle[0] = task[0].populateSessionConstraints(new Intent());
                return true;
            }
        }, 0);
        // An empty JSON body is set before execute.
        task[0].setJsonData("");
        task[0].execute(channel.getPlaybackLink().getHref());
        // Blocks until the callback has stored the constraints bundle.
        Host.settle(() -> constraintBundle[0] != null);

        assertTrue(task[0].getRedirectLocation().endsWith(".m3u8"));
        SessionConstraints constraints = new SessionConstraints();
        constraints.initFromBundle(constraintBundle[0]);
        assertNotNull(constraints.getSessionExpireForm());
        // A media duration of 600000 ms (ten minutes) is set before the seek limits are read. The
        // limits must then report that the maximum is not the media end.
        constraints.setMediaDuration(600000);
        assertFalse(constraints.getSeekLimits().mMaxIsEnd);
    }

    private ReadableRepresentation query(MediaProfileTerm profile, String channel) {
        // Every query uses limit 300 and the FULL view, so one page holds the whole channel
        // listing these tests search.
        MediaQueryFilter filter = new MediaQueryFilter().setProfile(profile).addTerm(ChannelTerm.ofIds(channel))
                .setLimit(300).setView(MediaQueryFilter.MediaView.FULL);
        return reader.postHal(HttpClientHelper.getMediaQueryUrl(context), filter.toString());
    }

    private Media recordingOf(ProgramMedia program) {
        for (Object item : items(query(MediaProfileTerm.RECORDING, "two"))) {
            Media recording = (Media) item;
            // Items are matched on start time alone. Every recording item must be a ProgramMedia,
            // or the cast throws ClassCastException.
            if (((ProgramMedia) recording).mStartTime.equals(program.mStartTime)) {
                return recording;
            }
        }
        return null;
    }

    private List items(ReadableRepresentation page) {
        // A new factory is built on each call. The no-argument list transform decides the item
        // class for each page.
        return new HalResourceTransformFactory(context).getListTransformForClass().apply(page);
    }

    private Media onlyItem(ReadableRepresentation page) {
        List items = items(page);
        assertEquals(1, items.size());
        return (Media) items.get(0);
    }
}
