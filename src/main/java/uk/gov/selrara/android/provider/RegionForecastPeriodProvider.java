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

import uk.gov.selrara.android.database.DatabaseHelper;

/**
 * Content provider for the region_forecast_period table: the periods of a region forecast, each
 * linked to its region_forecast row by region_id. It accepts the whole table, one row by numeric
 * _id, or the periods of one region forecast (region_id given as the last path segment).
 */
public class RegionForecastPeriodProvider extends ContentProvider {

	private DatabaseHelper dbHelper;

	// helper constants for use with the URI matcher
	private static final int REGION_FORECAST_PERIOD = 1;
	private static final int REGION_FORECAST_PERIOD__ID = 2;
	private static final int REGION_FORECAST_PERIOD_REGION_ID = 3;

	private static final String AUTHORITY = "uk.gov.selrara.android.provider.regionforecastperiodprovider";
	private static final String TABLE_NAME = "region_forecast_period";
	public static final String _ID = "_id";
	public static final String REGION_ID = "region_id";
	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

	// content URI; insert returns it with the new row id appended as path segment 1
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	// Region forecast id based content URI
	public static final Uri REGION_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_NAME + "/" + REGION_ID);

	private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME, REGION_FORECAST_PERIOD);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", REGION_FORECAST_PERIOD__ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/" + REGION_ID + "/*", REGION_FORECAST_PERIOD_REGION_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
		return dbHelper != null;
	}

	/**
	 * The where clause a URI stands for, ANDed with the caller's selection.
	 */
	private static String where(Uri uri, String selection) {
		String where;
		switch (URL_MATCHER.match(uri)) {
		case REGION_FORECAST_PERIOD:
			return selection;
		case REGION_FORECAST_PERIOD__ID:
			where = _ID + "=" + uri.getPathSegments().get(1);
			break;
		case REGION_FORECAST_PERIOD_REGION_ID:
			where = REGION_ID + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return where + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, where(uri, selection),
				selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? DEFAULT_SORT_ORDER : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (URL_MATCHER.match(uri)) {
		case REGION_FORECAST_PERIOD:
		case REGION_FORECAST_PERIOD_REGION_ID:
			return "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
		case REGION_FORECAST_PERIOD__ID:
			return "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (URL_MATCHER.match(uri) != REGION_FORECAST_PERIOD) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		long rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME, TABLE_NAME,
				initialValues != null ? new ContentValues(initialValues) : new ContentValues());
		if (rowID > 0) {
			Uri uri2 = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(uri2, null);
			return uri2;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(TABLE_NAME, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
