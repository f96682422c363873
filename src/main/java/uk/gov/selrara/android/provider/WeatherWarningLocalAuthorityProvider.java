/*
 * A content provider that serves one SQLite table of weather-warning and local-authority rows
 * through content URIs. URL_MATCHER turns each URI shape into a match code. query, update and
 * delete switch on that code and build a WHERE clause from a path segment, then AND it with the
 * caller's own selection. insert accepts only the plain table URI. All methods share the dbHelper
 * set in onCreate, and each successful write calls notifyChange so that cursors from query, which
 * watch their request URI, can refresh.
 */
package uk.gov.selrara.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

import uk.gov.selrara.android.database.DatabaseHelper;

public class WeatherWarningLocalAuthorityProvider extends ContentProvider 
{
	/**
	 * UriMatcher registers every pattern under this authority, so a URI with any other authority
	 * fails to match and is rejected.
	 */
	private static final String AUTHORITY = "uk.gov.selrara.android.provider.weatherwarninglocalauthorityprovider";
	
	/**
	 * Weather Warning Local Authority Table Information
	 */
	private static final String TABLE_NAME = "weather_warning_local_authorities";
	/**
	 * Column names, used both as projection-map keys and as the path words that choose a filter
	 * column in the URIs below.
	 */
	public static final String _ID = "_id";
	public static final String WEATHER_WARNING_ID = "weather_warning_id";
	public static final String REGION_CODE = "region_code";
	public static final String REGION_NAME = "region_name";
	public static final String LOCAL_AUTHORITY_EFFECTED = "authority_effected";
		
	/**
	 * Used by query whenever the caller passes a null or empty sort.
	 */
	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	/**
	 * Builds the same string as CONTENT_URI, so on its own it matches the whole-table code 1, not
	 * the per-row code 2.
	 */
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	/**
	 * Callers append one value segment to this base. For example, .../weather_warning_id/W42
	 * matches code 3 and filters on weather_warning_id = 'W42'.
	 */
	public static final Uri WEATHER_WARNING_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + 
		"/" + TABLE_NAME.toLowerCase() + "/" + WEATHER_WARNING_ID);
	public static final Uri REGION_CODE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + 
		"/" + TABLE_NAME.toLowerCase() + "/" + REGION_CODE);
	public static final Uri REGION_NAME_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + 
		"/" + TABLE_NAME.toLowerCase() + "/" + REGION_NAME);
	public static final Uri LOCAL_AUTHORITY_EFFECTED_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + 
		"/" + TABLE_NAME.toLowerCase() + "/" + LOCAL_AUTHORITY_EFFECTED);
	/**
	 * Callers append an authority text. That URI matches code 7, which does a substring LIKE
	 * search rather than an equality test.
	 */
	public static final Uri WEATHER_WARNINGS_EFFECTING_LOCAL_AUTHORITY_CONTENT_URI = 
		Uri.parse("content://" + AUTHORITY + 
		"/" + TABLE_NAME.toLowerCase() + "/" + "warnings_effecting_authority");
	/**
	 * Match codes returned by URL_MATCHER. Each switch in this class branches on them.
	 */
	private static final int WEATHER_WARNING_LOCAL_AUTHORITY = 1;
	private static final int WEATHER_WARNING_LOCAL_AUTHORITY__ID = 2;
	private static final int WEATHER_WARNING_LOCAL_AUTHORITY_WEATHER_WARNING_ID = 3;
	private static final int WEATHER_WARNING_LOCAL_AUTHORITY_REGION_CODE = 4;
	private static final int WEATHER_WARNING_LOCAL_AUTHORITY_REGION_NAME = 5;
	private static final int WEATHER_WARNING_LOCAL_AUTHORITY_LOCAL_AUTHORITY_EFFECTED = 6;
	private static final int WEATHER_WARNINGS_EFFECTING_LOCAL_AUTHORITY = 7;
	private static final UriMatcher URL_MATCHER;
	private static HashMap<String, String> WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP;
	static 
	{
		// With NO_MATCH as the root code, unregistered URIs return -1 and fall into the default
		// branches, which throw IllegalArgumentException.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(),
			WEATHER_WARNING_LOCAL_AUTHORITY);
		// '#' matches only a numeric segment, so path segment 1 is always digits here. Named
		// filters have three segments, so they can never collide with this pattern.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/#",
			WEATHER_WARNING_LOCAL_AUTHORITY__ID);
		// '*' matches any single segment. The filter value is path segment 2, and the column name
		// is segment 1.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + 
				"/" + WEATHER_WARNING_ID + "/*",
			WEATHER_WARNING_LOCAL_AUTHORITY_WEATHER_WARNING_ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + 
				"/" + REGION_CODE + "/*",
			WEATHER_WARNING_LOCAL_AUTHORITY_REGION_CODE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + 
				"/" + REGION_NAME + "/*",
			WEATHER_WARNING_LOCAL_AUTHORITY_REGION_NAME);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + 
				"/" + LOCAL_AUTHORITY_EFFECTED + "/*",
			WEATHER_WARNING_LOCAL_AUTHORITY_LOCAL_AUTHORITY_EFFECTED);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + 
				"/warnings_effecting_authority/*",
			WEATHER_WARNINGS_EFFECTING_LOCAL_AUTHORITY);
			
		// Identity map for the five columns. query installs it only for the whole-table URI, so
		// there a requested column outside this map is rejected by SQLiteQueryBuilder, and a null
		// projection selects all five. The filtered URIs set no map and pass the projection
		// through unchanged.
		WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP =
			new HashMap<String, String>();
		WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP.put(
			_ID,
			_ID);
		WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP.put(
			WEATHER_WARNING_ID,
			WEATHER_WARNING_ID);
		WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP.put(
			REGION_CODE,
			REGION_CODE);
		WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP.put(
			REGION_NAME,
			REGION_NAME);
		WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP.put(
			LOCAL_AUTHORITY_EFFECTED,
			LOCAL_AUTHORITY_EFFECTED);			
	}
	
	/**
	 * Set once in onCreate and shared by every query, insert, update and delete call.
	 */
	private DatabaseHelper dbHelper;
	
	@Override
	public boolean onCreate() 
	{
		dbHelper = 
			DatabaseHelper.getInstance(getContext(), true);
		// Returning false tells the system that the provider failed to start.
		return dbHelper != null;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sort) 
	{
		// Each case sets the table and, except for the whole-table URI, adds a WHERE fragment.
		// SQLiteQueryBuilder later ANDs that fragment with the caller's selection.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch(URL_MATCHER.match(url))
		{
			case WEATHER_WARNING_LOCAL_AUTHORITY:
				qb.setTables(TABLE_NAME);
				qb.setProjectionMap(WEATHER_WARNING_LOCAL_AUTHORITY_PROJECTION_MAP);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY__ID:
				qb.setTables(TABLE_NAME);
				// The segment matched '#', so it is digits and is concatenated unquoted, e.g.
				// _id=5.
				qb.appendWhere(_ID + "=" + url.getPathSegments().get(1));
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_WEATHER_WARNING_ID:
				qb.setTables(TABLE_NAME);
				// sqlEscapeString quotes the segment and doubles any embedded quote, e.g. O'Neil
				// becomes 'O''Neil', so the value cannot end the literal early.
				qb.appendWhere(WEATHER_WARNING_ID + "=" + 
					DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_CODE:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(REGION_CODE + "=" + 
					DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_NAME:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(REGION_NAME + "=" + 
					DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_LOCAL_AUTHORITY_EFFECTED:
				qb.setTables(TABLE_NAME);
				qb.appendWhere(LOCAL_AUTHORITY_EFFECTED + "=" + 
					DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
				break;
			case WEATHER_WARNINGS_EFFECTING_LOCAL_AUTHORITY:
				qb.setTables(TABLE_NAME);
				// Wraps the segment in % on both sides. For example, Kent becomes '%Kent%' and
				// matches any row whose authority_effected contains Kent. SQLite LIKE ignores
				// ASCII case, and any % or _ in the segment still acts as a wildcard.
				qb.appendWhere(LOCAL_AUTHORITY_EFFECTED + " like " + 
					DatabaseUtils.sqlEscapeString("%" + url.getPathSegments().get(2) + "%"));
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		
		String orderBy;
	    // TextUtils.isEmpty treats null and "" alike, so both fall back to ascending _id order.
	    if (TextUtils.isEmpty(sort)) 
	    {
	    	orderBy = DEFAULT_SORT_ORDER;
	    } 
	    else 
	    {
	    	orderBy = sort;
	    }
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No GROUP BY or HAVING. selectionArgs bind only the placeholders in the caller's
		// selection, because the URI-derived fragments are literal text.
		Cursor c = 
			qb.query(
				db,
				projection,
				selection,
				selectionArgs,
				null,
				null,
				orderBy);
		// Tell the cursor what uri to watch, so it knows
		// when its source data changes
	    c.setNotificationUri(getContext().getContentResolver(), url);
	    return c;
	}

	@Override
	public String getType(Uri url) 
	{
		String type = "";
		// The whole table reports a dir type. Every other code reports an item type, including the
		// filter URIs even though they can return several rows.
		switch(URL_MATCHER.match(url))
		{
			case WEATHER_WARNING_LOCAL_AUTHORITY:
				type = "vnd.android.cursor.dir/"
					+ "vnd.uk.gov.selrara.android.provider.weather_warning_local_authorities";
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY__ID:
				type = "vnd.android.cursor.item/"
					+ "vnd.uk.gov.selrara.android.provider.weather_warning_local_authorities";
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_WEATHER_WARNING_ID:
				type = "vnd.android.cursor.item/"
					+ "vnd.uk.gov.selrara.android.provider.weather_warning_local_authorities";
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_CODE:
				type = "vnd.android.cursor.item/"
					+ "vnd.uk.gov.selrara.android.provider.weather_warning_local_authorities";
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_NAME:
				type = "vnd.android.cursor.item/"
					+ "vnd.uk.gov.selrara.android.provider.weather_warning_local_authorities";
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_LOCAL_AUTHORITY_EFFECTED:
				type = "vnd.android.cursor.item/"
					+ "vnd.uk.gov.selrara.android.provider.weather_warning_local_authorities";
				break;
			case WEATHER_WARNINGS_EFFECTING_LOCAL_AUTHORITY:
				type = "vnd.android.cursor.item/"
					+ "vnd.uk.gov.selrara.android.provider.weather_warning_local_authorities";
				break;				
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		return type;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) 
	{
		long rowID = 0;
		ContentValues values;
		if(initialValues != null)
		{
			// Works on a copy, so the caller's ContentValues object is not altered by this call.
			values = new ContentValues(initialValues);
		}
		else
		{
			values = new ContentValues();
		}
		switch(URL_MATCHER.match(url))
		{
			case WEATHER_WARNING_LOCAL_AUTHORITY:
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// SQLiteDatabase.insert returns -1 on failure, which the rowID > 0 check below
				// turns into an SQLException.
				rowID = 
					db.insert(
						TABLE_NAME,
						TABLE_NAME,
						values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		if(rowID > 0)
		{
			// For example, new row 12 gives CONTENT_URI/12, which matches code 2, so the returned
			// URI can be passed straight back to query, update or delete.
			Uri warningUri =
				ContentUris.withAppendedId(
					CONTENT_URI,
					rowID);
			getContext().getContentResolver().notifyChange(warningUri, null);
			return warningUri;
		}
		// Also reached if the insert did not produce a positive row id.
		throw new SQLException("Failed to insert row into " + url);
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) 
	{
		int count = 0;
		SQLiteDatabase db; 
		switch(URL_MATCHER.match(url))
		{
			case WEATHER_WARNING_LOCAL_AUTHORITY:
				db = dbHelper.getWritableDatabase();
				// A null where deletes every row in the table.
				count = db.delete(TABLE_NAME, where, whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY__ID:
				String rowId = url.getPathSegments().get(1);
				db = dbHelper.getWritableDatabase();
				// For example, .../5 with where "region_code=?" becomes "_id=5 AND
				// (region_code=?)". The parentheses keep an OR in the caller's clause from
				// escaping the id restriction.
				count =
					db.delete(
						TABLE_NAME,
						_ID + "=" + rowId
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_WEATHER_WARNING_ID:
				// Quoted the same way as in query. Code 7 has no case here, so a
				// warnings_effecting_authority URI is rejected for delete.
				String weatherWarningId = 
					DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.delete(
						TABLE_NAME,
						WEATHER_WARNING_ID + "=" + weatherWarningId
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_CODE:
				String regionCode = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.delete(
						TABLE_NAME,
						REGION_CODE + "=" + regionCode
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_NAME:
				String regionName = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.delete(
						TABLE_NAME,
						REGION_NAME + "=" + regionName
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_LOCAL_AUTHORITY_EFFECTED:
				String localAuthority = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.delete(
						TABLE_NAME,
						LOCAL_AUTHORITY_EFFECTED + "=" + localAuthority
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		// Notifies observers of the request URI after every delete that reaches this line, even
		// when count is 0.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) 
	{
		int count = 0;
		SQLiteDatabase db; 
		switch(URL_MATCHER.match(url))
		{
			case WEATHER_WARNING_LOCAL_AUTHORITY:
				db = dbHelper.getWritableDatabase();
				// As with delete, a null where updates every row in the table.
				count = db.update(TABLE_NAME, values, where, whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY__ID:
				// Same combining rule as delete: the URI condition comes first and the caller's
				// where is ANDed in parentheses after it.
				String rowId = url.getPathSegments().get(1);
				db = dbHelper.getWritableDatabase();
				count =
					db.update(
						TABLE_NAME,
						values,
						_ID + "=" + rowId
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_WEATHER_WARNING_ID:
				// Escaped so the value can sit inside the concatenated clause. whereArgs still
				// bind only the caller's own placeholders.
				String weatherWarningId = 
					DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.update(
						TABLE_NAME,
						values,
						WEATHER_WARNING_ID + "=" + weatherWarningId
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_CODE:
				String regionCode = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.update(
						TABLE_NAME,
						values,
						REGION_CODE + "=" + regionCode
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_REGION_NAME:
				String regionName = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.update(
						TABLE_NAME,
						values,
						REGION_NAME + "=" + regionName
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			case WEATHER_WARNING_LOCAL_AUTHORITY_LOCAL_AUTHORITY_EFFECTED:
				String localAuthority = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				db = dbHelper.getWritableDatabase();
				count =
					db.update(
						TABLE_NAME,
						values,
						LOCAL_AUTHORITY_EFFECTED + "=" + localAuthority
							+ (!TextUtils.isEmpty(where)
								? " AND (" + where + ')'
								: ""),
						whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		// Notifies observers of the request URI regardless of how many rows changed. Cursors from
		// query are registered on their own request URIs.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}
}
