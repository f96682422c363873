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
import uk.gov.selrara.android.utils.QLog;

/**
 * This is the content provider for sites data.
 */
public class SitesProvider extends ContentProvider {
	
	/**
	 * Name of database table
	 */
	private static final String TABLE_NAME = "sites";
		
	/**
	 * Authority of this provider. Used in Uris handled by this provider.
	 */
	private static final String AUTHORITY = "uk.gov.selrara.android.provider.sitesprovider";
		
	/**
	 * Equivalent to the list view.  A list of all sites.
	 */
	private static final int SITES = 1;
	/**
	 * Equivalent to looking up by a specific _ID.
	 */
	private static final int SITES__ID = 2;
	/**
	 * Lookup by name.
	 */
	private static final int SITES_NAME = 3;
	/**
	 * Lookup by type.
	 */
	private static final int SITES_TYPE = 4;
	/**
	 * Lookup by map zoom.
	 */
	private static final int SITES_MAP_ZOOM = 5;
	/**
	 * Lookup by latitude.
	 */
	private static final int SITES_LATITUDE = 6;
	/**
	 * Lookup by longitude.
	 */
	private static final int SITES_LONGITUDE = 7;
	/**
	 * Lookup by region.
	 */
	private static final int SITES_REGION = 8;
	/**
	 * Lookup by site user selected
	 */
	private static final int SITES_USER_SELECTED = 9;
	/**
	 * Lookup by site current location
	 */
	private static final int SITES_CURRENT_LOCAITON = 10;
	/**
	 * Lookup by site user order
	 */
	private static final int SITES_USER_ORDER = 11;
	/**
	 * Lookup nearest site by long/lat
	 */
	private static final int SITES_NEAREST_SITE = 12;
			
	/**
	 * These column names also serve as URI path segments in the matcher and the field URIs.
	 * Renaming one changes both the column and the URI shape.
	 */
	public static final String _ID = "_id";
	public static final String _COUNT = "_count";
	public static final String NAME = "name";
	public static final String TYPE = "type";
	public static final String MAP_ZOOM = "map_zoom";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String REGION = "region";
	public static final String USER_SELECTED = "user_selected";
	public static final String USER_CURRENT_LOCATION = "current_location";
	public static final String USER_ORDER = "user_order";
	
	/**
	 * Filled once in the static initializer and shared by every query.
	 */
	private static HashMap<String, String> SITES_PROJECTION_MAP;
	
	/**
	 * Global content provider URL
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
	/**
	 * Content Provider URL for closest site search
	 */
	public static final Uri CONTENT_CLOSEST_SITE_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	/**
	 * Content Provider URL reporting current site
	 */
	public static final Uri CURRENT_LOCATION_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + USER_CURRENT_LOCATION);
	
	/**
	 * Content Provider URL for all site data.
	 */
	public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase());
	/**
	 * Content Provider URL for site name data.
	 */
	public static final Uri NAME_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + NAME);
	
	/**
	 * Content Provider URL for site type data.
	 */
	public static final Uri TYPE_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + TYPE);
	
	/**
	 * Content Provider URL for site map zoom data.
	 */
	public static final Uri MAP_ZOOM_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + MAP_ZOOM);
	
	/**
	 * Content Provider URL for site latitude data.
	 */
	public static final Uri LATITUDE_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + LATITUDE);
	
	/**
	 * Content Provider URL for site longitude data.
	 */
	public static final Uri LONGITUDE_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + LONGITUDE);
	
	/**
	 * Content Provider URL for site region data.
	 */
	public static final Uri REGION_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + REGION);
	
	/**
	 * Content Provider URL for site user selected parameter.
	 */
	public static final Uri USER_SELECTED_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + USER_SELECTED);
	
	/**
	 * Content Provider URL for site user order parameter.
	 */
	public static final Uri USER_ORDER_FIELD_CONTENT_URI = Uri.parse("content://" + 
			AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + USER_ORDER);
			
	
	/**
	 * Matcher 
	 */
	private static final UriMatcher URL_MATCHER;
	
	/**
	 * Default column sort order (_id ascending)
	 */
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
        
    /**
     * Set in onCreate. Every database call goes through it.
     */
    private DatabaseHelper dbHelper;
    
    static {
    	// Create and initialize URL matcher.
    	URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Match all sites
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(), SITES);
        // Match site by _ID
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/#", SITES__ID);
        // Matches site by name
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + NAME + "/*", 
        		SITES_NAME);
        // Matches site by type
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + TYPE + "/*", 
        		SITES_TYPE);
        // Matches site by map zoom
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + MAP_ZOOM + "/*", 
        		SITES_MAP_ZOOM);
        // Matches site by latitude
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + LATITUDE + "/*", 
        		SITES_LATITUDE);
        // Matches site by longitude
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + LONGITUDE + "/*", 
        		SITES_LONGITUDE);
        // Matches site by region
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + REGION + "/*", 
        		SITES_REGION);
        // Matches site by user selected flag
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + USER_SELECTED + "/*", 
        		SITES_USER_SELECTED);
        // Matches the current user site
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + USER_CURRENT_LOCATION + "/#", 
        		SITES_CURRENT_LOCAITON);
        // Matches site by user order
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + USER_ORDER + "/*", 
        		SITES_USER_ORDER);
        
        // Matches the closest site
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/" + LONGITUDE + "/*/" + LATITUDE + "/*", 
        		SITES_NEAREST_SITE);
        // Set up which columns and what values in database are returned by content provider.
        SITES_PROJECTION_MAP = new HashMap<String, String>();
        // Keys are the names callers request. Values are the SQL emitted for them.
        SITES_PROJECTION_MAP.put(_ID, _ID);
        // Requesting _count selects the aggregate count(*). The result is then a single summary
        // row instead of one row per site.
        SITES_PROJECTION_MAP.put(_COUNT, "count(*) as " + _COUNT); 
        SITES_PROJECTION_MAP.put(NAME, NAME);
        SITES_PROJECTION_MAP.put(TYPE, TYPE);
        SITES_PROJECTION_MAP.put(MAP_ZOOM, MAP_ZOOM);
        SITES_PROJECTION_MAP.put(LATITUDE, LATITUDE);
        SITES_PROJECTION_MAP.put(LONGITUDE, LONGITUDE);
        SITES_PROJECTION_MAP.put(REGION, REGION);
        SITES_PROJECTION_MAP.put(USER_SELECTED, USER_SELECTED);
        SITES_PROJECTION_MAP.put(USER_CURRENT_LOCATION, USER_CURRENT_LOCATION);
        SITES_PROJECTION_MAP.put(USER_ORDER, USER_ORDER);
    }
    
	@Override
	public boolean onCreate() {
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
		
		// Returning false tells the platform the provider failed to start.
		return (dbHelper != null);
	}
	
	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) 
	{
		Cursor cursor;
		String custQuery = "";
		
        // Constructs a new query builder and sets its projection map
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // Requested columns are rewritten through this map. The builder rejects any column that
        // has no key in it.
        qb.setProjectionMap(SITES_PROJECTION_MAP);
        
        // Choose the table and restriction based on incoming URL
        switch (URL_MATCHER.match(url)) {
        case SITES:
        	qb.setTables(TABLE_NAME);
            break;
        // Segment 0 is "sites", so segment 1 is the numeric id matched by "#".
        case SITES__ID:
            qb.setTables(TABLE_NAME);
            // If the incoming URL is for a single row, you limit the query 
            // results to one row the row whose _id ID corresponds to the 
            // query that you are sending.
            qb.appendWhere(_ID + "=" + url.getPathSegments().get(1));
            break;
        // For field lookups, segment 1 is the field name and segment 2 is the value.
        case SITES_NAME:
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(NAME + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
        	break;
        case SITES_TYPE:
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(TYPE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
        	break;
        case SITES_MAP_ZOOM:
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(MAP_ZOOM + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
        	break;
        case SITES_LATITUDE:
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(LATITUDE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
        	break;
        case SITES_LONGITUDE:
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(LONGITUDE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
        	break;
        case SITES_REGION:
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(REGION + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
        	break;
        case SITES_USER_SELECTED : 
        	qb.setTables(TABLE_NAME);
        	// For this pattern the last segment is segment 2, the same value the other field
        	// lookups read.
        	qb.appendWhere(USER_SELECTED + "=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
        	break;
        case SITES_CURRENT_LOCAITON : 
        	qb.setTables(TABLE_NAME);
        	// The path segment is ignored here. This always selects the row flagged as current
        	// location.
        	qb.appendWhere(USER_CURRENT_LOCATION + " = 1");
        	break;
        case SITES_USER_ORDER : 
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(USER_ORDER + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
        	break;
        case SITES_NEAREST_SITE :
        	// Nearest site by the sum of absolute longitude and latitude differences
        	String lon = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	String lat = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(4));
            // Returns the one row with the smallest sum of absolute longitude and latitude
            // differences. For a site at -1.5, 52.0 and a request for -1.0, 51.0, diff is 0.5 +
            // 1.0 = 1.5. " * " adds every column after diff. This raw query ignores the caller's
            // projection, selection, arguments and sort.
            custQuery = SQLiteQueryBuilder.buildQueryString(false, TABLE_NAME, new String[] { "(abs(longitude - " + lon +") + abs(latitude - " + lat + ")) diff", " * "}, null, null, null, "diff ASC", "1");
        	break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        
        String orderBy;
        // The default sort applies only to the query-builder path. The nearest-site query has its
        // own order.
        if (TextUtils.isEmpty(sort)) {
            orderBy = DEFAULT_SORT_ORDER;
        } else {
            orderBy = sort;
        }
        
        // Apply the query to the underlying database.
        if (TextUtils.isEmpty(custQuery)) {
        	cursor = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null,
            null, orderBy);  
        } else {
        	cursor = dbHelper.getReadableDatabase().rawQuery(custQuery, null);
        }
        
        // Register the contexts ContentResolver to be notified if the cursor result set changes.
        cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
        
        // Return a cursor to the query result.
        return cursor;
	}

	@Override
	public String getType(Uri url)
	{        
        // Only the bare table URI reports the directory type. Every filtered lookup reports the
        // single-item type.
        int match = URL_MATCHER.match(url);
        String mimeType = null;
        switch (match) {
        case SITES:
        	mimeType = "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES__ID:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_NAME:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_TYPE:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_MAP_ZOOM:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_LATITUDE:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_LONGITUDE:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_REGION:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_USER_SELECTED:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_CURRENT_LOCAITON:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        case SITES_USER_ORDER:
        	mimeType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider.sites";
        	break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        return mimeType;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) 
	{
        // Validate the requested uri
        if (URL_MATCHER.match(url) != SITES) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        
        ContentValues values;

        // Copies the caller's values. An empty set is used when none are given.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        
        // Use the dbHelper to insert the new row into the db, this returns the rowID of the new row.
        long rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME, TABLE_NAME, values);
        
        // SQLiteDatabase.insert returns -1 on failure. Any non-positive id is treated as failed.
        if (rowID > 0) {
            // If the insert succeeded, the rowID exists, so create a URI and return it
            // appending the rowId onto the end of the content URI
            Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);
            
            // Notify any observers of the change in the data set.
            getContext().getContentResolver().notifyChange(uri, null);
            
            // return the newly inserted uri.
            return uri;
        }
        
        // If the insert didn't succeed, then the rowID <= 0, throw an exception.
        throw new SQLException("Failed to insert row into " + url);
	}
	
	/**
	 * Inserts a batch of rows all at once
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		int numInserted = 0;
		// Each row is inserted inside one transaction, so all successful rows commit together. An
		// exception, such as an unknown URI thrown by insertImpl, rolls back the whole batch.
		synchronized (dbHelper) {
			// Don't forget to end the transaction when you're done!
			dbHelper.getWritableDatabase().beginTransaction();
			try {
				// A row whose insert fails is not counted, and the batch continues.
				for (ContentValues cv : values) {
					if (insertImpl(dbHelper.getWritableDatabase(), uri, cv) != null) {
						numInserted++;
					}
				}
				dbHelper.getWritableDatabase().setTransactionSuccessful();
			} finally {
				dbHelper.getWritableDatabase().endTransaction();
			}
		}
		// Observers are notified once per batch, and only when at least one row went in.
		if (numInserted > 0)
			notifyChange(uri);
		return numInserted;
	}

	private static Uri insertImpl(SQLiteDatabase writeableDb, Uri uri, ContentValues values) {
		// Validate the requested uri
		if (URL_MATCHER.match(uri) != SITES) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// With no null-column hack, an empty ContentValues cannot be inserted. That row comes back
		// as -1.
		long newRowId = writeableDb.insert(TABLE_NAME, null, values);

		Uri siteUri = null;
		if (newRowId != -1) {
			// The id is appended to the caller's URI. Only the bare table URI gets this far, so it
			// matches CONTENT_URI.
			siteUri = ContentUris.withAppendedId(uri, newRowId);
		}
		return siteUri;
	}
    
    /**
     * Notify all registered observers of a change to the given Uri.
     * @param uri The changed Uri
     */
    protected final void notifyChange(Uri uri) {
        if (uri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
	
	@Override
	public int delete(Uri url, String where, String[] whereArgs)
	{
        int count;
        
        switch (URL_MATCHER.match(url)) {
        case SITES:
        	// A null or empty where deletes every row in the table.
        	count = dbHelper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
        	break;
        case SITES__ID:
        	String segment = url.getPathSegments().get(1);
        	// The caller's clause is wrapped in parentheses, so an OR inside it stays limited to
        	// this id.
        	count = dbHelper.getWritableDatabase().delete(TABLE_NAME, _ID + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        // Notify any observers of the change in the data set.
        getContext().getContentResolver().notifyChange(url, null);

		return count;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs)
	{
        // Starts at 0 so that the current-location path returns 0 when its transaction fails
        // before assigning count.
        int count = 0;
        String pathSegment;
        
        switch (URL_MATCHER.match(url)) {
        case SITES: 
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, where, whereArgs);
        	break;
        case SITES__ID:
        	pathSegment = url.getPathSegments().get(1);
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, _ID + "=" + pathSegment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        	break;
        case SITES_NAME:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, NAME + "=" + pathSegment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        	break;
        case SITES_TYPE:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, TYPE + "=" + pathSegment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        	break;
        case SITES_MAP_ZOOM:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, MAP_ZOOM + "=" + pathSegment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

        	break;
        case SITES_LATITUDE:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, LATITUDE + "=" + pathSegment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

        	break;
        case SITES_LONGITUDE:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, LONGITUDE + "=" + pathSegment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

        	break;
        	
        case SITES_REGION:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, REGION + "=" + pathSegment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

        	break;
        case SITES_USER_SELECTED:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, USER_SELECTED + "=" + pathSegment
        			+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        	break;
        case SITES_CURRENT_LOCAITON:
        	// Only a numeric segment reaches here, because the matcher pattern ends in "#". The
        	// segment is the target row's _id, not a flag value.
        	pathSegment = url.getLastPathSegment();
        	String currentLocationPathSegment = "'" + pathSegment + "'";
        	// Clear the flag on the previous current site and set it on the requested one
        	// within a single transaction.
        	SQLiteDatabase db = dbHelper.getWritableDatabase();
        	
        	// The previous current site is cleared before the new one is set. In the other order
        	// the clear would also reset the row just marked. Both updates commit together or not
        	// at all.
        	db.beginTransaction();
        	
        	try {
        		ContentValues cvDefaultValues = new ContentValues(2);
        		cvDefaultValues.put(SitesProvider.USER_CURRENT_LOCATION, 0);
        		cvDefaultValues.put(SitesProvider.USER_ORDER, 1); 
                db.update(TABLE_NAME, cvDefaultValues, SitesProvider.USER_CURRENT_LOCATION + " = 1", null);
        		
                // These keys are added to the caller's ContentValues object. They override any
                // values the caller supplied for these two columns.
                values.put(SitesProvider.USER_CURRENT_LOCATION, 1);
                values.put(SitesProvider.USER_ORDER, 0); 
                
                count = db.update(TABLE_NAME, values, _ID + " = " + currentLocationPathSegment  
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

                db.setTransactionSuccessful();
        	} catch (Exception e) {
        		QLog.e("Failed to update current location", e);
        	} finally {
        		db.endTransaction();
        	}
        	break;
        case SITES_USER_ORDER:
        	pathSegment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
        	
        	count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, USER_ORDER + "=" + pathSegment
        			+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        	break;
        default :
        	throw new IllegalArgumentException("Unknown URL " + url);
        }
        
        // Observers of the requested URI are notified whatever count is.
        getContext().getContentResolver().notifyChange(url, null);
        
        return count;
	}
}
