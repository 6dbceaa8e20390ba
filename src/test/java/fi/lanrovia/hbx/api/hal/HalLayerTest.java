/*
 * Tests the HAL data layer in-process, with no server. hal() loads JSON fixtures from the test
 * resources, turning START placeholders into times relative to the current minute, so "future"
 * programs stay in the future whenever the test runs. Filter bodies are parsed back with Jackson
 * and reduced by termTriples to compare the wire terms. Channel, program and bucket fixtures go
 * through the transforms. The ChannelMediaHolder singleton and a standalone ProgramContainer are
 * filled from the same fixtures to check lookups and the choice of current and next program.
 */
package fi.lanrovia.hbx.api.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.theoryinpractise.halbuilder.json.JsonRepresentationFactory;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.lanrovia.hbx.api.client.tv.model.Page;
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;
import fi.lanrovia.hbx.api.hal.data.filter.ChannelTypeTerm;
import fi.lanrovia.hbx.api.hal.data.filter.Logic;
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm;
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramContainer;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.transform.BucketListTransform;
import fi.lanrovia.hbx.api.hal.transform.BucketPageTransform;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;

/**
 * The HAL data layer on its own: query bodies, HAL pages into objects, the EPG store's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class HalLayerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Reads a HAL file of src/test/resources/hal, "${START_n}" becoming now + n minutes. */
    static ReadableRepresentation hal(String name) throws Exception {
        InputStream in = HalLayerTest.class.getResourceAsStream("/hal/" + name);
        // The "\A" delimiter makes the first token the whole stream. A missing resource gives a
        // null stream, and the Scanner constructor then throws.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // Times are cut to the whole minute. At 12:34:56.789, for example, ${START_-30} becomes
        // 12:04:00.000 in the default zone, written by DateTime.toString as an ISO-8601 string.
        DateTime now = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
        // The optional minus sign lets fixtures place programs in the past.
        Matcher m = Pattern.compile("\\$\\{START_(-?\\d+)\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, now.plusMinutes(Integer.parseInt(m.group(1))).toString());
        }
        m.appendTail(out);
        // The substituted text is read as application/hal+json by halbuilder's JSON factory.
        return new JsonRepresentationFactory().readRepresentation("application/hal+json", new StringReader(out.toString()));
    }

    @Test
    public void queryFilterGivesTheBodyTheQueryEndpointReads() throws Exception {
        MediaQueryFilter filter = new MediaQueryFilter().setProfile(MediaProfileTerm.CHANNEL).setLimit(50)
                .addTerm(ChannelTypeTerm.TV, Logic.MUST).addTerm(SearchTerm.of("late news"))
                .setView(MediaQueryFilter.MediaView.FULL);

        // The filter's toString is the request body. Parsing it into a Map checks the JSON as the
        // query endpoint receives it, not the builder's fields.
        Map body = new ObjectMapper().readValue(filter.toString(), Map.class);

        List terms = (List) ((Map) body.get("query")).get("terms");
        // The CHANNEL profile goes out as "ch" with no logic, so its entry has two parts. Each
        // search word gets a trailing star, so "late news" becomes "late* news*".
        assertEquals(ImmutableList.of(
                ImmutableList.of("profile", "ch"),
                ImmutableList.of("channel-type", "tv", "must"),
                ImmutableList.of("search", "late* news*")), termTriples(terms));
        // The limit is serialized as the string "50", not as a number.
        assertEquals("50", body.get("limit"));
        assertEquals("full", body.get("view"));
    }

    @Test
    public void categoriesJoinOneTermWithTheWireLogic() throws Exception {
        MediaQueryFilter filter = new MediaQueryFilter();
        filter.addCategoriesTerm(ImmutableList.of(category("news")), Logic.SHOULD);
        filter.addCategoriesTerm(ImmutableList.of(category("sports")), Logic.SHOULD);

        List terms = (List) ((Map) new ObjectMapper().readValue(filter.toString(), Map.class).get("query")).get("terms");

        // Two SHOULD calls yield one category term whose value is the two terms joined by a space,
        // not two separate terms.
        assertEquals(ImmutableList.of(ImmutableList.of("category", "news sports", "should")), termTriples(terms));
    }

    @Test
    public void halPagesBecomeChannelsProgramsAndBuckets() throws Exception {
        List channels = new HalResourceTransformFactory(context).getListTransformForClass(ChannelMedia.class).apply(hal("channels.json"));
        ChannelMedia one = (ChannelMedia) channels.get(0);
        // The channel ID is the full self URL, while the EPG id is just "one".
        assertEquals("http://localhost/api/ch/one", one.getChannelID());
        assertEquals("one", one.getEpgId());
        assertTrue(channels.get(1) instanceof ChannelMedia);

        List programs = new HalResourceTransformFactory(context).getListTransformForClass(ProgramMedia.class).apply(hal("programs.json"));
        ProgramMedia late = (ProgramMedia) programs.get(1);
        assertEquals("http://localhost/api/ch/one", late.getChannelId());
        // This holds because the fixture gives this program a positive START offset.
        assertTrue(late.mStartTime.isAfterNow());

        // A bucket with one top hit stands for that hit; others stay buckets.
        List items = new BucketListTransform(context).apply(hal("buckets.json"));
        assertEquals(2, ((MediaBucket) items.get(0)).getTopHitList().size());
        assertEquals("Solo C", ((VodMedia) items.get(1)).getTitle());

        // The same fixture read as a Page gives page 1 of 2 with a next link.
        Page page = new BucketPageTransform(context).apply(hal("buckets.json"));
        assertEquals(1, page.getNumber());
        assertEquals(2, page.getTotalPages());
        assertTrue(page.getNext().isPresent());
    }

    @Test
    public void holderKeepsChannelsAndTheirProgramsByChannel() throws Exception {
        // The holder is a process-wide singleton, so it is cleared to keep data from other tests
        // out of the counts.
        ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
        holder.clear();
        List channelItems = hal("channels.json").getResourcesByRel("xrtv:media-item");

        // The channels are fed both to the set and to the list. The count of 2 below shows that
        // the repeated input adds no duplicates.
        holder.addChannelsToSet(channelItems);
        holder.addChannels(channelItems);
        // A second channel fetch keeps the channels already known.
        holder.addChannelsToSet(channelItems);
        holder.addOrUpdatePrograms(hal("programs.json").getResourcesByRel("xrtv:media-item"));
        // Programs added in bulk are committed here with the LOADED state before they are looked
        // up.
        holder.commitBulkProgramAdditions(ChannelMediaHolder.CacheState.LOADED);

        assertEquals(2, holder.getChannelMediaList().size());
        ChannelMedia one = holder.getChannelById("http://localhost/api/ch/one");
        // The lookup by ID returns the very object held in the list, not a copy.
        assertSame(holder.getChannelMediaList().get(0), one);
        ProgramContainer programs = holder.getProgramContainerByChannelId(one.getChannelID());
        assertEquals(2, programs.getProgramsList().size());
        // A channel with no programs in the fixture still gets a container, with an empty list
        // rather than null.
        assertTrue(holder.getProgramContainerByChannelId("http://localhost/api/ch/two").getProgramsList().isEmpty());
    }

    @Test
    public void nextProgramAfterAGapIsTheOneStartingLater() throws Exception {
        ProgramContainer container = new ProgramContainer("http://localhost/api/ch/one");
        List programs = new HalResourceTransformFactory(context).getListTransformForClass(ProgramMedia.class).apply(hal("programs.json"));
        for (Object program : programs) {
            container.addContent((ProgramMedia) program);
        }
        // The added programs are committed before the current and next lookups.
        container.commitBulkAdditions();

        // No fixture program spans the present, so there is no current program. The next one is
        // "late", the program that starts after now.
        assertNull(container.getCurrentProgram());
        assertEquals("late", container.getNextProgram().getName());
    }

    private static MediaCategory category(String term) throws Exception {
        // Builds a minimal HAL category with a self link and profile. name and datalistTerm both
        // equal the term, so the expected output is the same whichever field the filter reads.
        String json = "{\"_links\":{\"self\":{\"href\":\"http://localhost/api/cat/" + term + "\",\"profile\":\"http://api.hbx.fi/a/xrtv/profiles/media/category/\"}},\"name\":\"" + term + "\",\"datalistTerm\":\"" + term + "\"}";
        return new MediaCategory(new JsonRepresentationFactory().readRepresentation("application/hal+json", new StringReader(json)));
    }

    private static List<List<Object>> termTriples(List terms) {
        ImmutableList.Builder<List<Object>> out = ImmutableList.builder();
        for (Object t : terms) {
            Map term = (Map) t;
            ImmutableList.Builder<Object> one = ImmutableList.builder();
            one.add(term.get("type"), term.get("term"));
            // Terms without logic give two-element entries, and those with logic give three.
            if (term.get("logic") != null) {
                one.add(term.get("logic"));
            }
            out.add(one.build());
        }
        return out.build();
    }
}
