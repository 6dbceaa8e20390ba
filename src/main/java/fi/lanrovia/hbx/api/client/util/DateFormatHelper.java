/*
 * Builds Joda-Time date, time and period formatters, and uses Android plural resources to turn
 * periods into text and milliseconds into minute:second strings.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.text.format.DateFormat;

import fi.lanrovia.hbx.api.client.R;

import java.text.DecimalFormat;

import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class DateFormatHelper {

	public static DateTimeFormatter getDateFormat()
	{
		// Joda short date style; the locale is not set here, so it follows the formatter's
		// default.
		return DateTimeFormat.shortDate();
	}
	
	
	/**
	 * Short weekday, unpadded day of month, short month name and a four-digit year, separated by
	 * spaces, using the locale of the context's configuration.
	 */
	public static DateTimeFormatter getDateTimeFormatter(Context context)
	{
		final DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder() 
		.appendDayOfWeekShortText() 
		.appendLiteral(' ') 
		.appendDayOfMonth(1) 
		.appendLiteral(' ') 
		.appendMonthOfYearShortText() 
		.appendLiteral(' ') 
		.appendYear(4, 4) 
		.toFormatter()
		.withLocale(context.getResources().getConfiguration().locale); 		
		
		return dateTimeFormatter;
	}
	
	/**
	 * The same fields as getDateTimeFormatter but without the year.
	 */
	public static DateTimeFormatter getDateTimeFormatterShort(Context context)
	{
		final DateTimeFormatter dateTimeFormatter = new DateTimeFormatterBuilder() 
		.appendDayOfWeekShortText() 
		.appendLiteral(' ') 
		.appendDayOfMonth(1) 
		.appendLiteral(' ') 
		.appendMonthOfYearShortText() 
		.toFormatter()
		.withLocale(context.getResources().getConfiguration().locale); 
		return dateTimeFormatter;
	}
	
	// Formats a period as hours and minutes
	public static PeriodFormatter getPeriodShortStringFormatter(Context context)
	{
		// e.g. a period of 1 hour and 5 minutes prints as "1 h 5 min".
		final PeriodFormatter dateFormatter = new PeriodFormatterBuilder() 
		        .appendHours() 
		        .appendSuffix(" h ") 
		        .appendMinutes() 
		        .appendSuffix(" min") 
		        .toFormatter()
		        .withLocale(context.getResources().getConfiguration().locale); 
		        return dateFormatter;
	}
	
	// Time of day formatter following the device's 12/24 hour setting
	public static DateTimeFormatter getTimeFormat(Context context)
	{
		// The 24-hour pattern prints hours unpadded, e.g. 9:05; the 12-hour pattern pads and adds
		// the marker, e.g. 09:05 PM.
		DateTimeFormatter frmt = DateFormat.is24HourFormat(context) ? DateTimeFormat.forPattern("H:mm") : DateTimeFormat.forPattern("hh:mm aa");
		return frmt;
	}

	
	/**
	 * Reads the hours and minutes fields as they are, with no normalizing: a period of 90 minutes
	 * and 0 hours gives only the minutes plural for 90. The minutes text is always appended, even
	 * when it is zero.
	 */
	public static String getPeriodString(Context context, Period period)
	{
		StringBuilder builder = new StringBuilder();
        

		if (period.getHours() > 0)
		{
			builder.append(context.getResources().getQuantityString(R.plurals.android_hours, period.getHours(), period.getHours()));
			builder.append(" ");			
		}
		
		builder.append(context.getResources().getQuantityString(R.plurals.android_minutes, period.getMinutes(), period.getMinutes()));
		
		return builder.toString();
	}	
	
	/**
	 * Uses days and hours only, so minutes are dropped. trim removes the space left after the days
	 * when hours is zero, and a period with neither gives an empty string.
	 */
	public static String getPeriodDayString(Context context, Period period)
	{
		StringBuilder builder = new StringBuilder();
        

		if (period.getDays() > 0)
		{
			builder.append(context.getResources().getQuantityString(R.plurals.android_days, period.getDays(), period.getDays()));
			builder.append(" ");			
		}
		
		if (period.getHours() > 0)
		{
			builder.append(context.getResources().getQuantityString(R.plurals.android_hours, period.getHours(), period.getHours()));		
		}
		
		
		
		return builder.toString().trim();
	}	
	
	public static String durationFormatter(String format, int value)
	{
		return new DecimalFormat(format).format(value);
	}
	
	/**
	 * Milliseconds become zero-padded minutes and seconds; e.g. 125000 gives 125 s, then 2 min 5
	 * s, giving "02:05". Minutes do not wrap into hours, so 3725000 gives "62:05".
	 */
	public static String msDurationFormatter(int value)
	{
		int s = (value / 1000);
		
		int m = s / 60;
        s = s % 60;
        
        String formattedTime = DateFormatHelper.durationFormatter("00", m);
        formattedTime += ":" + DateFormatHelper.durationFormatter("00", s);
        
        return formattedTime;
	}	
}
