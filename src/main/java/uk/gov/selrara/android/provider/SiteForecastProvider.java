/*
 * Exposes the site_forecast SQLite table through Android's ContentProvider interface, turning
 * content URLs into SQL conditions. A static UriMatcher maps each URL to an integer code, and
 * query, getType, insert, delete and update each switch on that code. Per-column URLs add a
 * "column equals quoted last segment" condition, which is ANDed with any selection the caller
 * passes. Unmatched URLs throw IllegalArgumentException. All database access goes through the
 * DatabaseHelper set in onCreate, and writes notify the content resolver so cursors from query can
 * refresh.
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

public class SiteForecastProvider extends ContentProvider {

	/**
	 * Host part of every URL this provider answers; the matcher entries and all public URIs below
	 * are built from it.
	 */
	private static final String AUTHORITY = "uk.gov.selrara.android.provider.siteforecastprovider";
    
    /**
     * Used both as the SQL table name and as the first path segment; it is already lowercase, so
     * the toLowerCase calls below leave it unchanged.
     */
    private static final String TABLE_NAME = "site_forecast";
    
    /**
     * Bare table URL, matched as SITE_FORECAST; query also registers every cursor it returns for
     * change notifications on this URL.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
    
    public static final String _ID = "_id";
    /**
     * Same string as CONTENT_URI; appending a numeric id to it, as insert does with
     * ContentUris.withAppendedId, gives the SITE_FORECAST__ID form.
     */
    public static final Uri _ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase());
    
    public static final String SITE_ID = "site_id";
    /**
     * A prefix only: the matcher needs one more segment holding the value, e.g.
     * .../site_forecast/site_id/3772, so a request to this URI itself matches nothing.
     */
    public static final Uri SITE_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + SITE_ID);    
      
    /**
     * No field URI is declared for this column, although the matcher and query accept
     * site_forecast/feels_like_temperature_unit/<value>.
     */
    public static final String FEELS_LIKE_TEMPERATURE_UNIT = "feels_like_temperature_unit";
    
    public static final String WIND_GUST_UNIT = "wind_gust_unit";
    /**
     * Like the other *_FIELD_CONTENT_URI constants, callers append the wanted value as one extra
     * path segment, e.g. with Uri.withAppendedPath.
     */
    public static final Uri WIND_GUST_UNIT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WIND_GUST_UNIT);    
    
    public static final String PRESSURE_UNIT = "pressure_unit";
    public static final Uri PRESSURE_UNIT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + PRESSURE_UNIT);    
    
    public static final String SCREEN_RELATIVE_HUMIDITY_UNIT = "screen_relative_humidity_unit";
    public static final Uri SCREEN_RELATIVE_HUMIDITY_UNIT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + SCREEN_RELATIVE_HUMIDITY_UNIT);    
    
    public static final String TEMPERATURE_UNIT = "temperature_unit";
    public static final Uri TEMPERATURE_UNIT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + TEMPERATURE_UNIT);    
    
    public static final String VISIBILITY_UNIT = "visibility_unit";
    public static final Uri VISIBILITY_UNIT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + VISIBILITY_UNIT);    
    
    public static final String WIND_DIRECTION_UNIT = "wind_direction_unit";
    public static final Uri WIND_DIRECTION_UNIT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WIND_DIRECTION_UNIT);    
    
    public static final String WIND_SPEED_UNIT = "wind_speed_unit";
    public static final Uri WIND_SPEED_UNIT_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + WIND_SPEED_UNIT);    
 
    /**
     * query accepts data_date URLs, while delete and update have no case for them and throw
     * IllegalArgumentException.
     */
    public static final String DATA_DATE = "data_date";
    public static final Uri DATA_DATE_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/" + DATA_DATE);    
    
    /**
     * Applied by query whenever the caller's sort is null or empty.
     */
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
                     
    /**
     * Set once in onCreate and shared by every CRUD method, each of which asks it for a readable
     * or writable database per call.
     */
    private DatabaseHelper dbHelper;
    
    /**
     * Returns UriMatcher.NO_MATCH (-1) for any unregistered URL, which lands in the default branch
     * of each switch.
     */
    private static final UriMatcher URL_MATCHER;
    
    // URL_MATCHER returns one of these values depending on the URL
    private static final int SITE_FORECAST = 1;
    /**
     * Codes only need to be distinct; each is registered once in the static block below and
     * handled by the switches.
     */
    private static final int SITE_FORECAST__ID = 2;        
    private static final int SITE_FORECAST_SITE_ID = 3;    
    private static final int SITE_FORECAST_FEELS_LIKE_TEMPERATURE_UNIT = 4;
    private static final int SITE_FORECAST_WIND_GUST_UNIT = 5;    
    private static final int SITE_FORECAST_PRESSURE_UNIT = 6;
    private static final int SITE_FORECAST_SCREEN_RELATIVE_HUMIDITY_UNIT = 7;        
    private static final int SITE_FORECAST_TEMPERATURE_UNIT = 8;
    private static final int SITE_FORECAST_VISIBILITY_UNIT = 9;
    private static final int SITE_FORECAST_WIND_DIRECTION_UNIT = 10;    
    private static final int SITE_FORECAST_WIND_SPEED_UNIT = 11;
    private static final int SITE_FORECAST_DATA_DATE = 12;

    static {
        // NO_MATCH as the root code means paths that are not registered yield NO_MATCH rather than
        // a valid code.
        URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase(), 
            SITE_FORECAST);
        
        // "#" matches one segment of digits only, so site_forecast/42 maps here while
        // site_forecast/abc matches nothing.
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/#", 
            SITE_FORECAST__ID);
        
        // "*" matches exactly one segment of any text, so site_forecast/site_id/A matches but
        // site_forecast/site_id alone or with two more segments does not.
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + SITE_ID + "/*", 
            SITE_FORECAST_SITE_ID);
        
        // Each column pattern starts with a distinct literal column segment, and since "#" takes
        // digits only, none of these collide with the row-id pattern.
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + FEELS_LIKE_TEMPERATURE_UNIT + "/*", 
            SITE_FORECAST_FEELS_LIKE_TEMPERATURE_UNIT);
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + WIND_GUST_UNIT + "/*", 
            SITE_FORECAST_WIND_GUST_UNIT);        
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + PRESSURE_UNIT + "/*", 
            SITE_FORECAST_PRESSURE_UNIT);        
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + SCREEN_RELATIVE_HUMIDITY_UNIT + "/*", 
            SITE_FORECAST_SCREEN_RELATIVE_HUMIDITY_UNIT);        
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + TEMPERATURE_UNIT + "/*", 
            SITE_FORECAST_TEMPERATURE_UNIT);        
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + VISIBILITY_UNIT + "/*", 
            SITE_FORECAST_VISIBILITY_UNIT);        
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + WIND_DIRECTION_UNIT + "/*", 
            SITE_FORECAST_WIND_DIRECTION_UNIT);        
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + WIND_SPEED_UNIT + "/*", 
            SITE_FORECAST_WIND_SPEED_UNIT);        
        
        URL_MATCHER.addURI(
            AUTHORITY, 
            TABLE_NAME.toLowerCase() + "/" + DATA_DATE + "/*", 
            SITE_FORECAST_DATA_DATE);        
    }

    
    /**
     * Maps each exposed column name to itself; query installs it only for the bare table URL.
     */
    private static HashMap<String, String> SITE_FORECAST_PROJECTION_MAP;
    
    static {
    	
    	// A new column must be added here as well as declared above: on the bare table URL the
    	// query builder rejects projection columns absent from the map, and a null projection
    	// selects the map's values.
    	SITE_FORECAST_PROJECTION_MAP = new HashMap<String, String>();
    	SITE_FORECAST_PROJECTION_MAP.put(_ID, _ID);
    	SITE_FORECAST_PROJECTION_MAP.put(SITE_ID, SITE_ID);    	
    	SITE_FORECAST_PROJECTION_MAP.put(FEELS_LIKE_TEMPERATURE_UNIT, FEELS_LIKE_TEMPERATURE_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(WIND_GUST_UNIT, WIND_GUST_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(PRESSURE_UNIT, PRESSURE_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(SCREEN_RELATIVE_HUMIDITY_UNIT, SCREEN_RELATIVE_HUMIDITY_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(TEMPERATURE_UNIT, TEMPERATURE_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(VISIBILITY_UNIT, VISIBILITY_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(WIND_DIRECTION_UNIT, WIND_DIRECTION_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(WIND_SPEED_UNIT, WIND_SPEED_UNIT);    	
    	SITE_FORECAST_PROJECTION_MAP.put(DATA_DATE, DATA_DATE);    	
    }
    

	@Override
	public boolean onCreate() {
		
		// A null helper makes onCreate report failure below.
		dbHelper = DatabaseHelper.getInstance(getContext(), true);
        
        // Returning false tells the platform the provider failed to start.
        return dbHelper != null;
	}

	@Override
	public Cursor query(
		Uri url, 
		String[] projection, 
		String selection, 
		String[] selectionArgs,
        String sort) {

		// Built fresh per call; it holds the table, optional projection map and the fixed
		// condition that the caller's selection is ANDed with.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
        switch (URL_MATCHER.match(url)) {
        
        case SITE_FORECAST:
			qb.setTables(TABLE_NAME);  
			qb.setProjectionMap(SITE_FORECAST_PROJECTION_MAP);
			break;
			
        // Segments here are [site_forecast, 42], so index 1 is the id; it goes into SQL unquoted,
        // relying on the "#" pattern having matched digits.
        case SITE_FORECAST__ID:
        	qb.setTables(TABLE_NAME);
        	qb.appendWhere(_ID + "=" + url.getPathSegments().get(1));
			break;
			
		case SITE_FORECAST_SITE_ID:
			qb.setTables(TABLE_NAME);
			// getLastPathSegment equals segment 2 here, because the pattern has exactly three
			// segments; sqlEscapeString quotes the value and doubles inner quotes, so O'Hare
			// becomes site_id='O''Hare'.
			qb.appendWhere(SITE_ID + "=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
			break;		    
		
		case SITE_FORECAST_FEELS_LIKE_TEMPERATURE_UNIT:
			qb.setTables(TABLE_NAME);
			// Segment 2 is the value after the table and column segments; the column cases below
			// use the same shape with a different column.
			qb.appendWhere(FEELS_LIKE_TEMPERATURE_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_WIND_GUST_UNIT:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(WIND_GUST_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_PRESSURE_UNIT:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(PRESSURE_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_SCREEN_RELATIVE_HUMIDITY_UNIT:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(SCREEN_RELATIVE_HUMIDITY_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_TEMPERATURE_UNIT:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(TEMPERATURE_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_VISIBILITY_UNIT:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(VISIBILITY_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_WIND_DIRECTION_UNIT:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(WIND_DIRECTION_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_WIND_SPEED_UNIT:
			qb.setTables(TABLE_NAME);
			qb.appendWhere(WIND_SPEED_UNIT + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));
			break;		    
		
		case SITE_FORECAST_DATA_DATE:
			qb.setTables(TABLE_NAME);			
			qb.appendWhere(DATA_DATE + "=" + DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2)));			
			break;
					
        // Reached for NO_MATCH and for any code without a case here.
        default:
        	throw new IllegalArgumentException("Unknown URL " + url); 
	    }
        
        String orderBy;
        // TextUtils.isEmpty is true for both null and "", so either gives "_id ASC".
        if (TextUtils.isEmpty(sort)) {
            orderBy = DEFAULT_SORT_ORDER;
        } else {
            orderBy = sort;
        }
        
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No GROUP BY or HAVING; e.g. URL .../temperature_unit/C with selection "site_id=?" gives
		// WHERE (temperature_unit='C') AND (site_id=?).
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Every cursor watches CONTENT_URI whatever URL was queried; the registration covers
		// descendant URLs, so changes notified on row or column URLs beneath it also reach the
		// cursor.
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		
		return c;
	}

	/**
	 * Only the bare table URL reports the dir type,
	 * vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider.site_forecast; every other
	 * matched URL reports the item type. Unmatched URLs throw.
	 */
	@Override
	public String getType(Uri url) {
		
		String contentItemType;
		
        switch (URL_MATCHER.match(url)) {
        case SITE_FORECAST:
        	contentItemType = "vnd.android.cursor.dir/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST__ID:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_SITE_ID:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_FEELS_LIKE_TEMPERATURE_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_WIND_GUST_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_PRESSURE_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_SCREEN_RELATIVE_HUMIDITY_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_TEMPERATURE_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_VISIBILITY_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_WIND_DIRECTION_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break;
        	
        case SITE_FORECAST_WIND_SPEED_UNIT:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break; 
        	
        case SITE_FORECAST_DATA_DATE:
        	contentItemType = "vnd.android.cursor.item/vnd.uk.gov.selrara.android.provider." + TABLE_NAME;
        	break; 	
        	
        default:
            throw new IllegalArgumentException("Unknown URL " + url); 
        }
        
        return contentItemType;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
	    
		// A null argument becomes an empty ContentValues so the database insert always receives an
		// object.
		ContentValues values;
	    if (initialValues != null) {
	        values = new ContentValues(initialValues);
	    } else {
	        values = new ContentValues();
	    }
	
	    Uri insertUrl;
	    
	    // Only the bare table URL accepts inserts; row-id or column URLs throw.
	    switch(URL_MATCHER.match(url)) {
	    	
	    case SITE_FORECAST:	
	        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
	        long rowID = dbHelper.getWritableDatabase().insert(TABLE_NAME, TABLE_NAME, values);
	        // Any non-positive id, including -1, is treated as a failed insert and reported as
	        // SQLException.
	        if (rowID > 0) {
	            // E.g. row 17 gives .../site_forecast/17, which matches the SITE_FORECAST__ID
	            // pattern.
	            insertUrl = ContentUris.withAppendedId(CONTENT_URI, rowID);
	            // Notifies the new row's URL; cursors watching CONTENT_URI hear it because that
	            // URL lies beneath it.
	            getContext().getContentResolver().notifyChange(insertUrl, null);
	        } else {
				throw new SQLException("Failed to insert row into " + url);	        	
	        }
	    	break;
	    	
	    default:
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }
	
	    return insertUrl;
	}

	/**
	 * Handles the bare table, row-id, site and most per-column URLs; feels-like-temperature and
	 * data-date URLs have no case here and throw.
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		
	    int count;
	    String rowId;
	    String additionalWhere;
	    
	    switch(URL_MATCHER.match(url)) {
	    
	    case SITE_FORECAST:
	        // A null or empty where deletes every row; the returned count is the number of rows
	        // removed.
	        count = dbHelper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);
	        break;
	    	
	    case SITE_FORECAST__ID:
	   		// Inserted into SQL unquoted, relying on the "#" pattern having matched digits.
	   		rowId = url.getPathSegments().get(1);
	        // E.g. .../site_forecast/42 with where "site_id=?" gives "_id=42 AND (site_id=?)"; the
	        // parentheses keep an OR in the caller's clause from widening the id condition.
	        count = dbHelper.getWritableDatabase().delete(
	    		TABLE_NAME, 
	    		_ID + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
	    		whereArgs);
	        break;
	        
	    case SITE_FORECAST_SITE_ID:
	    	// The path value is quoted by sqlEscapeString before concatenation; the caller's where
	    	// and whereArgs are appended and bound as in the row-id case.
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				SITE_ID + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    // Each column case repeats the site-id pattern: quoted segment 2 as the column value,
	    // ANDed with the caller's parenthesised where.
	    case SITE_FORECAST_WIND_GUST_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				WIND_GUST_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    case SITE_FORECAST_PRESSURE_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				PRESSURE_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    case SITE_FORECAST_SCREEN_RELATIVE_HUMIDITY_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				SCREEN_RELATIVE_HUMIDITY_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    case SITE_FORECAST_TEMPERATURE_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				TEMPERATURE_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    case SITE_FORECAST_VISIBILITY_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				VISIBILITY_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    case SITE_FORECAST_WIND_DIRECTION_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				WIND_DIRECTION_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    case SITE_FORECAST_WIND_SPEED_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	        count = dbHelper.getWritableDatabase().delete(
    			TABLE_NAME, 
				WIND_SPEED_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	        break;
	        
	    default:
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }
	
	    // Notifies the request URL even when count is 0; cursors from query watch CONTENT_URI and
	    // its descendants, so they hear this change.
	    getContext().getContentResolver().notifyChange(url, null);
	    return count;
	}

	/**
	 * Accepts the same URL set as delete, again without feels-like-temperature or data-date cases,
	 * and returns the number of rows changed.
	 */
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		
	    int count;
	    String rowId;
	    String additionalWhere;
	    
	    switch(URL_MATCHER.match(url)) {
	    
	    case SITE_FORECAST:
	        // A null or empty where applies values to every row of the table.
	        count = dbHelper.getWritableDatabase().update(TABLE_NAME, values, where, whereArgs);
	        break;
	        
	    case SITE_FORECAST__ID:
	    	// Taken from the "#" segment, so it is digits and is placed unquoted in the condition.
	    	rowId = url.getPathSegments().get(1);
	        // E.g. .../site_forecast/42 with where "data_date=?" updates rows matching "_id=42 AND
	        // (data_date=?)".
	        count = dbHelper.getWritableDatabase().update(
	        	TABLE_NAME, 
	        	values, 
	        	_ID + "=" + rowId + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
	        	whereArgs);
	        break;
	        
	    case SITE_FORECAST_SITE_ID:
	    	// Quoted by sqlEscapeString, so a value such as A'B becomes 'A''B' inside the
	    	// condition.
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				SITE_ID + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    // Column cases below follow the same shape as the site-id case, differing only in the
	    // column compared.
	    case SITE_FORECAST_WIND_GUST_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				WIND_GUST_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    case SITE_FORECAST_PRESSURE_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				PRESSURE_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    case SITE_FORECAST_SCREEN_RELATIVE_HUMIDITY_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				SCREEN_RELATIVE_HUMIDITY_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    case SITE_FORECAST_TEMPERATURE_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				TEMPERATURE_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    case SITE_FORECAST_VISIBILITY_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				VISIBILITY_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    case SITE_FORECAST_WIND_DIRECTION_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				WIND_DIRECTION_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    case SITE_FORECAST_WIND_SPEED_UNIT:
	    	additionalWhere = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));
	    	count = dbHelper.getWritableDatabase().update(
				TABLE_NAME, 
				values, 
				WIND_SPEED_UNIT + "=" + additionalWhere + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
				whereArgs);
	    	break;
	        
	    default:
	        throw new IllegalArgumentException("Unknown URL " + url);
	    }
	
	    // As in delete, the request URL is notified even if no rows changed.
	    getContext().getContentResolver().notifyChange(url, null);
	    return count;
	}
}
