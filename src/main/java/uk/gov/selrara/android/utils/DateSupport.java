/*
 * Converts between server date strings and Date objects and formats dates for display.
 * stringToDate and dateToStringUsingFormat lock on whatever format they receive, so a plain
 * SimpleDateFormat passed in is also guarded, provided all its users lock on the same object.
 * Failures come back as null, and a null date formats as "", so callers test results instead of
 * catching exceptions.
 */
package uk.gov.selrara.android.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats and conversions. Server times are UTC, so the ISO formats and stringToDate read
 * and write UTC. The hours-and-minutes formats and the display helpers use the device zone.
 * The shared formats lock on themselves, so they can be used from any thread (callers that hold
 * a format's lock themselves get the same monitor).
 */
public final class DateSupport {

	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	public static final DateFormat ISO8601_FULL_DATE_FORMAT = new SyncDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US, UTC);
	public static final DateFormat ISO8601_DATE_FORMAT = new SyncDateFormat("yyyy-MM-dd", Locale.US, UTC);
	/** Lenient, so rebuilt times such as "015:0:00" still parse. */
	public static final DateFormat ISO8601_TIME_FORMAT = new SyncDateFormat("HH:mm:ss", Locale.US, UTC);
	/**
	 * A null zone makes the format follow the device zone. The zone is read again on every format
	 * or parse, so a zone change while the app runs is picked up.
	 */
	public static final DateFormat HOURS_MIN_TIME_FORMAT = new SyncDateFormat("HH:mm", Locale.getDefault(), null);
	/** Parses the map timestep button texts, "HH:mm" and "dd MMM" joined by a space. */
	public static final DateFormat HOURS_MIN_DATE_MON_FORMAT = new SyncDateFormat("HH:mm dd MMM", Locale.getDefault(), null);

	private DateSupport() {
	}

	/** Returns null when the value is null or does not parse. */
	public static Date stringToDate(String value, DateFormat format) {
		if (value == null) {
			return null;
		}
		try {
			synchronized (format) {
				return format.parse(value);
			}
		} catch (ParseException e) {
			QLog.w("Unparseable date: " + value);
			return null;
		}
	}

	/** Parses in UTC; null when the value is null or does not parse. */
	public static Date stringToDate(String value, String pattern) {
		// A new format is built per call, so nothing is shared and the lock taken in the overload
		// is never contended.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(UTC);
		return stringToDate(value, format);
	}

	/** Returns "" for a null date. */
	public static String dateToStringUsingFormat(Date date, DateFormat format) {
		if (date == null) {
			return "";
		}
		synchronized (format) {
			return format.format(date);
		}
	}

	/** Action bar title for the 3-hourly view, e.g. "Monday 5 May", in the calendar's zone. */
	public static String formatToDayDateMonthDate(Calendar cal) {
		// Uses the default locale, so day and month names follow the device language.
		SimpleDateFormat format = new SimpleDateFormat("EEEE d MMMM");
		format.setTimeZone(cal.getTimeZone());
		return format.format(cal.getTime());
	}

	/** "yyyy-MM-dd" in the device zone. */
	public static String formatToISODate(Date date) {
		// Uses the device zone, not UTC. For example, an instant at 00:30 UTC formats as the
		// previous day on a device five hours behind UTC.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/** "HH:mm" in the device zone; "" for a null date. */
	public static String formatToISOTimeNoSeconds(Date date) {
		return date == null ? "" : new SimpleDateFormat("HH:mm", Locale.US).format(date);
	}

	/** True when the date falls on today's calendar day in the device zone. */
	public static boolean isToday(Date date) {
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		return today.get(Calendar.YEAR) == day.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A SimpleDateFormat whose format, parse and zone change are synchronized. Created with a null
	 * zone it follows the device's current zone until a zone is set on it. A null text parses as
	 * a failure (ParseException from parse(String)).
	 */
	private static final class SyncDateFormat extends SimpleDateFormat {

		private boolean mDeviceZone;

		SyncDateFormat(String pattern, Locale locale, TimeZone zone) {
			super(pattern, locale);
			// With a null zone the superclass keeps its initial zone for now. useDeviceZone
			// replaces it on every format and parse.
			mDeviceZone = zone == null;
			if (zone != null) {
				super.setTimeZone(zone);
			}
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			useDeviceZone();
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			// Returning null leaves the position unmoved, so the inherited parse(String) throws
			// ParseException. stringToDate then logs it and returns null.
			if (text == null) {
				return null;
			}
			useDeviceZone();
			return super.parse(text, pos);
		}

		@Override
		public synchronized void setTimeZone(TimeZone zone) {
			// Setting a zone explicitly ends device-zone tracking permanently.
			mDeviceZone = false;
			super.setTimeZone(zone);
		}

		/**
		 * Runs inside the synchronized format and parse, so another thread cannot change the zone
		 * between the swap and the formatting it affects.
		 */
		private void useDeviceZone() {
			if (mDeviceZone) {
				super.setTimeZone(TimeZone.getDefault());
			}
		}
	}
}
