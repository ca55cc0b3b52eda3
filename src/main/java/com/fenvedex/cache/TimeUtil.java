package com.fenvedex.cache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time utilities.
 */
public final class TimeUtil {

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Converts UTC milliseconds to the milliseconds of the same wall-clock time in UTC.
	 */
	public static long toLocalMillis(long utc) {
		// Adds the default zone's offset at that instant, daylight time included; at UTC+2, 10:00
		// UTC gives 12:00.
		return utc + TimeZone.getDefault().getOffset(utc);
	}

	public static String format(long utc) {
		// A new formatter per call, since SimpleDateFormat instances are not safe to share between
		// threads; output is in the default zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(utc));
	}
}
