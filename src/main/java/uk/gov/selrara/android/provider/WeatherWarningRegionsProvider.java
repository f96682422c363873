/*
 * Content provider over the weather_warning_regions table, reached through URIs for the whole
 * table, a numeric _id, an exact weather_warning_id or region_effected value, and a substring
 * match on region_effected. query turns the matched URI into a SQLiteQueryBuilder restriction,
 * insert accepts only the bare table URI, and delete and update handle every pattern except the
 * substring search. The database comes from the DatabaseHelper instance fetched in onCreate.
 * Writes notify observers of the URI they used.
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
 * Content provider for the regions affected by weather warnings.
 */
public class WeatherWarningRegionsProvider extends ContentProvider {

    /**
     * The authority is shared by every public URI and every matcher pattern below.
     */
    private static final String AUTHORITY =
            "uk.gov.selrara.android.provider.weatherwarningregionsprovider";
    private static final String TABLE_NAME = "weather_warning_regions";

    /**
     * Weather warning regions content uri
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"+ AUTHORITY + "/" + TABLE_NAME);

    // URL Matches for this content provider
    private static final int WEATHER_WARNING_REGIONS = 1;
    /**
     * These are the codes URL_MATCHER returns. An unmatched URI gives UriMatcher.NO_MATCH, which
     * falls into the default branches that throw IllegalArgumentException.
     */
    private static final int WEATHER_WARNING_REGIONS__ID = 2;
    private static final int WEATHER_WARNING_REGIONS_WEATHER_WARNING_ID = 3;
    private static final int WEATHER_WARNING_REGIONS_REGION_EFFECTED = 4;
    private static final int WEATHER_WARNINGS_EFFECTING_REGION = 5;

    /**
     * content uri for searching via the id field.
     */
    public static final Uri _ID_FIELD_CONTENT_URI =
            Uri.parse("content://"+ AUTHORITY + "/" + TABLE_NAME.toLowerCase());

    /**
     * content uri for searching via the weather warning id field.
     */
    public static final Uri WEATHER_WARNING_ID_FIELD_CONTENT_URI =
            Uri.parse("content://"+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/weather_warning_id");

    /**
     * content uri for searching via the region effected for the warning (some warnings have more than one region)
     */
    public static final Uri REGION_EFFECTED_FIELD_CONTENT_URI =
            Uri.parse("content://"+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/region_effected");

    /**
     * content uri for searching for warnings whose affected regions contain the given region
     */
    public static final Uri WEATHER_WARNINGS_EFFECTING_REGION_CONTENT_URI =
            Uri.parse("content://"+ AUTHORITY + "/" + TABLE_NAME.toLowerCase() + "/warnings_effecting_region");

    // Matches the URL to its type, i.e. the whole table, a specific id or a field search
    private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * These are the column names; the helper fills _id with the warning's row id, not an id
     * generated here.
     */
    public static final String _ID = "_id";
    public static final String WEATHER_WARNING_ID = "weather_warning_id";
    public static final String REGION_EFFECTED = "region_effected";

    // sort for query
    public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

    /**
     * Projection map used to select columns from the database
     */
    private static HashMap<String, String> WEATHER_WARNING_REGIONS_PROJECTION_MAP;

    // Database helper
    private DatabaseHelper dbHelper;

    // Adds URL's to URL_MATCHER.
    static {

        // The "#" pattern accepts only a numeric segment and "*" accepts any single segment.
        // _ID_FIELD_CONTENT_URI has the table path, so appending an id to it gives the "#"
        // pattern.
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase(), WEATHER_WARNING_REGIONS);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/#", WEATHER_WARNING_REGIONS__ID);
        // Because "#" needs digits, a segment such as weather_warning_id can never be taken for an
        // _id lookup.
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/weather_warning_id" + "/*", WEATHER_WARNING_REGIONS_WEATHER_WARNING_ID);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/region_effected"  + "/*", WEATHER_WARNING_REGIONS_REGION_EFFECTED);
        URL_MATCHER.addURI(AUTHORITY, TABLE_NAME.toLowerCase() + "/warnings_effecting_region"  + "/*", WEATHER_WARNINGS_EFFECTING_REGION);

        // Create and initialise projection map
        WEATHER_WARNING_REGIONS_PROJECTION_MAP = new HashMap<String, String>();

        // Each name maps to itself. The map is applied only to whole-table queries, where
        // SQLiteQueryBuilder then rejects projection columns missing from it.
        WEATHER_WARNING_REGIONS_PROJECTION_MAP.put(_ID, _ID);
        WEATHER_WARNING_REGIONS_PROJECTION_MAP.put(WEATHER_WARNING_ID, WEATHER_WARNING_ID);
        WEATHER_WARNING_REGIONS_PROJECTION_MAP.put(REGION_EFFECTED, REGION_EFFECTED);

    }

    @Override
    public boolean onCreate() {
        // Returning false when no helper was obtained reports that the provider failed to start.
        dbHelper = DatabaseHelper.getInstance(getContext(), true);

        return (dbHelper == null ? false : true);
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sort) {

        // Create set db tables used
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Every case sets the table; only the whole-table case also sets the projection map.
        switch (URL_MATCHER.match(url)) {

        case WEATHER_WARNING_REGIONS:
            // Set table..
            qb.setTables(TABLE_NAME);
            // Set projection map..
            qb.setProjectionMap(WEATHER_WARNING_REGIONS_PROJECTION_MAP);

            break;
        // Path segment 1 is the id, so table/7 adds _id=7. It is added unquoted, which the "#"
        // pattern makes numeric.
        case WEATHER_WARNING_REGIONS__ID:
            // Set table..
            qb.setTables(TABLE_NAME);

            // If specified append ID to the end of url and perform a search for it
            qb.appendWhere(_ID + "=" + url.getPathSegments().get(1));
            break;

        case WEATHER_WARNING_REGIONS_WEATHER_WARNING_ID:
            // Set table..
            qb.setTables(TABLE_NAME);

            //set the weather warning id
            qb.appendWhere(WEATHER_WARNING_ID + "=");
            // The value is path segment 2 because the path is table/weather_warning_id/value;
            // appendWhereEscapeString quotes it, giving for example weather_warning_id='abc'.
            qb.appendWhereEscapeString(url.getPathSegments().get(2));

            break;

            case WEATHER_WARNING_REGIONS_REGION_EFFECTED:
                // Set table..
                qb.setTables(TABLE_NAME);

                //set the region effected
                qb.appendWhere(REGION_EFFECTED + "=");
                qb.appendWhereEscapeString(url.getPathSegments().get(2));

                break;

            case WEATHER_WARNINGS_EFFECTING_REGION:
                // Set table..
                qb.setTables(TABLE_NAME);

                //set the region effected
                qb.appendWhere(REGION_EFFECTED + " like ");
                // The % signs are added before escaping, so they stay wildcards: Wales gives
                // region_effected like '%Wales%', and any % or _ inside the region also acts as a
                // wildcard.
                qb.appendWhereEscapeString("%" + url.getPathSegments().get(2) + "%");

                break;

        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Sort or use default..
        String orderBy;
        // A null or empty sort falls back to _id ASC.
        if (TextUtils.isEmpty(sort)) {
            orderBy = DEFAULT_SORT_ORDER;
        } else {
            orderBy = sort;
        }

        // Get a cursor to the result of the query
        Cursor c = qb.query(
                dbHelper.getReadableDatabase(),
                projection,
                selection,
                selectionArgs,
                null,
                null,
                orderBy);

        // Registers the cursor for change notifications on the queried URI.
        c.setNotificationUri(getContext().getContentResolver(), url);

        return c;
    }

    @Override
    public String getType(Uri url) {
        // The table URI reports a directory type; every other matched pattern reports an item
        // type.
        String MIME_TYPE_DIR = "vnd.android.cursor.dir/";
        String MIME_TYPE_ITEM = "vnd.android.cursor.item/";
        String MIME_TYPE_BASEDIR = "vnd.uk.gov.selrara.android.provider.";

        switch (URL_MATCHER.match(url)) {
        case WEATHER_WARNING_REGIONS: {
            return MIME_TYPE_DIR + MIME_TYPE_BASEDIR + TABLE_NAME;
        }


        case WEATHER_WARNING_REGIONS__ID: {
            return MIME_TYPE_ITEM + MIME_TYPE_BASEDIR + TABLE_NAME;
        }

        case WEATHER_WARNING_REGIONS_WEATHER_WARNING_ID: {
            return MIME_TYPE_ITEM + MIME_TYPE_BASEDIR + TABLE_NAME;
        }

        case WEATHER_WARNING_REGIONS_REGION_EFFECTED: {
            return MIME_TYPE_ITEM + MIME_TYPE_BASEDIR + TABLE_NAME;
        }

        case WEATHER_WARNINGS_EFFECTING_REGION: {
            return MIME_TYPE_ITEM + MIME_TYPE_BASEDIR + TABLE_NAME;
        }

        default:
            throw new IllegalArgumentException("Unknown URL " + url);
        }


    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {

        ContentValues values;

        // The copy lets the caller's ContentValues stay unchanged; a null argument inserts an
        // empty row.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Only the bare table URI accepts an insert; id and field URIs throw.
        if (URL_MATCHER.match(url) != WEATHER_WARNING_REGIONS) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure, and the rowID > 0 check turns that into the
        // SQLException the helper catches.
        long rowID = db.insert(TABLE_NAME, TABLE_NAME, values);

        if (rowID > 0) {

           // The result is built on CONTENT_URI, so its second path segment is the new row id.
           Uri uri = ContentUris.withAppendedId(CONTENT_URI, rowID);

           getContext().getContentResolver().notifyChange(uri, null);
                        
           return uri;

        } else {
            throw new SQLException("Failed to insert row into " + url);
        }

    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {

        int count = 0;

        String segment;
        String headerWhere;

        // The warnings_effecting_region pattern has no case here, so deleting through it throws.
        switch(URL_MATCHER.match(url)) {

        case WEATHER_WARNING_REGIONS:

            count = dbHelper.getWritableDatabase().delete(TABLE_NAME, where, whereArgs);

            break;

        case WEATHER_WARNING_REGIONS__ID:

            segment = url.getPathSegments().get(1);

            // The caller's where is ANDed in parentheses; for example, id 5 with x=1 gives _id=5
            // AND (x=1).
            headerWhere = _ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND ("
                    + where + ')' : "");

            count = dbHelper.getWritableDatabase().delete(TABLE_NAME, headerWhere, whereArgs);

            break;

        case WEATHER_WARNING_REGIONS_WEATHER_WARNING_ID:

            // sqlEscapeString quotes the segment and escapes any quotes inside it before it is
            // placed in the where text.
            segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));

            headerWhere = WEATHER_WARNING_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND ("
                    + where + ')' : "");

            count = dbHelper.getWritableDatabase().delete(TABLE_NAME, headerWhere, whereArgs);

            break;

            case WEATHER_WARNING_REGIONS_REGION_EFFECTED:

                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));

                headerWhere = REGION_EFFECTED + "=" + segment + (!TextUtils.isEmpty(where) ? " AND ("
                        + where + ')' : "");

                count = dbHelper.getWritableDatabase().delete(TABLE_NAME, headerWhere, whereArgs);

                break;

        default:

            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Observers of the given URI are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(url, null);

        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {

        String segment;
        String headerWhere;
        int count = 0;

        // This mirrors delete: the same four patterns, the same where building, and substring URIs
        // throw.
        switch(URL_MATCHER.match(url)) {

        case WEATHER_WARNING_REGIONS:

            count = dbHelper.getWritableDatabase().update(TABLE_NAME,values, where, whereArgs);

            break;

        case WEATHER_WARNING_REGIONS__ID:

            segment = url.getPathSegments().get(1);

            headerWhere = _ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND ("
                    + where + ')' : "");

            count = dbHelper.getWritableDatabase().update(TABLE_NAME,values, headerWhere, whereArgs);

          break;

        case WEATHER_WARNING_REGIONS_WEATHER_WARNING_ID:

            segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));

            headerWhere = WEATHER_WARNING_ID + "=" + segment + (!TextUtils.isEmpty(where) ? " AND ("
                    + where + ')' : "");

            count = dbHelper.getWritableDatabase().update(TABLE_NAME,values, headerWhere, whereArgs);

            break;

            case WEATHER_WARNING_REGIONS_REGION_EFFECTED:

                segment = DatabaseUtils.sqlEscapeString(url.getPathSegments().get(2));

                headerWhere = REGION_EFFECTED + "=" + segment + (!TextUtils.isEmpty(where) ? " AND ("
                        + where + ')' : "");

                count = dbHelper.getWritableDatabase().update(TABLE_NAME,values, headerWhere, whereArgs);

                break;

        default:

            throw new IllegalArgumentException("Unknown URL " + url);
        }

        // Observers are notified of the given URI whatever the updated count is.
        getContext().getContentResolver().notifyChange(url, null);

        return count;

    }

}
