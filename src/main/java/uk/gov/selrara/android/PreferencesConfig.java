/*
 * Reads and writes single settings in one private SharedPreferences file, with each method
 * resolving its key from a string resource. Some methods take a Context; others use the context
 * from ApplicationSelraRa.get(). Both kinds reach the same file by name. Writes go through
 * apply(), so later reads see the new value at once while the disk write runs in the background.
 * The widget methods multiply a stored interval step by a fixed period to give the alarm length.
 */
package uk.gov.selrara.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the settings in "selrara_prefs", the file PreferencesActivity edits and
 * ApplicationSelraRa.getSharedPrefs opens. Keys are the R.string.pref_* values, so they match the
 * preference screen.
 */
public final class PreferencesConfig {

	private static final String PREFS_NAME = "selrara_prefs";

	/** A widget update interval step: 1 means 6 hours, 4 means 24 hours. */
	private static final long WIDGET_INTERVAL_STEP_MILLIS = 6 * 60 * 60 * 1000L;

	/** Forecasts older than this are downloaded again when the dashboard starts. */
	private static final long DATA_UPDATE_INTERVAL_MILLIS = 60 * 60 * 1000L;

	private PreferencesConfig() {
	}

	/**
	 * Looked up by name on every call; within a process the framework returns the same
	 * SharedPreferences instance for the same name.
	 */
	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static Context app() {
		return ApplicationSelraRa.get();
	}

	// ---- units

	/** A value of R.array.tempListValues ("c" is Celsius); never null. */
	public static String getTemperatureUnit() {
		Context ctx = app();
		// The fallback is itself a string resource, so a missing setting reads as that resource's
		// value rather than null.
		return prefs(ctx).getString(ctx.getString(R.string.pref_temperature_key),
				ctx.getString(R.string.pref_temperature_key_default));
	}

	public static void setTemperatureUnit(Context ctx, String unit) {
		prefs(ctx).edit().putString(ctx.getString(R.string.pref_temperature_key), unit).apply();
	}

	/** A value of R.array.windListValues, shown as the unit label. */
	public static String getWindSpeedUnit() {
		Context ctx = app();
		return prefs(ctx).getString(ctx.getString(R.string.pref_wind_speed_key),
				ctx.getString(R.string.pref_wind_speed_key_default));
	}

	public static void setWindSpeedUnit(String unit) {
		Context ctx = app();
		prefs(ctx).edit().putString(ctx.getString(R.string.pref_wind_speed_key), unit).apply();
	}

	// ---- switches

	public static boolean isAnimationEnabled() {
		Context ctx = app();
		return prefs(ctx).getBoolean(ctx.getString(R.string.pref_animations_key), true);
	}

	public static void setAnimationEnabled(boolean enabled) {
		Context ctx = app();
		prefs(ctx).edit().putBoolean(ctx.getString(R.string.pref_animations_key), enabled).apply();
	}

	/** Whether the advert removal has been bought; false until a purchase is confirmed. */
	public static boolean hasPurchaedAdRemoval() {
		Context ctx = app();
		return prefs(ctx).getBoolean(ctx.getString(R.string.pref_ad_key), false);
	}

	public static void setPurchasedAdRemoval(boolean purchased) {
		Context ctx = app();
		prefs(ctx).edit().putBoolean(ctx.getString(R.string.pref_ad_key), purchased).apply();
	}

	/** True until the first-run prompt has been shown. */
	public static boolean getFirstTime(Context ctx) {
		return prefs(ctx).getBoolean(ctx.getString(R.string.pref_firstrun_key), true);
	}

	public static void setFirstTime(Context ctx, boolean firstTime) {
		prefs(ctx).edit().putBoolean(ctx.getString(R.string.pref_firstrun_key), firstTime).apply();
	}

	public static boolean isLocationCheckEnabled(Context ctx) {
		return prefs(ctx).getBoolean(ctx.getString(R.string.pref_location_check_key), true);
	}

	public static void setLocationCheckEnabled(Context ctx, boolean enabled) {
		prefs(ctx).edit().putBoolean(ctx.getString(R.string.pref_location_check_key), enabled).apply();
	}

	// ---- plain values

	public static int getInt(String key, int defValue) {
		return prefs(app()).getInt(key, defValue);
	}

	public static void putInt(String key, int value) {
		prefs(app()).edit().putInt(key, value).apply();
	}

	// ---- data updates

	/** True when no download time is stored or the last one is over an hour old. */
	public static boolean isDataUpdateRequired(Context ctx) {
		// A missing time reads as 0, which is always more than an hour ago, so the first start
		// downloads.
		long last = prefs(ctx).getLong(ctx.getString(R.string.pref_last_update_key), 0);
		long now = System.currentTimeMillis();
		// now < last also treats a clock set back before the stored time as due, instead of
		// waiting until the clock catches up.
		return now - last >= DATA_UPDATE_INTERVAL_MILLIS || now < last;
	}

	public static void setTimeOfLastUpdate(Context ctx) {
		prefs(ctx).edit().putLong(ctx.getString(R.string.pref_last_update_key), System.currentTimeMillis()).apply();
	}

	// ---- widgets

	/** The key of one widget's setting: the setting's key, "_", the widget id. */
	public static String getWidgetKey(Context ctx, int resId, int appWidgetId) {
		// Setting key k and widget 42 give k_42, so each widget stores its own copy of the same
		// setting.
		return ctx.getString(resId) + "_" + appWidgetId;
	}

	/** Shortest update interval (1 to 4) of all widgets; R.string.pref_lowest_widget_update_interval_default before any. */
	public static int getLowestWidgetUpdateInterval(Context ctx) {
		// The default is parsed from a string resource; a non-numeric value there throws
		// NumberFormatException.
		return prefs(ctx).getInt(ctx.getString(R.string.pref_lowest_widget_update_interval_key),
				Integer.parseInt(ctx.getString(R.string.pref_lowest_widget_update_interval_default)));
	}

	public static void setLowestWidgetUpdateInterval(Context ctx, int interval) {
		prefs(ctx).edit().putInt(ctx.getString(R.string.pref_lowest_widget_update_interval_key), interval).apply();
	}

	/** The widget alarm period in ms: the lowest interval in 6-hour steps. */
	public static long getLowestWidgetUpdateIntervalTime(Context ctx) {
		// The long constant widens the int step to long: step 3 gives 3 × 21,600,000 = 64,800,000
		// ms, which is 18 hours.
		return getLowestWidgetUpdateInterval(ctx) * WIDGET_INTERVAL_STEP_MILLIS;
	}
}
