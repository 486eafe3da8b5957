package de.mirorix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the ISO 8601 time stamps of GPX files. Written times are always UTC in the form
 * "2013-07-14T08:30:00Z"; read times may also carry fractions of a second and an offset, e.g.
 * "2013-07-14T10:30:00.250+02:00". A time without zone is taken as UTC.
 */
public class DateParser {

	private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** date, time, optional fraction, optional zone ("Z", "+02:00", "+0200" or "+02") */
	private static final Pattern ISO_8601 = Pattern
			.compile("(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:[.,](\\d+))?\\s*(?:([Zz])|([+-])(\\d{2}):?(\\d{2})?)?");

	public static String fromMillis(long millis) {
		// SimpleDateFormat is not thread safe, so each call gets its own.
		SimpleDateFormat format = new SimpleDateFormat(UTC_FORMAT, Locale.US);
		format.setTimeZone(UTC);
		return format.format(new Date(millis));
	}

	public static String fromCalendar(Calendar calendar) {
		return fromMillis(calendar.getTimeInMillis());
	}

	/**
	 * @return a UTC calendar holding the given time
	 * @throws ParseException
	 *             if the text is no ISO 8601 date and time or holds an impossible value
	 */
	public static Calendar toCalendar(String isoTime) throws ParseException {
		if (isoTime == null) {
			throw new ParseException("No time given", 0);
		}
		Matcher matcher = ISO_8601.matcher(isoTime.trim());
		if (!matcher.matches()) {
			throw new ParseException("Not an ISO 8601 time: " + isoTime, 0);
		}

		Calendar calendar = Calendar.getInstance(UTC, Locale.US);
		calendar.clear();
		calendar.setLenient(false);
		calendar.set(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)) - 1,
				Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)),
				Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));

		// Only milliseconds are kept: ".5" is 500 ms, ".123456" is 123 ms.
		String fraction = matcher.group(7);
		if (fraction != null) {
			String millis = (fraction + "00").substring(0, 3);
			calendar.set(Calendar.MILLISECOND, Integer.parseInt(millis));
		}

		long timeInMillis;
		try {
			timeInMillis = calendar.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid time: " + isoTime, 0);
		}

		// An offset names the local time, so it is taken off to reach UTC: 10:30+02:00 is 08:30Z.
		if (matcher.group(9) != null) {
			int hours = Integer.parseInt(matcher.group(10));
			int minutes = matcher.group(11) == null ? 0 : Integer.parseInt(matcher.group(11));
			long offset = (hours * 60L + minutes) * 60L * 1000L;
			timeInMillis = matcher.group(9).equals("+") ? timeInMillis - offset : timeInMillis + offset;
		}

		Calendar result = Calendar.getInstance(UTC, Locale.US);
		result.setTimeInMillis(timeInMillis);
		return result;
	}
}
