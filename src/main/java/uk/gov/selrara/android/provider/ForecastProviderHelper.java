/*
 * Stores a downloaded site forecast through three content providers and reads or deletes it,
 * always keyed by site id. updateNewSiteForecast deletes the site's old rows, inserts one
 * site_forecast row, then one day_forecast row per day, and links each day's forecasts rows to
 * both rows through ids parsed from the URIs that insert returns. Sunrise and sunset come from
 * getSunriseSunset, fed the site's stored position read through SitesProviderHelper. Dates are
 * written through the shared DateSupport formats, with each format's lock held during use.
 */
package uk.gov.selrara.android.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.model.DayForecast;
import uk.gov.selrara.android.model.Forecast;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.model.SiteForecast;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;

/**
 * Static helpers that store a site's forecast through SiteForecastProvider, DayForecastProvider
 * and ForecastsProvider, and read or delete it again. All calls block the calling thread.
 */
public class ForecastProviderHelper {

	/**
	 * Degrees-to-radians factor: 180 times RAD is π.
	 */
	private static final double RAD = Math.PI / 180;
	/**
	 * Milliseconds in one day; converts epoch time to a day count and fractions of a Julian day
	 * back to epoch milliseconds.
	 */
	private static final long DAY_MILLIS = 86400000L;

	/**
	 * A forecast for the blank site with no days, so the dashboard shows its welcome page.
	 */
	public static SiteForecast getBlankSiteForecast() {
		SiteForecast siteForecast = new SiteForecast();
		siteForecast.setmSiteId(String.valueOf(Consts.BLANK_SITE_ID));
		// The data date is the moment of this call, so the blank forecast always looks current.
		siteForecast.setmDataDate(format(DateSupport.ISO8601_FULL_DATE_FORMAT, new Date()));
		siteForecast.setmDayForecasts(new ArrayList<DayForecast>());
		return siteForecast;
	}

	/**
	 * Deletes the forecast rows of a site from all three tables.
	 *
	 * @return true if any row was deleted
	 */
	public static boolean deleteSiteForecast(Context ctx, long siteId) {
		ContentResolver cr = ctx.getContentResolver();
		// The three counts are summed, so the result is true when any one table held rows for the
		// site.
		int count = cr.delete(ContentUris.withAppendedId(ForecastsProvider.SITE_ID_FIELD_CONTENT_URI, siteId), null, null);
		count += cr.delete(ContentUris.withAppendedId(DayForecastProvider.SITE_ID_FIELD_CONTENT_URI, siteId), null, null);
		count += cr.delete(ContentUris.withAppendedId(SiteForecastProvider.SITE_ID_FIELD_CONTENT_URI, siteId), null, null);
		return count > 0;
	}

	/**
	 * @return the data date (ISO8601_FULL_DATE_FORMAT) of the site's newest stored forecast, or
	 *         null if none is stored
	 */
	public static String getLatestDataDateForSite(Context ctx, long siteId) {
		String dataDate = null;
		// Sorted by _id descending; AUTOINCREMENT ids only grow, so the first row is the most
		// recently inserted site_forecast row.
		Cursor cursor = ctx.getContentResolver().query(
				ContentUris.withAppendedId(SiteForecastProvider.SITE_ID_FIELD_CONTENT_URI, siteId),
				new String[] { SiteForecastProvider.DATA_DATE }, null, null, SiteForecastProvider._ID + " DESC");
		if (cursor != null) {
			// An empty cursor leaves dataDate null, the "nothing stored" answer.
			if (cursor.moveToFirst()) {
				dataDate = cursor.getString(0);
			}
			cursor.close();
		}
		return dataDate;
	}

	/**
	 * Replaces the stored forecast of the site with this one: a site_forecast row, a day_forecast
	 * row per day (sunrise and sunset worked out from the site's position) and its day, night and
	 * time step rows in forecasts. Then the URIs the dashboard and its loaders watch are notified.
	 *
	 * @return false if a row could not be inserted
	 */
	public static boolean updateNewSiteForecast(Context ctx, SiteForecast siteForecast) {
		ContentResolver cr = ctx.getContentResolver();
		long siteId = siteForecast.getmSiteId();
		// The result is ignored: a site with no stored forecast is a normal case here.
		deleteSiteForecast(ctx, siteId);

		ContentValues cv = new ContentValues();
		cv.put(SiteForecastProvider.SITE_ID, siteId);
		cv.put(SiteForecastProvider.FEELS_LIKE_TEMPERATURE_UNIT, siteForecast.getmFeelsLikeTempUnit());
		cv.put(SiteForecastProvider.WIND_GUST_UNIT, siteForecast.getmWindGustUnit());
		cv.put(SiteForecastProvider.PRESSURE_UNIT, siteForecast.getmPressureUnit());
		cv.put(SiteForecastProvider.SCREEN_RELATIVE_HUMIDITY_UNIT, siteForecast.getmSrcRelHumidityUnit());
		cv.put(SiteForecastProvider.TEMPERATURE_UNIT, siteForecast.getmTempUnit());
		cv.put(SiteForecastProvider.VISIBILITY_UNIT, siteForecast.getmVisUnit());
		cv.put(SiteForecastProvider.WIND_SPEED_UNIT, siteForecast.getmWindSpeedUnit());
		cv.put(SiteForecastProvider.DATA_DATE, format(DateSupport.ISO8601_FULL_DATE_FORMAT, siteForecast.getmDataDate()));

		// Stays true unless an insert throws SQLException; no transaction wraps these inserts, so
		// rows written before a failure remain.
		boolean stored = true;
		try {
			Uri url = cr.insert(SiteForecastProvider.CONTENT_URI, cv);
			long siteForecastId = Long.parseLong(url.getPathSegments().get(1));
			// a site that is not stored is taken at 0,0
			Site site = SitesProviderHelper.getSite(ctx, siteId);
			double latitude = site == null ? 0 : site.getmLatitude().doubleValue();
			double longitude = site == null ? 0 : site.getmLongitude().doubleValue();
			List<DayForecast> days = siteForecast.getmDayForecasts();
			if (days != null) {
				for (DayForecast day : days) {
					// Date only; the same string becomes the prefix of every forecast_time for
					// this day.
					String dayDate = format(DateSupport.ISO8601_DATE_FORMAT, day.getmDayDate());
					// The day's date is rounded to its nearest UTC midnight before the sun times
					// are worked out.
					long[] sun = getSunriseSunset(day.getmDayDate(), latitude, longitude);
					cv = new ContentValues();
					cv.put(DayForecastProvider.SITE_ID, siteId);
					cv.put(DayForecastProvider.SITE_FORECAST_ID, siteForecastId);
					cv.put(DayForecastProvider.DAY_DATE, dayDate);
					cv.put(DayForecastProvider.SUNRISE_TIME, format(DateSupport.ISO8601_FULL_DATE_FORMAT, new Date(sun[0])));
					cv.put(DayForecastProvider.SUNSET_TIME, format(DateSupport.ISO8601_FULL_DATE_FORMAT, new Date(sun[1])));
					url = cr.insert(DayForecastProvider.CONTENT_URI, cv);
					long dayId = Long.parseLong(url.getPathSegments().get(1));

					// Day and night values are for the whole day; only time steps have a time.
					insertForecast(cr, day.getmDayValues(), ForecastsProvider.FORECAST_TYPE_DAY, siteId, siteForecastId, dayId, dayDate + "T00:00:00");
					insertForecast(cr, day.getmNightValues(), ForecastsProvider.FORECAST_TYPE_NIGHT, siteId, siteForecastId, dayId, dayDate + "T00:00:00");
					if (day.getmTimeSteps() != null) {
						for (Forecast timeStep : day.getmTimeSteps()) {
							// A time step's forecast_time joins the day's date and the step's time
							// with "T", as in a full ISO 8601 timestamp.
							insertForecast(cr, timeStep, ForecastsProvider.FORECAST_TYPE_TIMESTEP, siteId, siteForecastId, dayId,
									dayDate + "T" + format(DateSupport.ISO8601_TIME_FORMAT, timeStep.getmTimeStep()));
						}
					}
				}
			}
		} catch (SQLException e) {
			QLog.e("Failed to insert site forecast", e);
			stored = false;
		}

		// Observers of a parent URI are not told about changes to its children everywhere, so the
		// exact URIs the readers watch are notified.
		cr.notifyChange(ContentUris.withAppendedId(DayForecastProvider.SITE_ID_FIELD_CONTENT_URI, siteId), null);
		cr.notifyChange(ContentUris.withAppendedId(DayForecastSummaryProvider.SITE_ID_FIELD_CONTENT_URI, siteId), null);
		cr.notifyChange(ContentUris.withAppendedId(ForecastsProvider.FORECAST_FOR_DAY_CONTENT_URI, siteId), null);
		// The notifications above are sent even after a failure, so watchers reload whatever rows
		// were stored.
		return stored;
	}

	/**
	 * Writes one forecasts row of the given type, linked to its site, site forecast and day rows.
	 */
	private static void insertForecast(ContentResolver cr, Forecast forecast, int type, long siteId,
			long siteForecastId, long dayId, String time) {
		// A missing day or night value simply writes no row, so a day may have day values without
		// night values.
		if (forecast == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(ForecastsProvider.SITE_ID, siteId);
		cv.put(ForecastsProvider.SITE_FORECAST_ID, siteForecastId);
		cv.put(ForecastsProvider.DAY_FORCAST_ID, dayId);
		cv.put(ForecastsProvider.FORECAST_TYPE, type);
		cv.put(ForecastsProvider.FORECAST_TIME, time);
		cv.put(ForecastsProvider.FEELS_LIKE_TEMPERATURE, forecast.getmFeelLikeTemp());
		cv.put(ForecastsProvider.WIND_GUST, forecast.getmWindGust());
		cv.put(ForecastsProvider.MAX_UV_INDEX, forecast.getmMaxUvIndex());
		cv.put(ForecastsProvider.PRESSURE, forecast.getmPressure());
		cv.put(ForecastsProvider.SCREEN_RELATIVE_HUMIDITY, forecast.getmRelHumidity());
		cv.put(ForecastsProvider.WEATHER_TYPE, forecast.getmWeatherType());
		cv.put(ForecastsProvider.TEMPERATURE, forecast.getmTemperature());
		cv.put(ForecastsProvider.VISIBILITY, forecast.getmVisibility());
		cv.put(ForecastsProvider.WIND_DIRECTION, forecast.getmWindDirection());
		cv.put(ForecastsProvider.WIND_SPEED, forecast.getmWindSpeed());
		cv.put(ForecastsProvider.RAIN_PROBABILITY, forecast.getmRainProb());
		// The insert result is not checked; an SQLException thrown by the provider reaches the
		// catch in updateNewSiteForecast.
		cr.insert(ForecastsProvider.CONTENT_URI, cv);
	}

	/**
	 * Sunrise and sunset of the day for a position (degrees north and east), by the sunrise
	 * equation: mean solar noon, solar mean anomaly, equation of the centre, ecliptic longitude,
	 * solar transit, declination and hour angle (sun's upper limb, with refraction, at -0.833
	 * degrees). When the sun stays up or down all day both times are the solar transit, which the
	 * screens show as "N/A".
	 *
	 * @param day a date whose nearest midnight (UTC) starts the day
	 * @return sunrise and sunset in milliseconds since the epoch
	 */
	static long[] getSunriseSunset(Date day, double latitude, double longitude) {
		// days since 2000-01-01, the epoch of the equation (J2000 = Julian day 2451545.0)
		long n = Math.round((double) day.getTime() / DAY_MILLIS) - 10957;
		// Example: getTime 946684800000 ms is 10957 days, so n is 0; at longitude 0 noon is 0, and
		// at longitude 90 it is -0.25 day.
		double noon = n - longitude / 360;
		// Java's % keeps the sign, so a negative noon gives a negative anomaly; the sines below
		// give the same values for it.
		double anomaly = (357.5291 + 0.98560028 * noon) % 360;
		double centre = 1.9148 * Math.sin(anomaly * RAD) + 0.02 * Math.sin(2 * anomaly * RAD)
				+ 0.0003 * Math.sin(3 * anomaly * RAD);
		double eclipticLongitude = (anomaly + centre + 180 + 102.9372) % 360;
		// 2451545.0 plus noon is the Julian day of solar noon on day n at this longitude, before
		// the two small corrections.
		double transit = 2451545.0 + noon + 0.0053 * Math.sin(anomaly * RAD)
				- 0.0069 * Math.sin(2 * eclipticLongitude * RAD);
		// 23.4397 is the tilt of the Earth's axis in degrees.
		double sinDeclination = Math.sin(eclipticLongitude * RAD) * Math.sin(23.4397 * RAD);
		double cosDeclination = Math.cos(Math.asin(sinDeclination));
		// A value outside -1 to 1 means the sun never crosses the -0.833 degree altitude that day.
		double cosHourAngle = (Math.sin(-0.833 * RAD) - Math.sin(latitude * RAD) * sinDeclination)
				/ (Math.cos(latitude * RAD) * cosDeclination);
		// acos gives radians, dividing by RAD gives degrees and dividing by 360 gives days:
		// cosHourAngle 0 gives 90 degrees, a quarter day, so sunrise is 6 hours before transit and
		// sunset 6 hours after.
		double halfDay = Math.abs(cosHourAngle) > 1 ? 0 : Math.acos(cosHourAngle) / RAD / 360;
		// Julian day 2440587.5 is 1970-01-01T00:00Z
		return new long[] { Math.round((transit - halfDay - 2440587.5) * DAY_MILLIS),
				Math.round((transit + halfDay - 2440587.5) * DAY_MILLIS) };
	}

	/**
	 * The DateSupport formats are shared between threads, so each use holds the format's lock.
	 */
	private static String format(DateFormat format, Date date) {
		// SimpleDateFormat-style formats keep mutable state, so concurrent format calls without
		// the lock could produce garbled strings.
		synchronized (format) {
			return format.format(date);
		}
	}
}
