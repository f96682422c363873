/*
 * Serves one region forecast table as a ContentProvider backed by the shared DatabaseHelper. The
 * constructor registers three URI patterns, and where turns a matched URI into a where clause that
 * query, delete and update AND with the caller's selection. insert accepts only the table URI and
 * returns the new row's URI. Every write notifies observers, and query cursors watch the URI they
 * were asked with.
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

import uk.gov.selrara.android.database.DatabaseHelper;

/**
 * Content provider for a table of the parts of a region forecast, each row linked to its parent
 * row by a parent id column. It accepts the whole table, one row by numeric _id, or the rows of
 * one parent (the parent id given as the last path segment).
 */
abstract class RegionForecastPartProvider extends ContentProvider {

	private DatabaseHelper dbHelper;

	// helper constants for use with the URI matcher
	private static final int ALL = 1;
	/**
	 * Matches "table/#", where # only matches digits, so the id can go into SQL unquoted.
	 */
	private static final int ROW__ID = 2;
	private static final int PARENT_ID = 3;

	public static final String _ID = "_id";
	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

	private final String mTable;
	private final String mParentColumn;
	// content URI; insert returns it with the new row id appended as path segment 1
	private final Uri mContentUri;
	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	RegionForecastPartProvider(String authority, String table, String parentColumn) {
		mTable = table;
		mParentColumn = parentColumn;
		mContentUri = Uri.parse("content://" + authority + "/" + table);
		mMatcher.addURI(authority, table, ALL);
		mMatcher.addURI(authority, table + "/#", ROW__ID);
		// Example: .../region_forecast_paragraphs gives ALL, .../region_forecast_paragraphs/5
		// gives ROW__ID and .../region_forecast_paragraphs/period_id/7 gives PARENT_ID.
		mMatcher.addURI(authority, table + "/" + parentColumn + "/*", PARENT_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
		// getInstance always returns a helper, so this returns true.
		return dbHelper != null;
	}

	/**
	 * The where clause a URI stands for, ANDed with the caller's selection.
	 */
	private String where(Uri uri, String selection) {
		String where;
		switch (mMatcher.match(uri)) {
		case ALL:
			return selection;
		case ROW__ID:
			where = _ID + "=" + uri.getPathSegments().get(1);
			break;
		case PARENT_ID:
			where = mParentColumn + "=" + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(2));
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// Example: selection "paragraph_title IS NOT NULL" gives "period_id='7' AND
		// (paragraph_title IS NOT NULL)"; the parentheses stop an OR in the selection from
		// escaping the URI's filter.
		return where + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(mTable);
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, where(uri, selection),
				selectionArgs, null, null, TextUtils.isEmpty(sortOrder) ? DEFAULT_SORT_ORDER : sortOrder);
		// The cursor watches the exact URI it was queried with, so a change must be notified on
		// that URI to reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		switch (mMatcher.match(uri)) {
		case ALL:
		case PARENT_ID:
			return "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider." + mTable;
		case ROW__ID:
			return "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + mTable;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (mMatcher.match(uri) != ALL) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		long rowID = dbHelper.getWritableDatabase().insert(mTable, mTable,
				initialValues != null ? new ContentValues(initialValues) : new ContentValues());
		// SQLite's insert returns -1 on failure, which is turned into an SQLException instead of a
		// null URI.
		if (rowID > 0) {
			Uri uri2 = ContentUris.withAppendedId(mContentUri, rowID);
			getContext().getContentResolver().notifyChange(uri2, null);
			return uri2;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().delete(mTable, where(uri, selection), selectionArgs);
		// Observers are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = dbHelper.getWritableDatabase().update(mTable, values, where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
