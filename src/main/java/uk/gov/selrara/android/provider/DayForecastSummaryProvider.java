/*
 * Exposes the day_forecast_summary table through a content provider that serves reads only. A
 * static block registers URI patterns, each mapped to an integer code: one for the whole table,
 * one for a numeric row id, and one for each column. query turns that code into a
 * SQLiteQueryBuilder, adding a WHERE term taken from the URI's last path segment. It runs the
 * result against the database helper that onCreate obtains. The column-name constants and the
 * field URIs share the same strings, so a caller builds a filter URI by appending a value to a
 * *_FIELD_CONTENT_URI constant; getType maps the same codes to MIME types, and insert, delete and
 * update all throw.
 */
package uk.gov.selrara.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import uk.gov.selrara.android.database.DatabaseHelper;
import uk.gov.selrara.android.utils.QLog;

/**
 * Content provider backed by DatabaseHelper; the static UriMatcher and projection map are shared
 * by all instances, while dbHelper is set per instance in onCreate.
 */
public class DayForecastSummaryProvider extends ContentProvider {
	
	/**
	 * Every URI constant and every matcher pattern below uses this authority; it must equal the
	 * authority the provider is registered under, or resolvers will not reach this class.
	 */
	private static final String AUTHORITY = "uk.gov.selrara.android.provider.dayforecastsummaryprovider";
	private static final String TABLE_NAME = "day_forecast_summary";
	/**
	 * Base URI for the whole table, matched as code DAY_FORECAST_SUMMARY. TABLE_NAME is already
	 * lower case, so the toLowerCase calls below change nothing, and this constant and the next
	 * hold the same string.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME);
	/**
	 * Callers append a numeric row id to this URI, e.g. .../day_forecast_summary/42, which matches
	 * the "/#" pattern and selects _id=42.
	 */
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase());
	/**
	 * Each field URI is the table URI plus a column name; appending one more segment with the
	 * wanted value, e.g. .../site_id/ABC, gives a URI that query filters as site_id='ABC'. The
	 * column segment here must equal the literal used for the same code in the static block, or
	 * the URI will not match.
	 */
	public static final Uri SITE_ID_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/site_id");
	public static final Uri SITE_FORECAST_ID_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/site_forecast_id");
	public static final Uri DAY_FORECAST_ID_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/day_forecast_id");
	public static final Uri DAY_DATE_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/day_date");
	public static final Uri SUNRISE_TIME_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/sunrise_time");
	public static final Uri SUNSET_TIME_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/sunset_time");
	public static final Uri TEMPERATURE_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_temperature");
	public static final Uri WEATHER_TYPE_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_weather_type");
	public static final Uri FEELS_LIKE_TEMPERATURE_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_feels_like_temperature");
	public static final Uri MAX_UV_INDEX_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_max_uv_index");
	public static final Uri WIND_DIRECTION_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_wind_direction");
	public static final Uri WIND_SPEED_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_wind_speed");
	public static final Uri WIND_GUST_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_wind_gust");
	public static final Uri VISIBILITY_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_visibility");
	public static final Uri RAIN_PROBABILITY_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_rain_probability");
	public static final Uri FORECAST_TYPE_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_type");
	public static final Uri FORECAST_TIME_FIELD_CONTENT_URI = Uri.parse("content://"+ AUTHORITY +"/" + TABLE_NAME.toLowerCase() + "/forecast_time");
	
	/**
	 * Used by query when the caller's sort is null or empty. SQLiteQueryBuilder puts this text
	 * after ORDER BY, so the LIMIT goes with it and the result holds at most five rows, earliest
	 * day_date first; a caller-supplied sort replaces the whole string and so carries no limit.
	 */
	public static final String DEFAULT_SORT_ORDER = "day_date ASC LIMIT 5";
	
	//Define the UriMatches
	private static final int DAY_FORECAST_SUMMARY = 1;
	/**
	 * Match codes returned by URL_MATCHER; query and getType both switch on them, so a new code
	 * needs a case in each switch or it reaches the default branch and throws.
	 */
	private static final int DAY_FORECAST_SUMMARY__ID = 2;
	private static final int DAY_FORECAST_SUMMARY_SITE_ID = 3;
	private static final int DAY_FORECAST_SUMMARY_SITE_FORECAST_ID = 4;
	private static final int DAY_FORECAST_SUMMARY_DAY_FORECAST_ID = 5;
	private static final int DAY_FORECAST_SUMMARY_DAY_DATE = 6;
	private static final int DAY_FORECAST_SUMMARY_SUNRISE_TIME = 7;
	private static final int DAY_FORECAST_SUMMARY_SUNSET_TIME = 8;
	private static final int DAY_FORECAST_SUMMARY_TEMPERATURE = 9;
	private static final int DAY_FORECAST_SUMMARY_WEATHER_TYPE = 10;
	private static final int DAY_FORECAST_SUMMARY_FEELS_LIKE_TEMPERATURE = 11;
	private static final int DAY_FORECAST_SUMMARY_MAX_UV_INDEX = 12;
	private static final int DAY_FORECAST_SUMMARY_WIND_DIRECTION = 13;
	private static final int DAY_FORECAST_SUMMARY_WIND_SPEED = 14;
	private static final int DAY_FORECAST_SUMMARY_WIND_GUST = 15;
	private static final int DAY_FORECAST_SUMMARY_VISIBILITY = 16;
	private static final int DAY_FORECAST_SUMMARY_RAIN_PROBABILITY = 17;
	private static final int DAY_FORECAST_SUMMARY_FORECAST_TYPE = 18;
	private static final int DAY_FORECAST_SUMMARY_FORECAST_TIME = 19;
	
	/**
	 * Column names used in the WHERE terms that query builds and as the projection map's keys and
	 * values; they must equal the table's real column names.
	 */
	public static final String _ID = "_id";
	public static final String SITE_ID = "site_id";
	public static final String SITE_FORECAST_ID = "site_forecast_id";
	public static final String DAY_FORECAST_ID = "day_forecast_id";
	public static final String DAY_DATE = "day_date";
	public static final String SUNRISE_TIME = "sunrise_time";
	public static final String SUNSET_TIME = "sunset_time";
	public static final String TEMPERATURE = "forecast_temperature";
	public static final String WEATHER_TYPE = "forecast_weather_type";
	public static final String FEELS_LIKE_TEMPERATURE = "forecast_feels_like_temperature";
	public static final String MAX_UV_INDEX = "forecast_max_uv_index";
	public static final String WIND_DIRECTION = "forecast_wind_direction";
	public static final String WIND_SPEED = "forecast_wind_speed";
	public static final String WIND_GUST = "forecast_wind_gust";
	public static final String VISIBILITY = "forecast_visibility";
	public static final String RAIN_PROBABILITY = "forecast_rain_probability";
	public static final String FORECAST_TYPE = "forecast_type";
	public static final String FORECAST_TIME = "forecast_time";
	
	/**
	 * Resolves an incoming URI to one of the codes above, or to NO_MATCH (-1) when no pattern
	 * fits, which both switches send to their default branch.
	 */
	private static final UriMatcher URL_MATCHER;
	/**
	 * Identity map over every column name; query installs it only for the whole-table URI.
	 */
	private static HashMap<String, String> DAY_FORECAST_SUMMARY_PROJECTION_MAP;
	
	/**
	 * Set in onCreate and read by query, so query depends on onCreate having obtained a helper.
	 */
	private DatabaseHelper dbHelper;

    static {
        // NO_MATCH is the code given to the root, so any URI that follows no registered path
        // returns it.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Plain table path with no further segments.
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(), DAY_FORECAST_SUMMARY);
        // The # wildcard matches only a segment of digits, so .../day_forecast_summary/abc fails
        // here and, with no other two-segment pattern, yields NO_MATCH.
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/#", DAY_FORECAST_SUMMARY__ID);
        // Each column pattern has three segments: table, literal column name, and * for any single
        // value. A URI with a fourth segment matches none of them.
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/site_id" + "/*", DAY_FORECAST_SUMMARY_SITE_ID);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/site_forecast_id" + "/*", DAY_FORECAST_SUMMARY_SITE_FORECAST_ID);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/day_forecast_id" + "/*", DAY_FORECAST_SUMMARY_DAY_FORECAST_ID);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/day_date" + "/*", DAY_FORECAST_SUMMARY_DAY_DATE);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/sunrise_time" + "/*", DAY_FORECAST_SUMMARY_SUNRISE_TIME);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/sunset_time" + "/*", DAY_FORECAST_SUMMARY_SUNSET_TIME);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_temperature" + "/*", DAY_FORECAST_SUMMARY_TEMPERATURE);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_weather_type" + "/*", DAY_FORECAST_SUMMARY_WEATHER_TYPE);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_feels_like_temperature" + "/*", DAY_FORECAST_SUMMARY_FEELS_LIKE_TEMPERATURE);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_max_uv_index" + "/*", DAY_FORECAST_SUMMARY_MAX_UV_INDEX);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_wind_direction" + "/*", DAY_FORECAST_SUMMARY_WIND_DIRECTION);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_wind_speed" + "/*", DAY_FORECAST_SUMMARY_WIND_SPEED);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_wind_gust" + "/*", DAY_FORECAST_SUMMARY_WIND_GUST);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_visibility" + "/*", DAY_FORECAST_SUMMARY_VISIBILITY);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_rain_probability" + "/*", DAY_FORECAST_SUMMARY_RAIN_PROBABILITY);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_type" + "/*", DAY_FORECAST_SUMMARY_FORECAST_TYPE);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/forecast_time" + "/*", DAY_FORECAST_SUMMARY_FORECAST_TIME);

        //DAY_FORECAST_SUMMARY_PROJECTION_MAP is used to select the columns we want
        DAY_FORECAST_SUMMARY_PROJECTION_MAP = new HashMap<String, String>();
        // Each key maps to itself, so requested names pass through unchanged; with a null
        // projection the builder selects every value in this map, and a requested name missing
        // from it is rejected.
        DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(_ID, _ID);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(SITE_ID, SITE_ID);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(SITE_FORECAST_ID, SITE_FORECAST_ID);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(DAY_FORECAST_ID, DAY_FORECAST_ID);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(DAY_DATE, DAY_DATE);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(SUNRISE_TIME, SUNRISE_TIME);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(SUNSET_TIME, SUNSET_TIME);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(TEMPERATURE, TEMPERATURE);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(WEATHER_TYPE, WEATHER_TYPE);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(FEELS_LIKE_TEMPERATURE, FEELS_LIKE_TEMPERATURE);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(MAX_UV_INDEX, MAX_UV_INDEX);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(WIND_DIRECTION, WIND_DIRECTION);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(WIND_SPEED, WIND_SPEED);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(WIND_GUST, WIND_GUST);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(VISIBILITY, VISIBILITY);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(RAIN_PROBABILITY, RAIN_PROBABILITY);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(FORECAST_TYPE, FORECAST_TYPE);
    	DAY_FORECAST_SUMMARY_PROJECTION_MAP.put(FORECAST_TIME, FORECAST_TIME);
    }	
	
	@Override
	public boolean onCreate() {
		// Whatever getInstance returns is kept and used by every later query on this instance.
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
		// Returning false tells the platform the provider failed to start.
		return (dbHelper == null) ? false : true;
	}

	/**
	 * Builds a query from the matched URI, runs it on the readable database, and returns the
	 * cursor. The caller's selection is ANDed with any WHERE term added here, because the builder
	 * combines appendWhere text and the selection into one WHERE clause.
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		
		// A fresh builder per call; each case sets the table and at most one WHERE term.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		// An unknown URI throws IllegalArgumentException before any database work.
		switch(URL_MATCHER.match(url)) {
			case DAY_FORECAST_SUMMARY:
				// DISTINCT and the projection map both apply to this whole-table case; the other
				// cases pass the caller's projection straight through, where null means all
				// columns.
				qb.setDistinct(true);
				qb.setTables(TABLE_NAME);
				qb.setProjectionMap(DAY_FORECAST_SUMMARY_PROJECTION_MAP);
				break;
			case DAY_FORECAST_SUMMARY__ID:
				qb.setTables(TABLE_NAME);
				// For .../day_forecast_summary/42 the segments are [day_forecast_summary, 42], so
				// get(1) is 42 and the term is _id=42. The # pattern admits only digits here, so
				// the value is not quoted.
				qb.appendWhere(_ID + "=" + url.getPathSegments().get(1));
				break;
			case DAY_FORECAST_SUMMARY_SITE_ID:
				// Only the site_id and site_forecast_id filters drop duplicate rows; the other
				// column filters keep them.
				qb.setDistinct(true);
				qb.setTables(TABLE_NAME);
				// For .../site_id/ABC the segments are [day_forecast_summary, site_id, ABC], so
				// get(2) is ABC. sqlEscapeString wraps it in single quotes and doubles any quote
				// inside, giving site_id='ABC'. Every column case below follows this shape, always
				// comparing the column with quoted text.
				qb.appendWhere(SITE_ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case DAY_FORECAST_SUMMARY_SITE_FORECAST_ID:
				qb.setDistinct(true);
				qb.setTables(TABLE_NAME);
				qb.appendWhere(SITE_FORECAST_ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case DAY_FORECAST_SUMMARY_DAY_FORECAST_ID:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(DAY_FORECAST_ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case DAY_FORECAST_SUMMARY_DAY_DATE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(DAY_DATE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_SUNRISE_TIME:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(SUNRISE_TIME + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case DAY_FORECAST_SUMMARY_SUNSET_TIME:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(SUNSET_TIME + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_TEMPERATURE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(TEMPERATURE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_WEATHER_TYPE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WEATHER_TYPE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_FEELS_LIKE_TEMPERATURE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(FEELS_LIKE_TEMPERATURE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_MAX_UV_INDEX:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(MAX_UV_INDEX + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_WIND_DIRECTION:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WIND_DIRECTION + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case DAY_FORECAST_SUMMARY_WIND_SPEED:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WIND_SPEED + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case DAY_FORECAST_SUMMARY_WIND_GUST:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(WIND_GUST + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_VISIBILITY:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(VISIBILITY + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;		
			case DAY_FORECAST_SUMMARY_RAIN_PROBABILITY:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(RAIN_PROBABILITY + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case DAY_FORECAST_SUMMARY_FORECAST_TYPE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(FORECAST_TYPE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;	
			case DAY_FORECAST_SUMMARY_FORECAST_TIME:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(FORECAST_TIME + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;	
			default:
				throw new IllegalArgumentException("Unknown URL " + url);		
		}
		String orderBy;
		// isEmpty treats null and "" alike, so both fall back to DEFAULT_SORT_ORDER.
		if(TextUtils.isEmpty(sort)) {
			orderBy = DEFAULT_SORT_ORDER;
		} else {
			orderBy = sort;
		}
		
		// groupBy and having are null; orderBy becomes the ORDER BY clause, including any LIMIT it
		// carries.
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, 
				null, null, orderBy);
		
		//DEBUG LOGGING
		if (QLog.isDebug()) {
			 // Only in debug mode; it writes out every row of the result, then moves the cursor
			 // back to its starting position, so the caller still begins before the first row.
			 DatabaseUtils.dumpCursor(c);
		}
		//END DEBUG LOGGING


		c.setNotificationUri(getContext().getContentResolver(), url);
		// The cursor is returned open and the caller must close it; the notification URI set just
		// before makes a notifyChange on url reach the cursor's observers.
		return c;
		
	}

	/**
	 * Returns a dir type only for the whole-table URI, and an item type for the row-id URI and
	 * each column-filter URI.
	 */
	@Override
	public String getType(Uri url) {

	    String type;

	    switch (URL_MATCHER.match(url)) {
        case DAY_FORECAST_SUMMARY:
            // The type string is built from literals here rather than from AUTHORITY, so changing
            // the authority does not change these types.
            type = "vnd.android.cursor.dir/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary"; 
            break;
        case DAY_FORECAST_SUMMARY__ID:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_SITE_ID:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_SITE_FORECAST_ID:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_DAY_FORECAST_ID:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_DAY_DATE:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_SUNRISE_TIME:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_SUNSET_TIME:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_TEMPERATURE:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_WEATHER_TYPE:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_FEELS_LIKE_TEMPERATURE:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_MAX_UV_INDEX:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_WIND_DIRECTION:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_WIND_SPEED:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_WIND_GUST:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_VISIBILITY:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_RAIN_PROBABILITY:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_FORECAST_TYPE:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        case DAY_FORECAST_SUMMARY_FORECAST_TIME:
            type = "vnd.android.cursor.item/" + "vnd.uk.gov.selrara.android.provider" + ".day_forecast_summary";
            break;
        // A URI that matched nothing throws, as in query.
        default:
            throw new IllegalArgumentException("Unknown URL " + url);

	    }

	    return type;


	}

	/**
	 * Any insert through a ContentResolver on this authority fails with
	 * UnsupportedOperationException; no row is written.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		throw new  UnsupportedOperationException("Insert is not implimented, because this is a view table");
	}

	/**
	 * Deletes always throw as well, so no caller can remove rows through this provider.
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		throw new  UnsupportedOperationException("Delete is not implimented, because this is a view table");
	}

	/**
	 * Updates always throw, completing the read-only surface: only query and getType return
	 * normally.
	 */
	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		throw new  UnsupportedOperationException("Update is not implimented, because this is a view table");
	}

}
