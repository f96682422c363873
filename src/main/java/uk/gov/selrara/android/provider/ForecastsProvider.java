/*
 * Serves the forecasts table of the app's SQLite database as a content provider addressed by URIs
 * under one authority. A static UriMatcher turns each incoming URI into an integer code. query,
 * getType, delete and update switch on that code to pick a WHERE fragment, usually one column
 * compared with the last path segment, while insert accepts only the bare table URI. Database
 * access goes through the DatabaseHelper obtained in onCreate, which the platform calls before any
 * request, so the data methods depend on it. Inserts, deletes and updates notify the content
 * resolver, and returned cursors register for notifications so observers can re-query.
 */
package uk.gov.selrara.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import uk.gov.selrara.android.database.DatabaseHelper;

public class ForecastsProvider extends ContentProvider {
	public static final String AUTHORITY = "uk.gov.selrara.android.provider.forecastsprovider";

	/**
	 * Serves both as the SQL table name and, lower-cased, as the first path segment; it is already
	 * lower case, so both forms are the same string.
	 */
	private static final String TABLE_NAME = "forecasts";	
		
	/**
	 * Base URI for the whole table; it matches code FORECAST, and insert builds per-row URIs by
	 * appending the new row id to it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	/**
	 * Equal to CONTENT_URI because the table name is already lower case; appending a numeric id
	 * gives the FORECAST__ID form, e.g. forecasts/42.
	 */
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	/**
	 * Each of these field URIs is a prefix only: the matcher needs one more segment holding the
	 * value to compare, e.g. appending 3 here gives forecasts/site_id/3, which selects rows whose
	 * site_id equals '3'.
	 */
	public static final Uri SITE_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/site_id");
	public static final Uri SITE_FORECAST_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ TABLE_NAME.toLowerCase() + "/site_forecast_id");	
	public static final Uri DAY_FORCAST_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ TABLE_NAME.toLowerCase() + "/day_forecast_id");
	public static final Uri FORECAST_TYPE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/forecast_type");
	public static final Uri FORECAST_TIME_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/forecast_time");
	public static final Uri FEELS_LIKE_TEMPERATURE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/feels_like_temperature");
	public static final Uri WIND_GUST_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/wind_gust");
	public static final Uri MAX_UV_INDEX_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/max_uv_index");
	public static final Uri PRESSURE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/pressure");
	public static final Uri SCREEN_RELATIVE_HUMIDITY_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/screen_relative_humidity");
	public static final Uri WEATHER_TYPE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/weather_type");
	public static final Uri TEMPERATURE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/temperature");
	public static final Uri VISIBILITY_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/visibility");
	public static final Uri WIND_DIRECTION_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/wind_direction");
	public static final Uri WIND_SPEED_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/wind_speed");
	
	/**
	 * Callers append a numeric site id, e.g. forecasts/current/7; the matcher's # accepts digits
	 * only, so forecasts/current/abc is rejected as an unknown URL.
	 */
	public static final Uri FORECAST_CURRENT_CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/"+TABLE_NAME.toLowerCase() + "/current");
	/**
	 * Also takes a numeric site id as its last segment; query then returns every timestep row for
	 * that site.
	 */
	public static final Uri FORECAST_FOR_DAY_CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/"+TABLE_NAME.toLowerCase() + "/for_day");
	
	
	/**
	 * Column names of the forecasts table; the projection map, the WHERE fragments and the matcher
	 * paths all spell the same names.
	 */
	public static final String _ID = "_id";	
	public static final String SITE_ID = "site_id";		
	public static final String SITE_FORECAST_ID = "site_forecast_id";
	public static final String DAY_FORCAST_ID = "day_forecast_id";	
	public static final String FORECAST_TYPE = "forecast_type";
	public static final String FORECAST_TIME = "forecast_time";	
	public static final String FEELS_LIKE_TEMPERATURE = "feels_like_temperature";
	public static final String WIND_GUST = "wind_gust";
	public static final String MAX_UV_INDEX = "max_uv_index";
	public static final String PRESSURE = "pressure";
	public static final String SCREEN_RELATIVE_HUMIDITY = "screen_relative_humidity";
	public static final String WEATHER_TYPE = "weather_type";
	public static final String TEMPERATURE = "temperature";
	public static final String VISIBILITY = "visibility";
	public static final String WIND_DIRECTION = "wind_direction";
	public static final String WIND_SPEED = "wind_speed";
	public static final String RAIN_PROBABILITY = "rain_probability";
	
	/**
	 * Values stored in forecast_type; only FORECAST_TYPE_TIMESTEP is used in this class, inside
	 * the current and for_day filters.
	 */
	public static final int FORECAST_TYPE_DAY = 0;
	public static final int FORECAST_TYPE_NIGHT = 1;
	public static final int FORECAST_TYPE_TIMESTEP = 2;
	
	/**
	 * Codes returned by URL_MATCHER and switched on in every method; they must stay distinct, and
	 * each method throws IllegalArgumentException for a code it has no case for.
	 */
	private static final int FORECAST = 1;
	private static final int FORECAST__ID = 2;
	private static final int FORECAST_SITE_ID = 3;
	private static final int FORECAST_SITE_FORECAST_ID = 4;
	private static final int FORECAST_DAY_FORCAST_ID = 5;
	private static final int FORECAST_FORECAST_TYPE = 6;
	private static final int FORECAST_FORECAST_TIME = 7;
	private static final int FORECAST_FEELS_LIKE_TEMPERATURE = 8;
	private static final int FORECAST_WIND_GUST = 9;
	private static final int FORECAST_MAX_UV_INDEX = 10;
	private static final int FORECAST_PRESSURE = 11;
	private static final int FORECAST_SCREEN_RELATIVE_HUMIDITY = 12;
	private static final int FORECAST_WEATHER_TYPE = 13;
	private static final int FORECAST_TEMPERATURE = 14;
	private static final int FORECAST_VISIBILITY = 15;
	private static final int FORECAST_WIND_DIRECTION = 16;
	private static final int FORECAST_WIND_SPEED = 17;
	private static final int FORECAST_RAIN_PROBABILITY = 18;
			
	private static final int FORECAST_CURRENT_ID = 19;
	private static final int FORECAST_FOR_DAY = 20;
	
	/**
	 * Identity map from each allowed column name to itself; assigned once in the static block and
	 * applied only to the plain table URI in query.
	 */
	private static HashMap<String, String> FORECAST_PROJECTION_MAP;

	
	/**
	 * Used by query when the caller passes no sort order; the current lookup ignores both this and
	 * the caller's order and sorts by forecast_time.
	 */
	public static final String DEFAULT_SORT_ORDER = "_id ASC";
	
	/**
	 * Built once in the static block and shared by every provider instance; any URI no pattern
	 * covers yields NO_MATCH and lands in the default branches.
	 */
	private static final UriMatcher URL_MATCHER;

	static {
		// NO_MATCH is -1, the code for the root node, so an unmatched URI can never collide with
		// the codes 1 to 20.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(), FORECAST);
		// # matches a run of digits only, which is why query, delete and update splice this
		// segment into SQL without quoting; forecasts/site_id/3 cannot fall into this pattern.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/#", FORECAST__ID);
		// * matches any single segment, so these values may be text; query, delete and update
		// therefore pass them through DatabaseUtils.sqlEscapeString, which single-quotes them and
		// doubles embedded quotes, e.g. it's becomes 'it''s'.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/site_id" + "/*", FORECAST_SITE_ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/site_forecast_id" + "/*", FORECAST_SITE_FORECAST_ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/day_forecast_id" + "/*", FORECAST_DAY_FORCAST_ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_type" + "/*", FORECAST_FORECAST_TYPE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_time" + "/*", FORECAST_FORECAST_TIME);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/feels_like_temperature" + "/*", FORECAST_FEELS_LIKE_TEMPERATURE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/wind_gust" + "/*", FORECAST_WIND_GUST);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/max_uv_index" + "/*", FORECAST_MAX_UV_INDEX);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/pressure" + "/*", FORECAST_PRESSURE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/screen_relative_humidity" + "/*", FORECAST_SCREEN_RELATIVE_HUMIDITY);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/weather_type" + "/*", FORECAST_WEATHER_TYPE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/temperature" + "/*", FORECAST_TEMPERATURE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/visibility" + "/*", FORECAST_VISIBILITY);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/wind_direction" + "/*", FORECAST_WIND_DIRECTION);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/wind_speed" + "/*", FORECAST_WIND_SPEED);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/rain_probability" + "/*", FORECAST_RAIN_PROBABILITY);
		// Unlike the field patterns these two use #, so the site id must be numeric, and query
		// appends it unquoted.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/current" + "/#", FORECAST_CURRENT_ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/for_day" + "/#", FORECAST_FOR_DAY);
		
		// Keys are the column names a caller may request for the plain table URI;
		// SQLiteQueryBuilder rejects a plain column name missing from the keys with
		// IllegalArgumentException, and a null projection selects all the values.
		FORECAST_PROJECTION_MAP = new HashMap<String, String>();
		FORECAST_PROJECTION_MAP.put(_ID, _ID);
		FORECAST_PROJECTION_MAP.put(SITE_ID, SITE_ID);
		FORECAST_PROJECTION_MAP.put(SITE_FORECAST_ID, SITE_FORECAST_ID);
		FORECAST_PROJECTION_MAP.put(DAY_FORCAST_ID, DAY_FORCAST_ID);
		FORECAST_PROJECTION_MAP.put(FORECAST_TYPE, FORECAST_TYPE);
		FORECAST_PROJECTION_MAP.put(FORECAST_TIME, FORECAST_TIME);
		FORECAST_PROJECTION_MAP.put(FEELS_LIKE_TEMPERATURE, FEELS_LIKE_TEMPERATURE);
		FORECAST_PROJECTION_MAP.put(WIND_GUST, WIND_GUST);
		FORECAST_PROJECTION_MAP.put(MAX_UV_INDEX, MAX_UV_INDEX);
		FORECAST_PROJECTION_MAP.put(PRESSURE, PRESSURE);
		FORECAST_PROJECTION_MAP.put(SCREEN_RELATIVE_HUMIDITY, SCREEN_RELATIVE_HUMIDITY);
		FORECAST_PROJECTION_MAP.put(WEATHER_TYPE, WEATHER_TYPE);
		FORECAST_PROJECTION_MAP.put(TEMPERATURE, TEMPERATURE);
		FORECAST_PROJECTION_MAP.put(VISIBILITY, VISIBILITY);
		FORECAST_PROJECTION_MAP.put(WIND_DIRECTION, WIND_DIRECTION);
		FORECAST_PROJECTION_MAP.put(WIND_SPEED, WIND_SPEED);
		FORECAST_PROJECTION_MAP.put(RAIN_PROBABILITY, RAIN_PROBABILITY);
	}
	
	/**
	 * The full date and time are compared, and 'now' is in UTC. At 14:30 UTC the bound is
	 * 11:30:00 of the same day, so any timestep row from then on passes. At 01:00 UTC the bound
	 * is 22:00:00 of the previous day.
	 */
	private static final String WHERE_NOW_AND_TYPE_IS_TIMESTEP = "datetime(forecast_time)>=datetime('now','-3 hour') AND forecast_type="+ FORECAST_TYPE_TIMESTEP;
	/**
	 * The timestep test without any time bound, ANDed after a site_id test for the for_day URI.
	 */
	private static final String WHERE_TYPE_IS_TIMESTEP = "forecast_type="+ FORECAST_TYPE_TIMESTEP;
	
	/**
	 * Ascending time together with LIMIT_1 makes the current lookup return the earliest row that
	 * passes its filter.
	 */
	private static final String SORT_BY_TIMESTEP = "forecast_time ASC";
	/**
	 * Passed as the limit argument of SQLiteQueryBuilder.query, so the current lookup yields at
	 * most one row.
	 */
	private static final String LIMIT_1 = "1 ";
	
	/**
	 * Set in onCreate and used for every database access; query opens a readable database, and
	 * insert, delete and update open a writable one.
	 */
	private DatabaseHelper dbHelper;
	
	/**
	 * Called on the main thread before any request reaches the provider; returning false when no
	 * helper is obtained reports that the provider failed to start.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
		return dbHelper != null;
	}

	/**
	 * Builds the table and a fixed WHERE fragment from the matched URI, then runs it with the
	 * caller's projection, selection and arguments; the current case runs its own query and
	 * returns early, every other case falls through to the shared query at the end.
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A fresh builder on each call, so a WHERE fragment appended for one request never carries
		// into another.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		Cursor c = null;
		// match returns one of the codes above or NO_MATCH; each case sets the table and appends
		// at most one WHERE fragment.
		switch (URL_MATCHER.match(url)) {
			case FORECAST:
				qb.setTables(TABLE_NAME);
				// Only this case installs the projection map, so only here are requested columns
				// checked against it; the filtered cases pass the caller's projection through
				// unchecked, and a null projection there selects every column.
				qb.setProjectionMap(FORECAST_PROJECTION_MAP);
				break;
	
			case FORECAST__ID:
				qb.setTables(TABLE_NAME);
				// Segment 0 is forecasts and segment 1 the digits matched by #, so forecasts/42
				// appends _id=42.
				qb.appendWhere(_ID + "=" + url.getPathSegments().get(1));
				break;
				
			case FORECAST_SITE_ID:
				qb.setTables(TABLE_NAME);
				// Segment 2 is the value after forecasts/site_id; appendWhere parenthesises the
				// fragment and ANDs the caller's selection after it, e.g. site_id='3' with
				// selection forecast_type=? gives (site_id='3') AND (forecast_type=?).
				qb.appendWhere(SITE_ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
					
			case FORECAST_SITE_FORECAST_ID:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(SITE_FORECAST_ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_DAY_FORCAST_ID:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(DAY_FORCAST_ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_FORECAST_TYPE:
				qb.setTables(TABLE_NAME);
				// The value is compared as a quoted literal, so forecasts/forecast_type/2 yields
				// forecast_type='2'.
				qb.appendWhere(FORECAST_TYPE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_FEELS_LIKE_TEMPERATURE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(FEELS_LIKE_TEMPERATURE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_WIND_GUST:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WIND_GUST + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_MAX_UV_INDEX:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(MAX_UV_INDEX + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_PRESSURE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(PRESSURE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_SCREEN_RELATIVE_HUMIDITY:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(SCREEN_RELATIVE_HUMIDITY + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_WEATHER_TYPE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WEATHER_TYPE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_TEMPERATURE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(TEMPERATURE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_VISIBILITY:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(VISIBILITY + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_WIND_DIRECTION:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WIND_DIRECTION + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_WIND_SPEED:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WIND_SPEED + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_FORECAST_TIME:
				qb.setTables(TABLE_NAME);
				// A plain equality on the stored value with no datetime() normalisation as in the
				// current filter, so the segment matches only when written exactly like the stored
				// time.
				qb.appendWhere(FORECAST_TIME + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			case FORECAST_RAIN_PROBABILITY:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(RAIN_PROBABILITY + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
				
			// Returns the earliest timestep row for the site at or after three hours before now.
			// Example: rows at 12:00, 15:00 and 18:00 UTC with the clock at 14:30 UTC all pass the
			// 11:30 bound, and ascending order with limit 1 returns the 12:00 row. A forecast_time
			// that datetime() cannot parse gives NULL, fails the comparison and is never returned.
			case FORECAST_CURRENT_ID:
				qb.setTables(TABLE_NAME);
				
				StringBuilder whereClause = new StringBuilder();
				whereClause.append(SITE_ID);
				whereClause.append("=");
				// getLastPathSegment is the numeric id matched by #, appended unquoted, so
				// forecasts/current/7 gives site_id=7 AND the time and type tests.
				whereClause.append(url.getLastPathSegment());
				whereClause.append(" AND ");
				whereClause.append(WHERE_NOW_AND_TYPE_IS_TIMESTEP);
				
				qb.appendWhere(whereClause);
				
				// Queried here rather than at the shared call below, so the caller's sortOrder is
				// ignored and limit 1 applies; the caller's selection and arguments are still
				// ANDed in.
				c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, SORT_BY_TIMESTEP, LIMIT_1);
				// Registers on CONTENT_URI instead of the request URI; cursor registrations
				// include descendants, so a change notified for any URI under forecasts, such as
				// the per-row URI insert reports, reaches this cursor.
				c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
				return c;
				
			// Same site test as the current case but no time bound and no limit, so every timestep
			// row of the site comes back, in the caller's order or by ascending _id.
			case FORECAST_FOR_DAY:
				qb.setTables(TABLE_NAME);
				
				StringBuilder whereClause3 = new StringBuilder();
				whereClause3.append(SITE_ID);
				whereClause3.append("=");
				whereClause3.append(url.getLastPathSegment());
				whereClause3.append(" AND ");
				whereClause3.append(WHERE_TYPE_IS_TIMESTEP);
				
				qb.appendWhere(whereClause3);
				break;
			
			default:
				// Reached for NO_MATCH and for any matched code without a case in this switch.
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		
		String orderBy;
		// TextUtils.isEmpty is true for both null and the empty string, so either falls back to
		// ascending _id.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}
	
		// Every case that breaks out of the switch ends here, with no grouping and no limit, so
		// all matching rows come back.
		c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
		// Registers on the request URI including descendants, so delete or update notifying that
		// same URI, or a URI beneath it, marks this cursor's data as changed.
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	/**
	 * Returns a MIME type for a URI: the directory type for the whole table and the single-item
	 * type for every other code that has a case here; any other code throws.
	 */
	@Override
	public String getType(Uri url) {
		String returnValue;
		
		switch (URL_MATCHER.match(url)) {	
			case FORECAST:
				// vnd.android.cursor.dir marks a result of possibly many rows and
				// vnd.android.cursor.item a single row; both share the same subtype after the
				// slash.
				returnValue = "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider.forecast";
				break;
	
			case FORECAST__ID:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_SITE_ID:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
								
			case FORECAST_SITE_FORECAST_ID:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_DAY_FORCAST_ID:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_FORECAST_TYPE:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_FORECAST_TIME:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_FEELS_LIKE_TEMPERATURE:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_WIND_GUST:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_MAX_UV_INDEX:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_PRESSURE:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_SCREEN_RELATIVE_HUMIDITY:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_WEATHER_TYPE:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_TEMPERATURE:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_VISIBILITY:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_WIND_DIRECTION:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_WIND_SPEED:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_RAIN_PROBABILITY:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			case FORECAST_CURRENT_ID:
				returnValue = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.forecast";
				break;
				
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		
		return returnValue;
	}

	/**
	 * Accepts only the plain table URI, inserts the values as one row and returns CONTENT_URI with
	 * the new row id appended.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		ContentValues values;
		if (initialValues != null) {
			// A null argument becomes an empty set rather than failing, and SQLiteDatabase.insert
			// then relies on its second argument, which names a column to receive an explicit NULL
			// because SQL cannot insert a row with no columns.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// Checked before touching the database, so any other URI, including a per-row one such as
		// forecasts/42, throws without a write.
		if (URL_MATCHER.match(url) != FORECAST) {
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		// SQLiteDatabase.insert reports failure by returning -1 instead of throwing, which is why
		// the id is tested below.
		long rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME, TABLE_NAME, values);
		// Only a positive row id yields a URI; otherwise the failure is raised to the caller as an
		// SQLException.
		if (rowID > 0) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			// Notifies the per-row URI; observers of CONTENT_URI that include descendants, such as
			// the current cursor, see it.
			getContext().getContentResolver().notifyChange(uri, null);
			return uri;
		}

		throw new SQLException("Failed to insert row into " + url);
	}

	/**
	 * Deletes the rows chosen by the matched URI's column test, ANDed with the caller's where
	 * clause in parentheses, and returns the number of rows removed.
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count = 0;
		String segment;
		
		switch (URL_MATCHER.match(url)) {
			case FORECAST:
				// where and whereArgs pass straight through, so a null where removes every row of
				// the table.
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
				break;
	
			case FORECAST__ID:
				segment = url.getPathSegments().get(1);
				// The parentheses keep an OR in the caller's clause from escaping the id test:
				// _id=5 with where a=1 OR b=2 becomes _id=5 AND (a=1 OR b=2), and any ?
				// placeholders bind to whereArgs in order.
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, _ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_SITE_ID:
				// Escaped because * accepts any text; the quoted value is then joined with the
				// caller's clause exactly as in the id case.
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, SITE_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_SITE_FORECAST_ID:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, SITE_FORECAST_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_DAY_FORCAST_ID:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, DAY_FORCAST_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_FORECAST_TYPE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, FORECAST_TYPE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_FORECAST_TIME:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, FORECAST_TIME + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_FEELS_LIKE_TEMPERATURE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, FEELS_LIKE_TEMPERATURE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WIND_GUST:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WIND_GUST + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_MAX_UV_INDEX:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, MAX_UV_INDEX + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_PRESSURE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, PRESSURE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_SCREEN_RELATIVE_HUMIDITY:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, SCREEN_RELATIVE_HUMIDITY + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WEATHER_TYPE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WEATHER_TYPE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_TEMPERATURE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, TEMPERATURE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_VISIBILITY:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, VISIBILITY + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WIND_DIRECTION:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WIND_DIRECTION + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WIND_SPEED:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WIND_SPEED + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
	
		// Notifies with the request URI even when count is 0, so cursors registered on that URI or
		// beneath it are told to re-query.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	/**
	 * Follows delete case for case: the same URI codes pick the same column tests, values supplies
	 * the new column contents, and the count of changed rows is returned.
	 */
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count = 0;
		String segment;
		
		switch (URL_MATCHER.match(url)) {	
			case FORECAST:
				// A null where updates every row of the table.
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, where, whereArgs);
				break;
	
			case FORECAST__ID:
				segment = url.getPathSegments().get(1);
				// E.g. forecasts/42 with values holding temperature 10 sets temperature on row 42
				// only, narrowed further by where if one is given.
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, _ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			
			case FORECAST_SITE_ID:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				// The filtered column may itself appear in values; e.g. forecasts/site_id/3 with
				// site_id 4 in values changes those rows to site 4, while the notification below
				// still goes to the site 3 URI.
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, SITE_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_SITE_FORECAST_ID:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, SITE_FORECAST_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_DAY_FORCAST_ID:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, DAY_FORCAST_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_FORECAST_TYPE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, FORECAST_TYPE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_FORECAST_TIME:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, FORECAST_TIME + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_FEELS_LIKE_TEMPERATURE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, FEELS_LIKE_TEMPERATURE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WIND_GUST:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WIND_GUST + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_MAX_UV_INDEX:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, MAX_UV_INDEX + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_PRESSURE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, PRESSURE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_SCREEN_RELATIVE_HUMIDITY:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, SCREEN_RELATIVE_HUMIDITY + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WEATHER_TYPE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WEATHER_TYPE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_TEMPERATURE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, TEMPERATURE + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_VISIBILITY:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, VISIBILITY + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WIND_DIRECTION:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WIND_DIRECTION + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
				
			case FORECAST_WIND_SPEED:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WIND_SPEED + "=" + segment + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
				break;
			
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
	
		// As in delete, the request URI is notified whatever the count.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}
}
