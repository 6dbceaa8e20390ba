/*
 * Describes a purchasable on-demand product read from a HAL resource: its name, a pricing map and,
 * for one-time products, a period parsed from the resource link name. Helper methods turn that
 * period into a localized day string and read the display price from the pricing map.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.content.Context;

import com.google.common.collect.ImmutableMap;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

import java.util.Map;

import org.joda.time.Period;
import org.joda.time.format.ISOPeriodFormat;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class Product extends HalResource
{
    public static final String PROFILE_STRING = "http://api.hbx.fi/a/xrtv/profiles/product/ondemand/";
    public static final String HAL_KEY_NAME = "name";

    private static final PeriodFormatter ISO_PERIOD_FORMATTER = new PeriodFormatterBuilder().append(ISOPeriodFormat.standard()).toFormatter();
    private static PeriodFormatter periodFormatter = null;

    private final String name;
    private ImmutableMap pricing;
    private Period duration;

    public Product(ReadableRepresentation rep)
    {
        super(rep);
        name = (String) rep.getValue(HAL_KEY_NAME);

        // A link name such as "one-time:P2D" yields a two-day period; without the "one-time"
        // prefix, or without a part after ':', duration stays null.
        if (getResourceLink().getName().startsWith("one-time"))
        {
            String[] durationString = getResourceLink().getName().split(":");
            if (durationString.length > 1)
            {
                duration = ISO_PERIOD_FORMATTER.parsePeriod(durationString[1]);
            }
        }

        pricing = ImmutableMap.copyOf((Map) rep.getValue("pricing"));
    }

    public Period getDuration()
    {
        return duration;
    }

    /**
     * Requires a non-null duration, so call it only for products that have one.
     */
    public String getFormattedDuration(Context context)
    {
        return DateFormatHelper.getPeriodDayString(context, duration.normalizedStandard());
    }

    public String getFormattedPrice()
    {
        if (pricing == null || !pricing.containsKey("formattedPrice"))
            return null;
        return (String) pricing.get("formattedPrice");
    }

    /**
     * With a duration this gives "<label> (<days>)"; without one it gives just the label from
     * stringResId.
     */
    public String getProductName(Context context, int stringResId)
    {
        if (getDuration() != null)
        {
            String days = DateFormatHelper.getPeriodDayString(context, duration.normalizedStandard());
            return context.getString(stringResId) + " (" + days + ")";
        }
        else
        {
            return context.getString(stringResId);
        }
    }
}
