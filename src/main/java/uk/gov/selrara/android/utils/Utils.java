/*
 * Stateless helpers shared across the app. Parsers map bad input to zero instead of throwing, and
 * temperature colours come from locating a value between fixed stops. Time helpers derive offsets
 * from the device zone or from a site's zone index, and server URLs get the platform and version
 * query appended. The nearest site comes from the sites content provider, and captures are drawn
 * into bitmaps and written as PNG files to a cache directory, returning the path.
 */
package uk.gov.selrara.android.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.maps.GeoPoint;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.FaqActivity;
import uk.gov.selrara.android.FragmentBaseActivity;
import uk.gov.selrara.android.InfoActivity;
import uk.gov.selrara.android.PreferencesActivity;
import uk.gov.selrara.android.R;
import uk.gov.selrara.android.SearchSitesActivity;
import uk.gov.selrara.android.UserSitesActivity;
import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.WeatherSymbolsActivity;
import uk.gov.selrara.android.WeatherWarningActivity;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.provider.SitesProvider;
import uk.gov.selrara.android.provider.SitesProviderHelper;

/**
 * Static helpers: number parsing, unit conversion, time zone offsets, colours, the server query
 * string, the nearest site and screenshots.
 *
 * Offsets: server times are UTC. The app shows UK (or site) clock times by taking the device's
 * raw offset (without DST) off before formatting in the device zone, so getGMTOffset is 0 on a
 * GMT device all year and DST is handled separately through inDST.
 */
public final class Utils {

	/** The "z" value of international sites indexes this table (see intolsen.xml). */
	private static final String[] OLSEN_ZONES = { "Europe/London", "Europe/Dublin", "Europe/Paris",
			"America/New_York", "America/Chicago", "America/Denver", "America/Los_Angeles",
			"America/Anchorage", "Pacific/Honolulu", "America/Toronto", "America/Vancouver",
			"America/Mexico_City", "America/Sao_Paulo", "America/Argentina/Buenos_Aires",
			"Atlantic/Reykjavik", "Atlantic/Canary", "Europe/Lisbon", "Europe/Madrid", "Europe/Berlin",
			"Europe/Rome", "Europe/Athens", "Europe/Istanbul", "Europe/Moscow", "Africa/Cairo",
			"Africa/Johannesburg", "Africa/Nairobi", "Asia/Dubai", "Asia/Karachi", "Asia/Kolkata",
			"Asia/Bangkok", "Asia/Singapore", "Asia/Hong_Kong", "Asia/Shanghai", "Asia/Tokyo",
			"Australia/Perth", "Australia/Adelaide", "Australia/Sydney", "Pacific/Auckland" };

	/** Temperatures (deg C) of the temperature_color_* stops, coldest first. */
	private static final float[] TEMP_STOPS = { 0f, 2.5f, 5f, 7.5f, 10f, 12.5f, 15f, 20f, 25f, 30f, 35f };
	/**
	 * Parallel to TEMP_STOPS: TEMP_COLORS[i] is the colour of TEMP_STOPS[i], so both arrays must
	 * keep the same length and order.
	 */
	private static final int[] TEMP_COLORS = { R.color.temperature_color_zero,
			R.color.temperature_color_zero_to_five, R.color.temperature_color_five,
			R.color.temperature_color_five_to_ten, R.color.temperature_color_ten,
			R.color.temperature_color_ten_to_fifteen, R.color.temperature_color_fifteen,
			R.color.temperature_color_twenty, R.color.temperature_color_twenty_five,
			R.color.temperature_color_thrity, R.color.temperature_color_thirty_five };

	/**
	 * Matched in array order, and the first type and first level found in the alert win.
	 */
	private static final String[] WARNING_TYPES = { "rain", "snow", "wind", "fog", "ice" };
	private static final String[] WARNING_LEVELS = { "red", "amber", "yellow" };

	private Utils() {
	}

	// ---- parsing

	/** 0 for null or unparseable text. */
	public static int stringToInt(String value) {
		try {
			// Catching RuntimeException covers the NullPointerException from trim() on null as
			// well as NumberFormatException. For example, " 12 " gives 12 and "12.5" gives 0.
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** 0 for null or unparseable text. */
	public static double stringToDouble(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** BigDecimal.ZERO for null or unparseable text, never null. */
	public static BigDecimal stringToBigDecimal(String value) {
		try {
			return new BigDecimal(value.trim());
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
	}

	// ---- units

	public static float getFahrenheitFromCelsius(float celsius) {
		// Example: 20 C gives 20 * 9 / 5 + 32 = 68 F.
		return celsius * 9f / 5f + 32f;
	}

	/**
	 * Rounds a speed in m/s to the unit chosen in the settings (R.array.windListValues): "mph",
	 * "km/h" or "kn"; any other unit, such as "m/s", leaves it in m/s.
	 */
	public static int convertMeterPerSecond(double metresPerSecond, String unit) {
		double factor = 1;
		if ("mph".equals(unit)) {
			// A mile is 1609.344 m, so 10 m/s times 3600 / 1609.344 is about 22.37, which rounds
			// to 22 mph.
			factor = 3600 / 1609.344;
		} else if ("km/h".equals(unit)) {
			factor = 3.6;
		} else if ("kn".equals(unit)) {
			// A nautical mile is 1852 m, so 10 m/s is about 19.44, which rounds to 19 kn.
			factor = 3600 / 1852.0;
		}
		return (int) Math.round(metresPerSecond * factor);
	}

	/** Visibility band for a distance in metres. */
	public static String getVisibilityText(int metres) {
		// Each band excludes its upper bound: 999 is Very poor, 1000 is Poor, and 40000 and above
		// is Excellent.
		if (metres < 1000) {
			return "Very poor";
		} else if (metres < 4000) {
			return "Poor";
		} else if (metres < 10000) {
			return "Moderate";
		} else if (metres < 20000) {
			return "Good";
		} else if (metres < 40000) {
			return "Very good";
		}
		return "Excellent";
	}

	// ---- temperature colours (ARGB)

	/** Bottom colour of a temperature's gradient: the stop at or below it. */
	public static int getEndColorForTemp(int celsius) {
		return color(stopIndex(celsius));
	}

	/** Top colour of a temperature's gradient: the next warmer stop. */
	public static int getStartColorForTemp(int celsius) {
		// Clamped at the last stop, so from 35 C upward the start and end colours are the same.
		return color(Math.min(stopIndex(celsius) + 1, TEMP_STOPS.length - 1));
	}

	/** Middle of the gradient, for plain text; the temperature is in C or F as given. */
	public static int getMidColorForTemp(String temperature, boolean celsius) {
		double t = stringToDouble(temperature);
		// Fahrenheit is converted to whole Celsius first. For example, "50" F gives (50 - 32) * 5
		// / 9 = 10 C, which lies between the stops 10 and 12.5.
		int c = (int) Math.round(celsius ? t : (t - 32) * 5 / 9);
		int start = getStartColorForTemp(c);
		int end = getEndColorForTemp(c);
		// Averages the two colours channel by channel, with integer division rounding down.
		return Color.argb((Color.alpha(start) + Color.alpha(end)) / 2, (Color.red(start) + Color.red(end)) / 2,
				(Color.green(start) + Color.green(end)) / 2, (Color.blue(start) + Color.blue(end)) / 2);
	}

	private static int stopIndex(int celsius) {
		int i = 0;
		// Advances while the next stop is not above the temperature. For example, 13 C passes 12.5
		// and stops before 15, giving index 5. Anything below 2.5, negatives included, gives 0.
		while (i + 1 < TEMP_STOPS.length && TEMP_STOPS[i + 1] <= celsius) {
			i++;
		}
		return i;
	}

	private static int color(int index) {
		return ApplicationSelraRa.get().getResources().getColor(TEMP_COLORS[index]);
	}

	// ---- time zones

	/** The device zone's raw offset from GMT in minutes (DST not included). */
	public static int getGMTOffset() {
		// Milliseconds divided by 60000. For example, a zone one hour ahead of GMT gives 60 and
		// one five hours behind gives -300, in any season.
		return TimeZone.getDefault().getRawOffset() / 60000;
	}

	/** The device zone's raw offset from GMT in ms (DST not included). */
	public static long getGMTOffsetMillis() {
		return TimeZone.getDefault().getRawOffset();
	}

	/** What to add to a UTC time to show it as GMT clock time on this device: minus the raw offset. */
	public static long getDeviceOffset() {
		// Example: on a GMT+1 device this is -3600000. Adding it to a UTC instant and formatting
		// in the device zone shows GMT clock time.
		return -getGMTOffsetMillis();
	}

	/** True when the device zone is in daylight saving time now. */
	public static boolean inDST() {
		return TimeZone.getDefault().inDaylightTime(new Date());
	}

	/** Moves the calendar's instant back by the device's raw GMT offset. */
	public static void removeGMTOffset(Calendar cal) {
		if (cal != null) {
			// Takes off the raw offset only. removeTZ_DSTOffset handles daylight saving
			// separately.
			cal.setTimeInMillis(cal.getTimeInMillis() - getGMTOffsetMillis());
		}
	}

	/** Moves the calendar's instant back by the device's DST saving when DST applies at it. */
	public static void removeTZ_DSTOffset(Calendar cal) {
		TimeZone zone = TimeZone.getDefault();
		// DST is tested at the calendar's own instant, not at the current time, so a summer time
		// read in winter is still shifted.
		if (cal != null && zone.inDaylightTime(cal.getTime())) {
			cal.setTimeInMillis(cal.getTimeInMillis() - zone.getDSTSavings());
		}
	}

	/** UTC offset now, in ms, of the zone at this index of the site zone table (0 if unknown). */
	public static long getOlsenTimeOffsetMilli(long olsenIndex) {
		return getOlsenTimeOffsetMilliWithDate(olsenIndex, System.currentTimeMillis());
	}

	/** UTC offset in ms at the given instant, DST included, of the indexed site zone. */
	public static long getOlsenTimeOffsetMilliWithDate(long olsenIndex, long timeMillis) {
		// Out-of-range indexes, negative ones included, give 0, so the time is treated as UTC.
		if (olsenIndex < 0 || olsenIndex >= OLSEN_ZONES.length) {
			return 0;
		}
		// getOffset includes DST at that instant. For example, index 0 gives one hour in summer
		// and zero in winter.
		return TimeZone.getTimeZone(OLSEN_ZONES[(int) olsenIndex]).getOffset(timeMillis);
	}

	/** True when a falls on the calendar day (device zone) after b's. */
	public static boolean isNextDay(Date a, Date b) {
		return isDaysLater(a, b, 1);
	}

	/** True when a falls two calendar days (device zone) after b's. */
	public static boolean isTwoDaysLater(Date a, Date b) {
		return isDaysLater(a, b, 2);
	}

	private static boolean isDaysLater(Date a, Date b, int days) {
		// Shifting b forward and comparing year and day-of-year handles month and year boundaries.
		// Time of day is ignored, so 23:59 and 00:01 the next day count as the next day.
		Calendar later = Calendar.getInstance();
		later.setTime(a);
		Calendar earlier = Calendar.getInstance();
		earlier.setTime(b);
		earlier.add(Calendar.DAY_OF_YEAR, days);
		return later.get(Calendar.YEAR) == earlier.get(Calendar.YEAR)
				&& later.get(Calendar.DAY_OF_YEAR) == earlier.get(Calendar.DAY_OF_YEAR);
	}

	// ---- app and server

	/** versionName of the installed app, or Consts.DEFAULT_APP_VERSION. */
	public static String getAppVersion(Context ctx) {
		String version = null;
		try {
			// versionName can be null when the manifest does not set it, so the result is checked
			// for null as well as the lookup failure being caught.
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			QLog.w("Package not found", e);
		}
		return version == null ? Consts.DEFAULT_APP_VERSION : version;
	}

	/**
	 * Platform and version parameters to append to a server URL: "?platform=android&version=v",
	 * or with '&' first when the URL already has a query (last = true). "" when switched off.
	 */
	public static String getSelraRaUrlQueryString(Context ctx, boolean last) {
		if (!Consts.APPEND_QUERY_STRING) {
			return "";
		}
		return (last ? Consts.QUERY_STRING_PARAMETERS_LAST : Consts.QUERY_STRING_PARAMETERS) + getAppVersion(ctx);
	}

	public static Uri setSelraRaUrlQueryString(Context ctx, Uri uri) {
		// The separator form depends on whether a query already exists: a URI with ?a=1 takes the
		// LAST form, and one without takes the other.
		return Uri.parse(uri.toString() + getSelraRaUrlQueryString(ctx, uri.getQuery() != null));
	}

	/** As setSelraRaUrlQueryString, asking the server for the concise feed. */
	public static Uri setSelraRaUrlQueryStringConcise(Context ctx, Uri uri) {
		// The concise parameter is added first, so the URI always has a query and the version
		// parameters use their LAST form.
		return setSelraRaUrlQueryString(ctx, uri.buildUpon().appendQueryParameter("concise", "true").build());
	}

	/** True while any of the app's screens is resumed. */
	public static boolean isAppForeground() {
		// Each screen class keeps its own static foreground flag, and the app counts as foreground
		// if any one is set.
		return FragmentBaseActivity.foreground || SearchSitesActivity.foreground || WeatherMapActivity.foreground
				|| PreferencesActivity.foreground || WeatherWarningActivity.foreground || FaqActivity.foreground
				|| InfoActivity.foreground || UserSitesActivity.foreground || WeatherSymbolsActivity.foreground;
	}

	/**
	 * Large notification icon for a warning alert text, e.g. "Amber warning of snow" gives
	 * ic_warn_snow_amber; the launcher icon when no weather type is named.
	 */
	public static int determineIcon(String alert) {
		// Lower-cased with Locale.US so matching does not depend on the device language.
		String text = alert == null ? "" : alert.toLowerCase(Locale.US);
		String type = null;
		String level = null;
		for (String t : WARNING_TYPES) {
			// Type words need a word boundary only before them, so words such as snowfall or winds
			// still match, while levels need one on both sides. (?s) lets the dot cross line
			// breaks in multi-line alerts.
			if (type == null && text.matches("(?s).*\\b" + t + ".*")) {
				type = t;
			}
		}
		for (String l : WARNING_LEVELS) {
			if (level == null && text.matches("(?s).*\\b" + l + "\\b.*")) {
				level = l;
			}
		}
		Context ctx = ApplicationSelraRa.get();
		Resources res = ctx.getResources();
		int id = 0;
		if (type != null) {
			// Without a level, the type's generic ic_warn_icon_ drawable is used. getIdentifier
			// returns 0 for a missing drawable, which falls back to the launcher icon.
			String name = level == null ? "ic_warn_icon_" + type : "ic_warn_" + type + "_" + level;
			id = res.getIdentifier(name, "drawable", ctx.getPackageName());
		}
		return id != 0 ? id : R.drawable.ic_launcher;
	}

	/** Shows a message in a dialog with an OK button. */
	public static void showDialogMsg(Activity activity, String msg) {
		if (activity != null && !activity.isFinishing()) {
			new AlertDialog.Builder(activity).setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
		}
	}

	// ---- nearest site

	public static Site findNearestSite(Context ctx, Location location) {
		return findNearestSite(ctx, location.getLatitude(), location.getLongitude());
	}

	public static Site findNearestSite(Context ctx, GeoPoint point) {
		return findNearestSite(ctx, point.getLatitudeE6() / 1e6, point.getLongitudeE6() / 1e6);
	}

	/** Nearest site in the sites table through SitesProvider's nearest-site URI; null if none. */
	private static Site findNearestSite(Context ctx, double latitude, double longitude) {
		// The coordinates go in as path segments after their key names, longitude first.
		// String.valueOf keeps the full double precision.
		Uri uri = SitesProvider.CONTENT_CLOSEST_SITE_URI.buildUpon().appendPath(SitesProvider.LONGITUDE)
				.appendPath(String.valueOf(longitude)).appendPath(SitesProvider.LATITUDE)
				.appendPath(String.valueOf(latitude)).build();
		Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
		// -1 marks not found, and any id below 0 gives null without the second lookup.
		long siteId = -1;
		if (cursor != null) {
			// Only the first row is read, so the provider's row order decides which site counts as
			// nearest.
			if (cursor.moveToFirst()) {
				siteId = cursor.getLong(cursor.getColumnIndex(SitesProvider._ID));
			}
			cursor.close();
		}
		return siteId < 0 ? null : SitesProviderHelper.getSite(ctx, siteId);
	}

	// ---- screenshots

	/** Draws the view (the whole window when null) into a PNG file and returns its path. */
	public static String captureAppScreen(Activity activity, View view) {
		View v = view != null ? view : activity.getWindow().getDecorView();
		// A view never laid out has zero size, which createBitmap rejects. So it is first measured
		// and laid out at the full screen size.
		if (v.getWidth() == 0 || v.getHeight() == 0) {
			// Not laid out yet: lay it out at the screen size.
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		// ARGB_8888 keeps transparency and uses 4 bytes per pixel. For example, 1080 by 1920 takes
		// about 8.3 MB.
		Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		// The file name is fixed, so each capture overwrites the previous one.
		return saveImage(activity, bitmap, "screenshot.png");
	}

	/**
	 * One image: the logo band on top with the title written on its right, the forecast image
	 * below. Returns the path of the PNG file.
	 */
	public static String combineImagesLayerText(Activity activity, Bitmap image, Bitmap logo, String title) {
		// The band height is the logo's height, and the output width is the image's, so a logo
		// wider than the image is cut off on the right.
		int band = logo.getHeight();
		Bitmap combined = Bitmap.createBitmap(image.getWidth(), band + image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		canvas.drawBitmap(logo, 0, 0, null);
		canvas.drawBitmap(image, 0, band, null);
		if (title != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			// The text is 40% of the band height and right-aligned 20% of the band in from the
			// edge. For example, a 100 px band gives 40 px text ending 20 px from the right.
			paint.setTextSize(band * 0.4f);
			paint.setTextAlign(Paint.Align.RIGHT);
			// ascent is negative, so (band - ascent - descent) / 2 places the baseline where the
			// glyphs' vertical centre meets the band's centre.
			float baseline = (band - paint.ascent() - paint.descent()) / 2;
			canvas.drawText(title, combined.getWidth() - band * 0.2f, baseline, paint);
		}
		return saveImage(activity, combined, "share.png");
	}

	/** Writes a PNG where other apps can read it (external cache, else the app cache). */
	private static String saveImage(Context ctx, Bitmap bitmap, String name) {
		// getExternalCacheDir is null when external storage is not mounted, and then the app's
		// internal cache is used.
		File dir = ctx.getExternalCacheDir();
		if (dir == null) {
			dir = ctx.getCacheDir();
		}
		File file = new File(dir, name);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			QLog.e("Failed to save image " + file, e);
			return null;
		} finally {
			if (out != null) {
				try {
					// Closed in finally so the stream is released even if compress throws. A
					// failure to close is only logged, and the path is still returned.
					out.close();
				} catch (IOException e) {
					QLog.w("Failed to close image " + file, e);
				}
			}
		}
	}
}
