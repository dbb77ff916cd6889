/*
 * Formats the current or a given time as text in fixed patterns, using the default time zone and
 * locale, and reads the current weekday.
 */
package priberix.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates as text. A new SimpleDateFormat is made on each call, since callers run on several
 * threads.
 */
public class TimeStr {

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * Today as used in cache keys and flags, e.g. "2026-03-21".
	 */
	public static String getToday() {
		return format("yyyy-MM-dd", new Date());
	}

	/**
	 * e.g. "3月21日".
	 */
	public static String getToday1() {
		// Month without padding, day padded: the third of March gives "3月03日".
		return format("M月dd日", new Date());
	}

	/**
	 * Date stamp, e.g. "20260321".
	 */
	public static String getToday3() {
		return format("yyyyMMdd", new Date());
	}

	/**
	 * e.g. "03/21".
	 */
	public static String getToday4() {
		return format("MM/dd", new Date());
	}

	/**
	 * Calendar.DAY_OF_WEEK: 1 is Sunday, 4 is Wednesday.
	 */
	public static int getWeekDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
	}

	public static String getJavaFullTime(long millis) {
		// Takes epoch milliseconds; HH is the 24-hour clock, so a time of 13:05 shows as "13:05",
		// not "01:05".
		return format("yyyy-MM-dd HH:mm:ss", new Date(millis));
	}
}
