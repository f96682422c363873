/*
 * Serves the region_forecast table as an Android content provider, so callers reach it through
 * URIs rather than SQL. A URI can name the whole table, one row by numeric id, or the rows whose
 * region code, created date or issued date equals the last path segment. The static block maps
 * each URI pattern to a match code, and query, getType, delete and update each switch on that
 * code, while insert accepts only the whole-table URI. All database work goes through dbHelper,
 * which onCreate sets, so onCreate must run before any other call. Writes notify observers through
 * the content resolver, and query cursors watch the URI they were queried with.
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

public class RegionForecastProvider extends ContentProvider {

	private DatabaseHelper dbHelper;
	
	// helper constants for use with the URI matcher
	private static final int REGION_FORECAST = 1;
	/**
	 * Match codes returned by URL_MATCHER; each switch below picks its WHERE clause from them, and
	 * -1 (NO_MATCH) falls to the default branch.
	 */
	private static final int REGION_FORECAST__ID = 2;
	private static final int REGION_FORECAST_REGION_CODE = 3;
	private static final int REGION_FORECAST_CREATED_DATE = 4;
	private static final int REGION_FORECAST_ISSUED_DATE = 5;
	
	private static final String AUTHORITY = "uk.gov.selrara.android.provider.regionforecastprovider";
	private static final String TABLE_NAME = "region_forecast";
	public static final String _ID = "_id";
	public static final String REGION_CODE = "region_code";
	public static final String CREATED_DATE = "created_date";
	public static final String ISSUED_DATE = "issued_date";
	/**
	 * Used by query whenever the caller gives a null or empty sort order.
	 */
	public static final String DEFAULT_SORT_ORDER = _ID+" ASC";
	
	// content URI
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_NAME);

	// ID based content URI
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	
	// Region code based content URI
	public static final Uri REGION_CODE_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + REGION_CODE);
	
	// Created date based content URI
	public static final Uri CREATED_DATE_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + CREATED_DATE);
	
	// Issued date based content URI
	public static final Uri ISSUED_DATE_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + ISSUED_DATE);
	
	// helper object for the URI matcher
	private static final UriMatcher URL_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	// prepare the database projection map
	private static HashMap<String, String> REGION_FORECAST_PROJECTION_MAP;
	
	//bind the content URIs with the matcher objects
	static {
		// "#" matches one numeric segment and "*" matches any single segment. For example,
		// region_forecast/42 has path segments [region_forecast, 42], so the id is segment 1, and
		// region_forecast/region_code/ABC has [region_forecast, region_code, ABC], so the value is
		// segment 2.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(), REGION_FORECAST);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/#", REGION_FORECAST__ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() +"/" +REGION_CODE + "/*",
				REGION_FORECAST_REGION_CODE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() +"/" +CREATED_DATE + "/*",
				REGION_FORECAST_CREATED_DATE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() +"/" +ISSUED_DATE + "/*",
				REGION_FORECAST_ISSUED_DATE);
		// Maps each exposed column to itself. query sets it only for the whole-table URI, so there
		// a requested column outside these four is rejected by SQLiteQueryBuilder.
		REGION_FORECAST_PROJECTION_MAP = new HashMap<String, String>();
		REGION_FORECAST_PROJECTION_MAP.put(_ID, _ID);
		REGION_FORECAST_PROJECTION_MAP.put(REGION_CODE, REGION_CODE);
		REGION_FORECAST_PROJECTION_MAP.put(CREATED_DATE, CREATED_DATE);
		REGION_FORECAST_PROJECTION_MAP.put(ISSUED_DATE, ISSUED_DATE);
	}

	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
		// Returning false reports that the provider could not start.
		return (dbHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (URL_MATCHER.match(uri)) {
		case REGION_FORECAST:
			qb.setTables(TABLE_NAME);
			qb.setProjectionMap(REGION_FORECAST_PROJECTION_MAP);
			break;
		case REGION_FORECAST__ID:
			qb.setTables(TABLE_NAME);
			// The id goes in unquoted; the "#" pattern ensures that the segment holds only digits.
			qb
					.appendWhere(_ID + "="
							+ uri.getPathSegments().get(1));
			break;
		case REGION_FORECAST_REGION_CODE:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(REGION_CODE + "=");
			// Quotes and escapes the segment, so a value O'Neil becomes 'O''Neil' and cannot end
			// the string early.
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;
		case REGION_FORECAST_CREATED_DATE:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(CREATED_DATE + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;
		case REGION_FORECAST_ISSUED_DATE:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(ISSUED_DATE + "=");
			qb.appendWhereEscapeString(uri.getPathSegments().get(2));
			break;	
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// if no sort order is given, order by id
		String orderBy;
		// TextUtils.isEmpty treats both null and "" as empty.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = DEFAULT_SORT_ORDER ;
		} else {
			orderBy = sortOrder;
		}

		// Make the query
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, orderBy);
		// Registers the cursor for change notifications on the requested URI, so notifyChange
		// calls from insert, update and delete can reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (URL_MATCHER.match(uri)) {
		case REGION_FORECAST:
			// Only the whole-table URI reports a directory type; the id and the three field URIs
			// all report the item type.
			return "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME + "";
		case REGION_FORECAST__ID:
			return "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME + "";
		case REGION_FORECAST_REGION_CODE:
			return "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME + "";
		case REGION_FORECAST_CREATED_DATE:
			return "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME + "";
		case REGION_FORECAST_ISSUED_DATE:
			return "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME + "";
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

		ContentValues values;
		// Copies the caller's values so the insert works on its own object, and a null argument
		// yields an empty row.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// validate the requested uri
		if (URL_MATCHER.match(uri) != REGION_FORECAST) {
			// Id and field URIs are refused here, so new rows can only be added through the
			// whole-table URI.
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// insert the initialValues into a new database row
		long rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME,
				TABLE_NAME, values);
		// if the insert succeded then the rowId exists
		if (rowID > 0) {
			// SQLiteDatabase.insert returns -1 on failure, hence the check above. For row 7 the
			// returned URI ends in region_forecast/7, and RegionForecastProviderHelper reads path
			// segment 1 of it as the new id.
			Uri uri2 = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(uri2, null);
			return uri2;
		}

		// Callers catch this SQLException to detect a failed insert.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		switch (URL_MATCHER.match(uri)) {
		// With a null selection, SQLiteDatabase.delete removes every row in the table.
		case REGION_FORECAST:
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME, selection,
					selectionArgs);
			break;
		case REGION_FORECAST__ID:
			String segment = uri.getPathSegments().get(1);
			// The URI's condition is ANDed with any caller selection. For example,
			// region_forecast/5 with "issued_date = ?" becomes "_id=5 AND (issued_date = ?)". The
			// parentheses keep an OR inside the caller's text from widening the match beyond row
			// 5.
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					_ID + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;
		case REGION_FORECAST_REGION_CODE:
			// sqlEscapeString returns the value already quoted, so no quotes are added around
			// segment below.
			segment = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					REGION_CODE + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;
		case REGION_FORECAST_CREATED_DATE:
			segment = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					CREATED_DATE + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;
		case REGION_FORECAST_ISSUED_DATE:
			segment = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					ISSUED_DATE + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;	
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// Observers are notified of the URI given, not of each deleted row, even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		switch (URL_MATCHER.match(uri)) {
		// Follows the same URI-to-WHERE rules as delete; with a null selection every row gets the
		// new values.
		case REGION_FORECAST:
			count = dbHelper.getWritableDatabase().update(TABLE_NAME, values,
					selection, selectionArgs);
			break;
		case REGION_FORECAST__ID:
			String segment = uri.getPathSegments().get(1);
			count = dbHelper.getWritableDatabase().update(TABLE_NAME, values,
					_ID + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;
		case REGION_FORECAST_REGION_CODE:
			// Quoted and escaped as in delete, before joining any caller selection.
			segment = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			count = dbHelper.getWritableDatabase().update(TABLE_NAME, values,
					REGION_CODE + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;
		case REGION_FORECAST_CREATED_DATE:
			segment = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			count = dbHelper.getWritableDatabase().update(TABLE_NAME, values,
					CREATED_DATE + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;
		case REGION_FORECAST_ISSUED_DATE:
			segment = DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			count = dbHelper.getWritableDatabase().update(TABLE_NAME, values,
					ISSUED_DATE + "=" + segment
							+ (!TextUtils.isEmpty(selection)
									? " AND (" + selection + ')'
									: ""), selectionArgs);
			break;	
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// As in delete, notification goes to the requested URI and is sent whether or not any row
		// changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

}
