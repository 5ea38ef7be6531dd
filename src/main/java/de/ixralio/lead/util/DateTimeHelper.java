/*
 * Static helpers that report the default time zone's id, its current offset from UTC, and the
 * current time as UTC text.
 */
package de.ixralio.lead.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeHelper {

	/**
	 * The default time zone's offset from UTC at this moment, in minutes, e.g. 60 for CET.
	 */
	public static int getOffsetMinutes() {
		// getOffset includes daylight saving at the given instant, so the value shifts during the
		// year, e.g. 7200000 ms in summer time gives 120. Integer division drops any leftover
		// seconds.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	public static String getOffsetMinutesAsString() {
		return String.valueOf(getOffsetMinutes());
	}

	public static String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/**
	 * Now in UTC, e.g. "2026-12-16 09:30:00".
	 */
	public static String getDateTimeUTC() {
		// A new formatter is made on every call, since SimpleDateFormat is not thread-safe. The
		// English locale keeps the digits ASCII.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date());
	}
}
