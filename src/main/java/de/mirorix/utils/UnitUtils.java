/*
 * Millisecond durations built from the hour constant, e.g. one hour is 3,600,000 and one day
 * 86,400,000.
 */
package de.mirorix.utils;

public abstract class UnitUtils {
	public static final long ONE_HOUR_MILLIS = 60 * 60 * 1000;
	public static final long HALF_DAY_MILLIS = 12 * ONE_HOUR_MILLIS;
	public static final long ONE_DAY_MILLIS = 24 * ONE_HOUR_MILLIS;
	public static final long ONE_WEEK_MILLIS = 7 * ONE_DAY_MILLIS;
}
