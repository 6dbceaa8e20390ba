/*
 * Drives the EPG service end to end against the StandIn server. It clears all data, runs the
 * started services, requests the channels and today's programs, and waits until the first channel
 * has programs. It then checks that categories arrived and that at least one of those programs
 * starts today in the default time zone.
 */
package fi.lanrovia.hbx.api.hal.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.lanrovia.hbx.api.Host;
import fi.lanrovia.hbx.api.StandIn;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramContainer;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

/**
 * The EPG service against the stand-in server: channels, categories and today's programs.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgServiceTest {

    @Test
    public void fetchesChannelsCategoriesAndTodaysPrograms() throws Exception {
        StandIn.pointAppAtServer(true);
        Context context = RuntimeEnvironment.getApplication();
        final ChannelMediaHolder holder = ChannelMediaHolder.getInstance();
        // The holder is a singleton, so leftovers from other tests could satisfy the wait below
        // without this clear.
        EPGService.runClearAllData(context);
        Host.runStartedServices();

        EPGService.runFetchChannelData(context);
        EPGService.runFetchProgramsTodayData(context);
        // Thanks to short-circuiting, programs() runs only once the list is non-empty, because it
        // reads element 0.
        Host.settle(() -> holder.isChannelListLoaded() && !holder.getChannelMediaList().isEmpty()
                && !programs(holder).getProgramsList().isEmpty());

        assertFalse(holder.getChannelCategoryList().isEmpty());
        DateTime today = DateTime.now().withTimeAtStartOfDay();
        boolean todays = false;
        for (Object program : programs(holder).getProgramsList()) {
            // Once any program starts on today's date, the |= keeps the flag true.
            todays |= ((ProgramMedia) program).mStartTime.withTimeAtStartOfDay().equals(today);
        }
        assertTrue(todays);
    }

    private static ProgramContainer programs(ChannelMediaHolder holder) {
        return holder.getProgramContainerByChannelId(((ChannelMedia) holder.getChannelMediaList().get(0)).getChannelID());
    }
}
