/*
 * Exposes the weather_warning SQLite table to other components through content URIs under one
 * authority. A static UriMatcher turns each incoming URI into an integer code: the bare table path
 * means all rows, table/<value> filters on _id, and table/<field>/<value> filters on that one
 * column. query, update and delete switch on that code, build an SQL equality filter from the
 * URI's value and combine it with the caller's own selection, while insert accepts only the table
 * URI. onCreate must obtain the database helper before any other method runs, and each successful
 * write notifies the content resolver so that observing cursors can reload.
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

/**
 * Content provider for maintaining a list of all {@code weather_warning} entities.
 */
public class WeatherWarningProvider extends ContentProvider {

	/**
	 * Authority of this provider
	 */
	private static final String AUTHORITY = "uk.gov.selrara.android.provider.weatherwarningprovider";
	
	/** Table name */
	private static final String TABLE_NAME = "weather_warning";	

	/** Field names */
	public static final String _ID = "_id";
	public static final String WARNING_TEXT = "warning_text";
	public static final String FORECAST_TEXT = "forecast_text";
	public static final String SAFETY_TEXT = "safety_text";
	public static final String WEATHER_TYPE = "weather_type";
	public static final String CREATED_DATE = "created_date";
	public static final String MODIFIED_DATE = "modified_date";
	public static final String VALID_FROM = "valid_from";
	public static final String VALID_TO = "valid_to";
	public static final String WARNING_STATUS = "warning_status";
	public static final String WARNING_LEVEL = "warning_level";
	public static final String WARNING_CLASS = "warning_class";
	public static final String WARNING_LIKELIHOOD = "warning_likelihood";
	public static final String WARNING_IMPACT = "warning_impact";
	/**
	 * warning_id is a column of its own, separate from the _id row key, and can be filtered
	 * through .../weather_warning/warning_id/<value>.
	 */
	public static final String WARNING_ID = "warning_id";

	/** Content URI for the table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    
    /** Content URIs for individual fields */
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	/**
	 * Each field URI ends at the column name, and every matcher pattern for a field needs one more
	 * segment, so the bare URI matches nothing and query, getType, update and delete throw on it.
	 * Callers append the value, for example Uri.withAppendedPath(WARNING_LEVEL_FIELD_CONTENT_URI,
	 * "2") gives .../weather_warning/warning_level/2.
	 */
	public static final Uri WARNING_TEXT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WARNING_TEXT);
	public static final Uri FORECAST_TEXT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + FORECAST_TEXT);
	public static final Uri SAFETY_TEXT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + SAFETY_TEXT);
	public static final Uri WEATHER_TYPE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WEATHER_TYPE);
	public static final Uri CREATED_DATE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + CREATED_DATE);
	public static final Uri MODIFIED_DATE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + MODIFIED_DATE);
	public static final Uri VALID_FROM_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + VALID_FROM);
	public static final Uri VALID_TO_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + VALID_TO);
	public static final Uri WARNING_STATUS_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WARNING_STATUS);
	public static final Uri WARNING_LEVEL_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WARNING_LEVEL);
	public static final Uri WARNING_CLASS_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WARNING_CLASS);
	public static final Uri WARNING_LIKELIHOOD_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WARNING_LIKELIHOOD);
	public static final Uri WARNING_IMPACT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WARNING_IMPACT);
	public static final Uri WARNING_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WARNING_ID);
	
	/** UriMatcher ID for WeatherWarningProvider */
	private static final int WEATHER_WARNING = 1;
	/**
	 * Matched by the table name followed by any single segment, which query, update and delete
	 * read as an _id value.
	 */
	private static final int WEATHER_WARNING__ID = 2;
	private static final int WEATHER_WARNING_WARNING_TEXT = 3;
	private static final int WEATHER_WARNING_FORECAST_TEXT = 4;
	private static final int WEATHER_WARNING_SAFETY_TEXT = 5;
	private static final int WEATHER_WARNING_WEATHER_TYPE = 6;
	private static final int WEATHER_WARNING_CREATED_DATE = 7;
	private static final int WEATHER_WARNING_MODIFIED_DATE = 8;
	private static final int WEATHER_WARNING_VALID_FROM = 9;
	private static final int WEATHER_WARNING_VALID_TO = 10;
	private static final int WEATHER_WARNING_WARNING_STATUS = 11;
	private static final int WEATHER_WARNING_WARNING_LEVEL = 12;
	private static final int WEATHER_WARNING_WARNING_CLASS = 13;
	private static final int WEATHER_WARNING_WARNING_LIKELIHOOD = 14;
	private static final int WEATHER_WARNING_WARNING_IMPACT = 15;
	/**
	 * Codes 3 to 16 each stand for one column filter, and the column always sits at path index 1
	 * with its value at index 2.
	 */
	private static final int WEATHER_WARNING_WARNING_ID = 16;
	
	/** UriMatcher for WeatherWarningProvider */
	private static final UriMatcher URL_MATCHER;
	
	/** The standard projection map for the table */	
	private static HashMap<String, String> WEATHER_WARNING_PROJECTION_MAP;
	
	/** The default sort order for the table */
	public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
	
	/**
	 * Set once in onCreate and used by every query and write, so none of them can run before
	 * onCreate has succeeded.
	 */
	private DatabaseHelper dbHelper;

	/**
	 * Initialise the static URL_MATCHER which maps content URIs to operations
	 */
	static {
		// The root carries NO_MATCH, so a URI with just the authority and no table segment falls
		// to the default branch of every switch.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The field patterns are added before the single-segment wildcard below. UriMatcher walks
		// each path segment through the patterns in the order they were added and keeps the first
		// that fits, so the literal field names must come first or the wildcard would claim that
		// segment.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WARNING_ID + "/*", WEATHER_WARNING_WARNING_ID );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(), WEATHER_WARNING );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WARNING_TEXT + "/*", WEATHER_WARNING_WARNING_TEXT );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + FORECAST_TEXT + "/*", WEATHER_WARNING_FORECAST_TEXT );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + SAFETY_TEXT + "/*", WEATHER_WARNING_SAFETY_TEXT );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WEATHER_TYPE + "/*", WEATHER_WARNING_WEATHER_TYPE );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + CREATED_DATE + "/*", WEATHER_WARNING_CREATED_DATE );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + MODIFIED_DATE + "/*", WEATHER_WARNING_MODIFIED_DATE );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + VALID_FROM + "/*", WEATHER_WARNING_VALID_FROM );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + VALID_TO + "/*", WEATHER_WARNING_VALID_TO );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WARNING_STATUS + "/*", WEATHER_WARNING_WARNING_STATUS );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WARNING_LEVEL + "/*", WEATHER_WARNING_WARNING_LEVEL );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WARNING_CLASS + "/*", WEATHER_WARNING_WARNING_CLASS );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WARNING_LIKELIHOOD + "/*", WEATHER_WARNING_WARNING_LIKELIHOOD );
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + WARNING_IMPACT + "/*", WEATHER_WARNING_WARNING_IMPACT );
		// The wildcard is added last, so a segment such as 42 reaches it only after every literal
		// field name has been tried. Example: .../weather_warning/42 gives code 2. But
		// .../weather_warning/warning_text with no third segment stops at the literal node, which
		// has no code, so the matcher reports no match instead of falling back to this wildcard.
		URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/*", WEATHER_WARNING__ID );
		
		// Initialise standard projection map 
		WEATHER_WARNING_PROJECTION_MAP = new HashMap<String, String>();
		// Every column maps to itself, so requested names pass through unchanged. The builder uses
		// this map only for whole-table queries, because the other cases never set it.
		WEATHER_WARNING_PROJECTION_MAP.put(_ID, _ID);
		WEATHER_WARNING_PROJECTION_MAP.put(WARNING_TEXT, WARNING_TEXT);
		WEATHER_WARNING_PROJECTION_MAP.put(FORECAST_TEXT, FORECAST_TEXT);
		WEATHER_WARNING_PROJECTION_MAP.put(SAFETY_TEXT, SAFETY_TEXT);
		WEATHER_WARNING_PROJECTION_MAP.put(WEATHER_TYPE, WEATHER_TYPE);
		WEATHER_WARNING_PROJECTION_MAP.put(CREATED_DATE, CREATED_DATE);
		WEATHER_WARNING_PROJECTION_MAP.put(MODIFIED_DATE, MODIFIED_DATE);
		WEATHER_WARNING_PROJECTION_MAP.put(VALID_FROM, VALID_FROM);
		WEATHER_WARNING_PROJECTION_MAP.put(VALID_TO, VALID_TO);
		WEATHER_WARNING_PROJECTION_MAP.put(WARNING_STATUS, WARNING_STATUS);
		WEATHER_WARNING_PROJECTION_MAP.put(WARNING_LEVEL, WARNING_LEVEL);
		WEATHER_WARNING_PROJECTION_MAP.put(WARNING_CLASS, WARNING_CLASS);
		WEATHER_WARNING_PROJECTION_MAP.put(WARNING_LIKELIHOOD, WARNING_LIKELIHOOD);
		WEATHER_WARNING_PROJECTION_MAP.put(WARNING_IMPACT, WARNING_IMPACT);
		WEATHER_WARNING_PROJECTION_MAP.put(WARNING_ID, WARNING_ID);
	}
	
	// Helper ContentProvider methods -------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 *
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// The boolean result tells the system whether the provider started; returning false when
		// no helper comes back leaves the provider unusable.
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
		return (dbHelper != null);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
	    // A new builder per call keeps the table, filter and projection map of one request from
	    // leaking into the next.
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	    // Values taken from the URL are escaped before being placed in the SQL
	    switch (URL_MATCHER.match(url)) {
	    // The whole-table case adds no row filter, so only the caller's selection limits the rows.
	    case WEATHER_WARNING:
	        qb.setTables(TABLE_NAME);
	        qb.setProjectionMap(WEATHER_WARNING_PROJECTION_MAP);
	        break;
	    case WEATHER_WARNING__ID:
	        qb.setTables(TABLE_NAME);
	        // Path segments of .../weather_warning/7 are [weather_warning, 7], so index 1 is the
	        // id. A digit-only value such as 7 is inlined as _id=7, while anything else, such as
	        // a'b, is quoted by sqlEscapeString to _id='a''b'.
	        String idSegment = url.getPathSegments().get(1);
	        qb.appendWhere(_ID + "=" + (TextUtils.isDigitsOnly(idSegment) ? idSegment : DatabaseUtils.sqlEscapeString(idSegment)));
	        break;
	    case WEATHER_WARNING_WARNING_TEXT:
	        qb.setTables(TABLE_NAME);
	        // For .../weather_warning/warning_text/Flood, segments are [weather_warning,
	        // warning_text, Flood]. Index 2 is the value, already URL-decoded by getPathSegments,
	        // and it is quoted to give warning_text='Flood'. Every field case below follows this
	        // shape with its own column.
	        qb.appendWhere(WARNING_TEXT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_FORECAST_TEXT:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(FORECAST_TEXT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_SAFETY_TEXT:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(SAFETY_TEXT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_WEATHER_TYPE:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(WEATHER_TYPE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_CREATED_DATE:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(CREATED_DATE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_MODIFIED_DATE:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(MODIFIED_DATE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_VALID_FROM:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(VALID_FROM + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_VALID_TO:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(VALID_TO + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_WARNING_STATUS:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(WARNING_STATUS + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_WARNING_LEVEL:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(WARNING_LEVEL + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_WARNING_CLASS:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(WARNING_CLASS + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_WARNING_LIKELIHOOD:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(WARNING_LIKELIHOOD + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_WARNING_IMPACT:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(WARNING_IMPACT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    case WEATHER_WARNING_WARNING_ID:
	        qb.setTables(TABLE_NAME);
	        qb.appendWhere(WARNING_ID + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
	        break;
	    // Reached for URIs the matcher rejects, including bare field URIs, so callers get an
	    // exception rather than an unfiltered cursor.
	    default:
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }

	    // If no sort order is specified use the default
	    String orderBy;
	    // isEmpty treats null and "" alike, so both fall back to ascending _id order.
	    if (TextUtils.isEmpty(sort)) {
	        orderBy = DEFAULT_SORT_ORDER;
	    } else {
	        orderBy = sort;
	    }

	    // Get the database and normal projection query
	    SQLiteDatabase db = dbHelper.getReadableDatabase();
	    // No GROUP BY or HAVING is used. SQLiteQueryBuilder joins the filter appended above and
	    // the caller's selection with AND, so a URI filter can only narrow the caller's rows,
	    // never widen them.
	    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

	    // Tell the cursor what uri to watch, for the content resolver to observe
	    c.setNotificationUri(getContext().getContentResolver(), url);
	    return c;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri url) {
	    // Only the table URI is reported as a directory type. Every other matched URI, the _id
	    // form and each field filter alike, gets the single-item type, and unmatched URIs throw.
	    switch (URL_MATCHER.match(url)) {
	    case WEATHER_WARNING:
            // The returned MIME string uses the dir form for the table URI.
            return "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider.weather_warning";
	    case WEATHER_WARNING__ID:
	    case WEATHER_WARNING_WARNING_TEXT:
	    case WEATHER_WARNING_FORECAST_TEXT:
	    case WEATHER_WARNING_SAFETY_TEXT:
	    case WEATHER_WARNING_WEATHER_TYPE:
	    case WEATHER_WARNING_CREATED_DATE:
	    case WEATHER_WARNING_MODIFIED_DATE:
	    case WEATHER_WARNING_VALID_FROM:
	    case WEATHER_WARNING_VALID_TO:
	    case WEATHER_WARNING_WARNING_STATUS:
	    case WEATHER_WARNING_WARNING_LEVEL:
	    case WEATHER_WARNING_WARNING_CLASS:
	    case WEATHER_WARNING_WARNING_LIKELIHOOD:
	    case WEATHER_WARNING_WARNING_IMPACT:
	    case WEATHER_WARNING_WARNING_ID:
            // The returned MIME string uses the item form, shared by the _id URI and all
            // field-filter URIs.
            return "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.weather_warning";
	    default:
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
	    // Working on a copy means the caller's ContentValues is never altered here, and a null
	    // argument still gives insert a usable, empty set of values.
	    ContentValues values;
	    if (initialValues != null) {
	        values = new ContentValues(initialValues);
	    } else {
	        values = new ContentValues();
	    }
	    
	    // Any URI except the bare table path throws, so rows can't be inserted through the _id or
	    // field-filter URIs.
	    switch (URL_MATCHER.match(url)) {
	    case WEATHER_WARNING:
		    // SQLiteDatabase.insert returns -1 on failure, and the second argument is the
		    // null-column hack it needs only when values is empty.
		    long rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME, TABLE_NAME, values);
		    if (rowID > 0) {
		        Uri warningUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
		        // The change is announced on the new row's URI, which observers of the table URI
		        // with descendant notification also receive.
		        getContext().getContentResolver().notifyChange(warningUri, null);
		        return warningUri;
		    }
		    break;

	    default:
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }
	    
	    // Reached only when the insert returned no positive row id; unknown URIs already threw in
	    // the switch.
	    throw new SQLException("Failed to insert row into " + url);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
	    // count holds the number of rows SQLite removed, which is returned after notifying
	    // observers.
	    int count;
	    switch (URL_MATCHER.match(url)) {
	    case WEATHER_WARNING:
	    	// A null or empty where removes every row of the table.
	    	count = dbHelper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
	        break;
	    case WEATHER_WARNING__ID:
		    // Digit-only ids are inlined bare and others are quoted, as in query, so _id=5 and
		    // _id='x' are both valid SQL.
		    String segment1 = url.getPathSegments().get(1);
		    if (!TextUtils.isDigitsOnly(segment1)) {
		        segment1 = DatabaseUtils.sqlEscapeString(segment1);
		    }
		    // The caller's clause is wrapped in parentheses so its own OR terms can't escape the
		    // id filter. Example: id 5 with where "valid_to < ? OR warning_level = ?" becomes
		    // _id=5 AND (valid_to < ? OR warning_level = ?), and whereArgs still bind in order.
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, _ID + "=" + segment1 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_TEXT:
	    	// The value at path index 2 is quoted before concatenation. Each field case below
	    	// builds warning_text-style filters the same way, for its own column.
	    	String segment2 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WARNING_TEXT + "=" + segment2 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_FORECAST_TEXT:
	    	String segment3 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, FORECAST_TEXT + "=" + segment3 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_SAFETY_TEXT:
	    	String segment4 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, SAFETY_TEXT + "=" + segment4 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WEATHER_TYPE:
	    	String segment5 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WEATHER_TYPE + "=" + segment5 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_CREATED_DATE:
	    	String segment6 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, CREATED_DATE + "=" + segment6 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_MODIFIED_DATE:
	    	String segment7 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, MODIFIED_DATE + "=" + segment7 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_VALID_FROM:
	    	String segment8 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, VALID_FROM + "=" + segment8 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_VALID_TO:
	    	String segment9 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, VALID_TO + "=" + segment9 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_STATUS:
	    	String segment10 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WARNING_STATUS + "=" + segment10 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_LEVEL:
	    	String segment11 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WARNING_LEVEL + "=" + segment11 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_CLASS:
	    	String segment12 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WARNING_CLASS + "=" + segment12 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_LIKELIHOOD:
	    	String segment13 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WARNING_LIKELIHOOD + "=" + segment13 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_IMPACT:
	    	String segment14 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WARNING_IMPACT + "=" + segment14 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_ID:
	    	String segment15 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
		    count = dbHelper.getWritableDatabase().delete(TABLE_NAME, WARNING_ID + "=" + segment15 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    default:
	        // Unmatched URIs throw before any database work or notification happens.
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }
	
	    // Observers are notified on the URI that was passed in, even when count is zero.
	    getContext().getContentResolver().notifyChange(url, null);
	    return count;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
	    // count holds the number of rows SQLite changed, with the same URI-to-filter rules as
	    // delete.
	    int count;
	    switch (URL_MATCHER.match(url)) {
	    case WEATHER_WARNING:
	    	// values is passed straight through without a copy, and a null or empty where updates
	    	// every row.
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, where, whereArgs);
	        break;
	    case WEATHER_WARNING__ID:
		    // The same digit-only check as in delete: 5 stays bare, and text is quoted.
		    String segment1 = url.getPathSegments().get(1);
		    if (!TextUtils.isDigitsOnly(segment1)) {
		        segment1 = DatabaseUtils.sqlEscapeString(segment1);
		    }
	    	// Parenthesising the caller's clause keeps the _id filter binding on every matched
	    	// row. Example: id 5 with where "warning_status = ?" becomes _id=5 AND (warning_status
	    	// = ?).
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, _ID + "=" + segment1 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_TEXT:
	    	// Each field case quotes the URI value and then ANDs it with the caller's
	    	// parenthesised where before updating.
	    	String segment2 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WARNING_TEXT + "=" + segment2 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_FORECAST_TEXT:
	    	String segment3 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, FORECAST_TEXT + "=" + segment3 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_SAFETY_TEXT:
	    	String segment4 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, SAFETY_TEXT + "=" + segment4 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WEATHER_TYPE:
	    	String segment5 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WEATHER_TYPE + "=" + segment5 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_CREATED_DATE:
	    	String segment6 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, CREATED_DATE + "=" + segment6 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_MODIFIED_DATE:
	    	String segment7 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, MODIFIED_DATE + "=" + segment7 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_VALID_FROM:
	    	String segment8 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, VALID_FROM + "=" + segment8 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_VALID_TO:
	    	String segment9 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, VALID_TO + "=" + segment9 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_STATUS:
	    	String segment10 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WARNING_STATUS + "=" + segment10 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_LEVEL:
	    	String segment11 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WARNING_LEVEL + "=" + segment11 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_CLASS:
	    	String segment12 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WARNING_CLASS + "=" + segment12 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_LIKELIHOOD:
	    	String segment13 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WARNING_LIKELIHOOD + "=" + segment13 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_IMPACT:
	    	String segment14 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WARNING_IMPACT + "=" + segment14 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    case WEATHER_WARNING_WARNING_ID:
	    	String segment15 = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, WARNING_ID + "=" + segment15 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
	        break;
	    default:
	        // Unknown URIs throw before any update or notification.
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }

	    // As in delete, the notification uses the request URI, so cursors queried on that URI or
	    // on a parent of it are told to reload.
	    getContext().getContentResolver().notifyChange(url, null);
	    return count;
	}
}
