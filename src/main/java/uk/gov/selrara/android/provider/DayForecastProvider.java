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

/**
 * Utility class to add and remove items from the day forecast database.
 * 
 */
public class DayForecastProvider extends ContentProvider {

	// Database fields
	public static final String AUTHORITY = "uk.gov.selrara.android.provider.dayforecastprovider";
	private static final String TABLE_NAME = "day_forecast";

	// The primary key
	public static final String ID = "_id";
	public static final String SITE_ID = "site_id";
	public static final String SITE_FORECAST_ID = "site_forecast_id";

	// The date to which this forecast refers
	public static final String DAY_DATE = "day_date";

	public static final String SUNRISE_TIME = "sunrise_time";
	public static final String SUNSET_TIME = "sunset_time";

	/**
	 * Used by query whenever the caller gives no sort order.
	 */
	public static final String DEFAULT_SORT_ORDER = "_id ASC";
	
	// A UriMatcher instance
	private static final UriMatcher URL_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	// The incoming URI matches the main content URI pattern and will work on
	// the whole database
	private static final int DAY_FORECAST = 1;

	// The incoming URI matches a single row Uri pattern corresponding to _ID
	// field for a row in the database.
	private static final int DAY_FORECAST_ID = 2;
	private static final int DAY_FORECAST_SITE_ID = 3;
	private static final int DAY_FORECAST_SITE_FORECAST_ID = 4;
	private static final int DAY_FORECAST_DAY_DATE = 5;
	private static final int DAY_FORECAST_SUNRISE_TIME = 6;
	private static final int DAY_FORECAST_SUNSET_TIME = 7;

	// Defining the content URI's
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_NAME.toLowerCase());
	/**
	 * This has the same path as CONTENT_URI. It reaches DAY_FORECAST_ID only after
	 * ContentUris.withAppendedId adds a numeric row id.
	 */
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	public static final Uri SITE_ID_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + "site_id");
	public static final Uri SITE_FORECAST_ID_FIELD_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase()
					+ "/" + "site_forecast_id");
	public static final Uri DAY_DATE_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + "day_date");
	public static final Uri SUNRISE_TIME_FIELD_CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase()
					+ "/" + "sunrise_time");
	public static final Uri SUNSET_TIME_FIELD_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + "sunset_time");

	// A HashMap for defining the projection to use when running a query and
	// querying all the columns of the day forecast database
	private static HashMap<String, String> DAY_FORECAST_PROJECTION_MAP;

	private DatabaseHelper dbHelper;

	static {

		// The "#" wildcard matches only an all-digit segment, so "day_forecast/12" goes to
		// DAY_FORECAST_ID while "day_forecast/abc" matches nothing and is rejected.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(), DAY_FORECAST);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/#",
				DAY_FORECAST_ID);
		// Each field URI has three path segments: the table, the column name, then any value. For
		// example, "day_forecast/site_id/3840" gives segments [day_forecast, site_id, 3840], so
		// the value is read with get(2).
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/"
				+ SITE_ID + "/*", DAY_FORECAST_SITE_ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/"
				+ SITE_FORECAST_ID + "/*", DAY_FORECAST_SITE_FORECAST_ID);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/"
				+ DAY_DATE + "/*", DAY_FORECAST_DAY_DATE);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/"
				+ SUNRISE_TIME + "/*", DAY_FORECAST_SUNRISE_TIME);
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/"
				+ SUNSET_TIME + "/*", DAY_FORECAST_SUNSET_TIME);

		// Identity mapping of every column. It limits what a whole-table query may name in its
		// projection, and a null projection expands to these columns.
		DAY_FORECAST_PROJECTION_MAP = new HashMap<String, String>();
		DAY_FORECAST_PROJECTION_MAP.put(ID, ID);
		DAY_FORECAST_PROJECTION_MAP.put(SITE_ID, SITE_ID);
		DAY_FORECAST_PROJECTION_MAP.put(SITE_FORECAST_ID, SITE_FORECAST_ID);
		DAY_FORECAST_PROJECTION_MAP.put(DAY_DATE, DAY_DATE);
		DAY_FORECAST_PROJECTION_MAP.put(SUNRISE_TIME, SUNRISE_TIME);
		DAY_FORECAST_PROJECTION_MAP.put(SUNSET_TIME, SUNSET_TIME);
	}

	/**
	 * The platform creates providers through this no-argument constructor. Setup is left to
	 * onCreate.
	 */
	public DayForecastProvider() {

	}

	@Override
	public boolean onCreate() {
		// Returning false tells the platform the provider failed to load.
		dbHelper = DatabaseHelper.getInstance(getContext(), true);

		return !(dbHelper == null);
	}
	
	@Override
	/**
	 * Provides a convenience method used to query data from a database record.
	 * 
	 * @param url
	 *            The URI of the database table
	 * @param projection
	 *            The columns to be included in the query
	 * @param selection
	 *            The clause which filters the query
	 * @param selectionArgs
	 *            (Optional) Consists of elements in the selection statement
	 *            with placeholder
	 * @param sort
	 *            The order in which the query should run
	 * @return A cursor object from which the rows from the database can be
	 *         queried
	 */
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		// Constructs a new query builder
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// Constructs the selection clause of the sql query using the
		// UriMatcher.
		switch (URL_MATCHER.match(url)) {
		case DAY_FORECAST:
			qb.setTables(TABLE_NAME);

			// Maps the specified columns to the full set of columns to
			// return the whole record.
			qb.setProjectionMap(DAY_FORECAST_PROJECTION_MAP);
			break;
		case DAY_FORECAST_ID:
			qb.setTables(TABLE_NAME);
			// The segment is put into the SQL unquoted. The "#" pattern has already ensured it
			// holds only digits.
			qb.appendWhere(ID + "=" + url.getPathSegments().get(1));
			break;
		case DAY_FORECAST_SITE_ID:
			qb.setTables(TABLE_NAME);
			// sqlEscapeString wraps the value in single quotes and doubles any quote inside it. A
			// value of O'Hara becomes 'O''Hara' and is matched as a literal string.
			qb.appendWhere(SITE_ID + "="
					+ DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;
		case DAY_FORECAST_SITE_FORECAST_ID:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(SITE_FORECAST_ID + "="
					+ DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;
		case DAY_FORECAST_DAY_DATE:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(DAY_DATE + "="
					+ DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;
		case DAY_FORECAST_SUNRISE_TIME:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(SUNRISE_TIME + "="
					+ DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;
		case DAY_FORECAST_SUNSET_TIME:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(SUNSET_TIME + "="
					+ DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;
		default:

			// Else the URI is not valid: exception
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		// If no sort order is specified uses the default
		String orderBy;
		// A null or empty sort falls back to ascending _id, so results without an explicit order
		// come back in insertion-id order.
		if (TextUtils.isEmpty(sort)) {
			orderBy = DEFAULT_SORT_ORDER;
		} else {
			orderBy = sort;
		}

		// Run the query
		Cursor c = qb.query(dbHelper.getReadableDatabase(), projection,
				selection, selectionArgs, null, null, orderBy);
		// Cursors watch CONTENT_URI and everything below it. The row and field URIs notified by
		// insert, update and delete therefore all reach open cursors.
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	/**
	 * Returns the MIME type for the given URI.
	 * 
	 * @param url
	 *            The whole URI of the provider AND the table
	 * @return MIME type for the day forecast directory or an individual day forecast
	 */
	public String getType(Uri url) {
		String type = "";

		switch (URL_MATCHER.match(url)) {
		case DAY_FORECAST:
			type = "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME;
			break;
		case DAY_FORECAST_ID:
			type = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME;
			break;
		// Every field-value URI reports the single-item type, even though a field value may match
		// several rows.
		case DAY_FORECAST_SITE_ID:
			type = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME;
			break;
		case DAY_FORECAST_SITE_FORECAST_ID:
			type = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME;
			break;
		case DAY_FORECAST_DAY_DATE:
			type = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME;
			break;
		case DAY_FORECAST_SUNRISE_TIME:
			type = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME;
			break;
		case DAY_FORECAST_SUNSET_TIME:
			type = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider."
					+ TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		return type;
	}

	@Override
	/**
	 * Inserts a new row into the day forecast table.
	 * @param url Whole URI for the database
	 * @param initialValues A map of key value pairs 
	 * @return firstRowUri The URI for the newly created row
	 * 
	 */
	public Uri insert(Uri url, ContentValues initialValues) {
		ContentValues values;

		// If the incoming values are not null, sets the content values to
		// initialValues
		if (initialValues != null) {
			// The values are copied so the insert never alters the caller's ContentValues. A null
			// argument becomes an empty set.
			values = new ContentValues(initialValues);
		}
		// Otherwise creates an empty ContentValues object
		else {
			values = new ContentValues();
		}

		// Validates the incoming URI and throws an exception if it is not the
		// whole database, then performs the insert and gets the ID of the new row
		long rowID = 0;
		// Inserts are accepted only on the whole-table URI. Row and field URIs throw even though
		// they are valid for query, update and delete.
		switch (URL_MATCHER.match(url))
		{
			case DAY_FORECAST:
				rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME,
						TABLE_NAME, values);
				break;
			default: 
				throw new IllegalArgumentException("Unknown URL " + url);
		}
		// If the insert succeeded, building and returns a URI pointing to the
		// newly inserted row of data
		Uri firstRowUri;
		// SQLiteDatabase.insert returns -1 on failure. Any non-positive id is turned into an
		// SQLException instead of a URI.
		if (rowID > 0) {
			firstRowUri = ContentUris.withAppendedId(CONTENT_URI, rowID);

			// Notifies observers registered to the current content resolver
			// that the data has been updated
			getContext().getContentResolver().notifyChange(firstRowUri, null);
			return firstRowUri;
		} else {

			// The insert failed, throws and exception
			throw new SQLException("Failed to insert row into " + url);
		}

	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count;
		switch (URL_MATCHER.match(url)) {
		// With a null or empty where clause, every row in the table is deleted and the count of
		// removed rows is returned.
		case DAY_FORECAST:
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					where, whereArgs);
			break;
		case DAY_FORECAST_ID:
			// The caller's clause is wrapped in parentheses. An OR inside it therefore cannot
			// widen the match beyond the row or field value named by the URI.
			String segment = url.getPathSegments().get(1);
			where = ID + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: "");
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					where, whereArgs);
			break;
		case DAY_FORECAST_SITE_ID:
			segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
			where = SITE_ID + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: "");
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					where, whereArgs);
			break;
		case DAY_FORECAST_SITE_FORECAST_ID:
			segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
			where = SITE_FORECAST_ID + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: "");
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					where, whereArgs);
			break;
		case DAY_FORECAST_DAY_DATE:
			segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
			where = DAY_DATE + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: "");
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					where, whereArgs);
			break;
		case DAY_FORECAST_SUNRISE_TIME:
			segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
			where = SUNRISE_TIME + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: "");
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					where, whereArgs);
			break;
		case DAY_FORECAST_SUNSET_TIME:
			segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
			where = SUNSET_TIME + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')'
								: "");
			count = dbHelper.getWritableDatabase().delete(TABLE_NAME,
					where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		// Observers are notified of the URI given, even when no rows were affected.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}

	@Override
	public int update(Uri url, ContentValues values,
			String where, String[] whereArgs)
	{
		int count;
		// URI matching follows the same rules as in delete. The URI's column condition is always
		// ANDed in front of any caller clause.
		switch (URL_MATCHER.match(url)) 
		{ 
		case DAY_FORECAST:
				count = dbHelper.getWritableDatabase().update(TABLE_NAME,
						values, where, whereArgs);
				break;
		case DAY_FORECAST_ID:
				String segment = url.getPathSegments().get(1);
				where = ID
							+ "="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : "");
				count = dbHelper.getWritableDatabase().update(TABLE_NAME,
						values, where, whereArgs);
				break;
		case DAY_FORECAST_SITE_ID:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				where = SITE_ID
							+ "="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : "");
				count = dbHelper.getWritableDatabase().update(TABLE_NAME,
						values, where, whereArgs);
				break;
		case DAY_FORECAST_SITE_FORECAST_ID:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				where = SITE_FORECAST_ID
							+ "="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : "");
				count = dbHelper.getWritableDatabase().update(TABLE_NAME,
						values, where, whereArgs);
				break;
		case DAY_FORECAST_DAY_DATE:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				where = DAY_DATE
							+ "="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : "");
				count = dbHelper.getWritableDatabase().update(TABLE_NAME,
						values, where, whereArgs);
				break;
		case DAY_FORECAST_SUNRISE_TIME:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				where = SUNRISE_TIME
							+ "="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : "");
				count = dbHelper.getWritableDatabase().update(TABLE_NAME,
						values, where, whereArgs);
				break;
		case DAY_FORECAST_SUNSET_TIME:
				segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
				where = SUNSET_TIME
							+ "="
							+ segment
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : "");
				count = dbHelper.getWritableDatabase().update(TABLE_NAME,
						values, where, whereArgs);
				break;
		default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}

		// This notifies the exact URI updated. Cursors registered on CONTENT_URI still see it,
		// because it lies beneath that URI.
		getContext().getContentResolver().notifyChange(url, null);
		return count;
	}
}
