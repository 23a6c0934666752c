/*
 * Date helpers built on Calendar and SimpleDateFormat in the JVM default time zone. They cover
 * day-start truncation, fixed default effect and expiry dates, formatting, and strict short-date
 * parsing. Each call builds its own Calendar or formatter, so no formatter is shared between
 * threads.
 */
package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

	/**
	 * 默认生效日期 1900-01-01
	 */
	private static final long DEFAULT_EFFECT_TIME = dayOf(1900, Calendar.JANUARY, 1);

	/**
	 * 默认失效日期 2999-12-31
	 */
	private static final long DEFAULT_EXP_TIME = dayOf(2999, Calendar.DECEMBER, 31);

	/**
	 * Returns the millis of local midnight on the given day; month is zero-based, which is why the
	 * fields pass Calendar month constants.
	 */
	private static long dayOf(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		// clear() drops the time of day that getInstance carries, which the constants would
		// otherwise pick up from class-load time.
		calendar.clear();
		calendar.set(year, month, day);
		return calendar.getTimeInMillis();
	}

	/**
	 * The start (00:00:00.000) of the day of the date; null stays null.
	 */
	public static Date getDayStartTime(Date date) {
		if (date == null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Each time field is set to zero in turn; the date part is kept.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * The fixed default effect date; stored records are filtered on it.
	 */
	public static Date getDefaultEffectDate() {
		// A new Date is built on each call, so a caller that changes it with setTime cannot alter
		// the constant.
		return new Date(DEFAULT_EFFECT_TIME);
	}

	/**
	 * The fixed default (open-ended) expiry date; stored records are filtered on it.
	 */
	public static Date getDeFaultExpDate() {
		return new Date(DEFAULT_EXP_TIME);
	}

	/**
	 * The date in the given pattern; null stays null.
	 */
	public static String formatDate(Date date, String pattern) {
		if (date == null) {
			return null;
		}
		// A new formatter is built per call because SimpleDateFormat is not thread-safe; an
		// invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * A "yyyy-MM-dd" text to a date; blank or unreadable text gives null.
	 */
	public static Date parseShortDate(String dateStr) {
		if (dateStr == null || dateStr.isBlank()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects values such as month 13 instead of rolling them into the
		// next year.
		format.setLenient(false);
		try {
			// parse reads a leading date only, so any text after a valid yyyy-MM-dd prefix is
			// ignored.
			return format.parse(dateStr.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
