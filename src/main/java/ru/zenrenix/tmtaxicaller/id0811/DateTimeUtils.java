/*
 * Time constants and a formatter that turns a number of seconds into a zero-padded clock string,
 * leaving out the hour part when the span is under one hour.
 */
package ru.zenrenix.tmtaxicaller.id0811;

public class DateTimeUtils {

	public static final int MINS_PER_HOUR = 60;
	
	public static final int SECS_PER_HOUR = 3600;
	public static final int SECS_PER_MIN = 60;
	
	public static final int MSECS_PER_SECOND = 1000;
	
	private static final String mWithHourFormat = "%02d:%02d:%02d";
	private static final String mWithoutHourFormat = "%02d:%02d";
	
	
	/**
	 * Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted as "01:02:05". 125
	 * seconds gives zero hours, so the result is "02:05".
	 */
	public static String formatTimeSpan(long timeSpanInSeconds) {
		long timeSpanHours = timeSpanInSeconds / DateTimeUtils.SECS_PER_HOUR;
		long timeSpanMins  = (timeSpanInSeconds % DateTimeUtils.SECS_PER_HOUR) / DateTimeUtils.SECS_PER_MIN;
		long timeSpanSecs  = timeSpanInSeconds % DateTimeUtils.SECS_PER_MIN;
				
		return timeSpanHours > 0 ? String.format(mWithHourFormat, timeSpanHours, timeSpanMins, timeSpanSecs) 
						         : String.format(mWithoutHourFormat, timeSpanMins, timeSpanSecs);
	}
}
