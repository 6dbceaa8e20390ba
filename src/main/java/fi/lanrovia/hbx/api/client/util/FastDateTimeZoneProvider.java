/*
 * A Joda-Time zone Provider built on java.util.TimeZone, which maps each id to a fixed-offset
 * zone.
 */
package fi.lanrovia.hbx.api.client.util;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

public class FastDateTimeZoneProvider implements Provider {

    public static final Set<String>   AVAILABLE_IDS;

    static
    {
        AVAILABLE_IDS = new HashSet<String>();
        // The ids are read once, when the class loads, from the platform's TimeZone list.
        AVAILABLE_IDS.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
    }

    public FastDateTimeZoneProvider()
    {
    }

    @Override
    public Set<String> getAvailableIDs()
    {
        return AVAILABLE_IDS;
    }

    /**
     * The offset is the raw offset plus DST savings if the zone is in daylight time at the moment
     * of the call, so the returned zone keeps that offset for all instants. A null id gives UTC.
     */
    @Override
    public DateTimeZone getZone(String id)
    {
        if(id == null) return DateTimeZone.UTC;

        TimeZone tz = TimeZone.getTimeZone(id);
        if(tz == null) return DateTimeZone.UTC;
        int rawOffset = tz.getRawOffset();
        if(tz.inDaylightTime(new Date())){
            rawOffset += tz.getDSTSavings();
        }

        return DateTimeZone.forOffsetMillis(rawOffset);
    }
}
