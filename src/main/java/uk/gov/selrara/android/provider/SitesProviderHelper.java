package uk.gov.selrara.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.gov.selrara.android.Consts;
import uk.gov.selrara.android.Region;
import uk.gov.selrara.android.model.Site;
import uk.gov.selrara.android.services.WeatherServiceHelper;
import uk.gov.selrara.android.utils.QLog;
import uk.gov.selrara.android.utils.SortableValueMap;
import uk.gov.selrara.android.utils.Utils;

/**
 * Static helpers that read and write site rows through SitesProvider. All calls are synchronous
 * ContentResolver operations, so they block the calling thread.
 */
public class SitesProviderHelper {

    /**
     * Matches the current-location row and every user-saved row.
     */
    private static final String ALL_SITES_WHERE = "(current_location = 1 OR user_selected = 1)";

    /**
     * Leaves out a row that is only the current location.
     */
    private static final String SELECTED_SITES_WHERE = "(user_selected = 1)";

    /**
     * Both placeholders are bound in order from SELECTED_SITES_ARGS. The result is saved or
     * current sites minus the two reserved IDs.
     */
    private static final String SELECTED_SITES_SEL = ALL_SITES_WHERE + " AND _id!=? AND _id!=?";

    private static final String ORDER_BY_SAVED = "user_order ASC";

    public static String[                                                 ] SITES_COMMON_PROJECTION = { "_id",
                                                                                             "name",
                                                                                             "type",
                                                                                             "map_zoom",
                                                                                             "latitude",
                                                                                             "longitude",
                                                                                             "region"       };

    public static String[] SITES_USER_ORDER_PROJECTION = { "_id",
                                                                                             "name",
                                                                                             "user_order" };

    /**
     * getSearchSites reads these columns by position, so _id must stay first and name second.
     */
    private static final String[] SAVED_SITES_PROJECTION_NAMES        = { "_id", "name" };

    private static final String[] SAVED_SITES_PROJECTION_NAMES_ORDERS = { "_id", "name", "user_order" };

    private static final String[] SAVED_SITES_PROJECTION              = { "_id" };

    /**
     * The first ID is the one getBlankSite assigns. Both IDs are kept out of getSavedSites, and
     * their order must match the two placeholders in SELECTED_SITES_SEL.
     */
    private static final String[] SELECTED_SITES_ARGS                 = { String.valueOf( Consts.BLANK_SITE_ID ), String.valueOf( Consts.BLANK_SITE_ID_NO_LOCATION ) };

    private static final String[] SAVED_SITES_REGIONS_PROJECTION      = { "_id", "region" };

    @Deprecated
    public static boolean insertNewSites(Context ctx, List<Site> sites) {

        // Every existing row is removed, with its saved flag and order, before inserting. A failed
        // bulkInsert below does not bring those rows back.
        ctx.getContentResolver().delete( SitesProvider.CONTENT_URI , null, null);
        ContentValues cv = new ContentValues();
        List<ContentValues> cvl = new ArrayList<ContentValues>();

        for(Site curSite : sites) {
            cv = new ContentValues();
            cv.put( "latitude"    , curSite.getmLatitude()   .toPlainString() );
            cv.put( "longitude"   , curSite.getmLongitude()  .toPlainString() );
            cv.put( "map_zoom"    , curSite.getmMapZoom()    .toPlainString() );
            cv.put( "region"      , curSite.getmRegion()     .getCode()       );
            cv.put( "_id"         , curSite.getmSiteId()                      );
            cv.put( "name"        , curSite.getmSiteName()                    );
            cv.put( "type"        , curSite.getmSiteType()                    );
            // indexOf returns the first equal element, so equal sites share an order, and each
            // lookup rescans the list. Orders here start at 0, unlike setSitesOrder, which starts
            // at 1.
            cv.put( "user_order"  , sites.indexOf( curSite )                  );

            cvl.add( cv );
        }

        int rowsInserted;

        // Sized to the list so toArray fills this array rather than allocating another.
        final ContentValues[] cva = new ContentValues[ cvl.size() ];

        try {
            rowsInserted = ctx.getContentResolver().bulkInsert( SitesProvider.CONTENT_URI, cvl.toArray( cva ) );
        }
        catch( final SQLException e ) {
            QLog.e( "Failed to insert new sites", e );
            rowsInserted = -1;
        }

        // Any non-negative count counts as success, so an empty list returns true. Only an
        // SQLException gives false.
        return rowsInserted > -1;
    }

    public static Cursor getAllSitesCursor(final Context context) {
        final Cursor cursor = context.getContentResolver().query( SitesProvider.CONTENT_URI, SAVED_SITES_PROJECTION_NAMES, null, null, null );
        return cursor;
    }

    public static int getNumberOfSavedSites(final Context context) {
        // Counts the rows returned for the user-selected URI, or 0 when the query gives no cursor.
        // setSiteAsSaved uses this count to choose the next order.
        Uri savedSites = ContentUris.withAppendedId( SitesProvider.USER_SELECTED_FIELD_CONTENT_URI, 1 );

        final Cursor cursor = context.getContentResolver().query( savedSites, SAVED_SITES_PROJECTION, null, null, null );

        int siteCount = 0;
        if( cursor != null ) {
            siteCount = cursor.getCount();
            QLog.d("Saved sites count: " + siteCount);
            cursor.close();
        }
        return siteCount;
    }

    public static int insertMultipleNewSites(final Context context, final List<Site> sites) {
        // One filled entry per site, so bulkInsert never receives a null entry.
        final ContentValues[] valuesArray = new ContentValues[sites.size()];
        for (int i = 0; i < sites.size(); i++) {
            final Site site = sites.get(i);

            // Capacity 7 matches the seven columns put below.
            final ContentValues cv = new ContentValues( 7 );
            // A non-numeric site ID throws NumberFormatException while building the values, before
            // anything is inserted. This method does not catch SQLException either.
            cv.put( "_id", Integer.parseInt(site.getmSiteId()) );
            cv.put( "latitude", site.getmLatitude()  .doubleValue() );
            cv.put( "longitude", site.getmLongitude().doubleValue() );
            cv.put( "map_zoom", site.getmMapZoom()  .doubleValue() );
            cv.put( "region", site.getmRegion().getCode() );
            cv.put( "name", site.getmSiteName() );
            cv.put( "type", site.getmSiteType() );

            valuesArray[i] = cv;
        }

        return context.getContentResolver().bulkInsert( SitesProvider.CONTENT_URI, valuesArray );
    }

    public static Uri insertNewSite(Context ctx, Site site) {
        final ContentValues cv = new ContentValues();
        cv.put( "_id"         , Integer.parseInt( site.getmSiteId() ) );
        cv.put( "latitude"    , site.getmLatitude()   .doubleValue()  );
        cv.put( "longitude"   , site.getmLongitude()  .doubleValue()  );
        cv.put( "map_zoom"    , site.getmMapZoom()    .doubleValue()  );
        cv.put( "region"      , site.getmRegion()     .getCode()      );
        cv.put( "name"        , site.getmSiteName()                   );
        cv.put( "type"        , site.getmSiteType()                   );

        Uri uri;

        try {
            uri = ctx.getContentResolver().insert( SitesProvider.CONTENT_URI, cv );
        }
        catch( final SQLException e ) {
            // On SQLException the method returns null rather than a row URI.
            QLog.e( "Failed to insert new site", e );
            uri = null;
        }
        return uri;
    }

    public static boolean deleteSite(Context ctx, String siteId) {

        Uri siteUri = Uri.withAppendedPath( SitesProvider.CONTENT_URI, siteId );
        // True only when exactly one row was deleted. An unknown ID gives false.
        return ( 1 == ctx.getContentResolver().delete( siteUri, null, null ) );
    }

    /** remove current site, so it's not displayed */
    public static boolean deleteCurrentSite( Context ctx ) {
        boolean deleted = true;

        Cursor cursor = getCurrentSiteCursor( ctx );
        if( ( cursor != null ) && ( cursor.getCount() > 0 ) ) {
            cursor.moveToFirst();
            String siteId = cursor.getString( cursor.getColumnIndex( "_id" ) );
            cursor.close();
            Uri siteUri = Uri.withAppendedPath( SitesProvider.CONTENT_URI, siteId );
            deleted = ( 1 == ctx.getContentResolver().delete( siteUri, null, null ) );
        }
        else {
            deleted = false;
        }
        return deleted;
    }

    /** clear the current location and saved flags of the current site, so it's not displayed */
    public static boolean removeCurrentSiteFlag( Context ctx ) {
        boolean flagRemoved = true;

        Cursor cursor = getCurrentSiteCursor( ctx );
        if( ( cursor != null ) && ( cursor.getCount() > 0 ) ) {
            cursor.moveToFirst();
            String siteId = cursor.getString( cursor.getColumnIndex( "_id" ) );
            cursor.close();
            // The ID is read as a string and parsed, so a non-numeric value throws here.
            Uri updateUri = ContentUris.withAppendedId( SitesProvider.CONTENT_URI, Long.valueOf( siteId ) );
            final ContentValues cv = new ContentValues();
            cv.put( "current_location", 0 );
            cv.put( "user_selected"   , 0 );

            try {
                flagRemoved = ( ( ctx.getContentResolver().update( updateUri, cv, null, null ) ) == 1 );
            }
            catch( final SQLException e ) {
                QLog.e( "Failed to remove current site flag site", e );
                flagRemoved = false;
            }
        }
        else {
            flagRemoved = false;
        }
        return flagRemoved;
    }

    public static Site getBlankSite(boolean dueToNoLocation) {

        // add a required generic location
        Site tempSite = new Site();
        if (dueToNoLocation) {
            tempSite.setmSiteId(String.valueOf(Consts.BLANK_SITE_ID_NO_LOCATION));
        } else {
            tempSite.setmSiteId(String.valueOf(Consts.BLANK_SITE_ID));
        }
        tempSite.setmSiteType("Residential");
        tempSite.setmSiteName("Town");
        tempSite.setmRegion("uk");
        tempSite.setmMapZoom("0");
        tempSite.setmLongitude("0");
        tempSite.setmLatitude("0");

        return tempSite;
    }
    /**
     * Updates the details of an existing site in the database
     *
     * @return  the number of rows that were updated, or -1 if the update failed
     */
    public static int updateSite(Context ctx, Site site) {
        // Long.valueOf throws NumberFormatException for a non-numeric ID, and the SQLException
        // handler below does not catch it.
        final Uri updateUri = ContentUris.withAppendedId( SitesProvider.CONTENT_URI, Long.valueOf( site.getmSiteId() ) );

        final ContentValues cv = new ContentValues();
        cv.put( "_id"                     , site.getmSiteId()                     );
        cv.put( "latitude"                , site.getmLatitude().toPlainString()   );
        cv.put( "longitude"               , site.getmLongitude().toPlainString()  );
        cv.put( "map_zoom"                , site.getmMapZoom().toPlainString()    );
        cv.put( "region"                  , site.getmRegion().getCode()           );
        cv.put( "name"                    , site.getmSiteName()                   );
        cv.put( "type"                    , site.getmSiteType()                   );

        int rowsInserted;

        try {
            rowsInserted = ctx.getContentResolver().update( updateUri, cv, null, null );
        }
        catch( final SQLException e ) {
            QLog.e( "Failed to update site", e );
            rowsInserted = -1;
        }

        // 0 means no row had this ID. -1 comes only from an SQLException.
        return rowsInserted;
    }

    public static void setSitesOrder(final Context context, final List<String> userSiteIds) {
        // update the sites order
        for( final String siteId : userSiteIds ) {
            // indexOf plus one numbers the list from 1, leaving 0 for the current site, and
            // duplicate IDs take their first position. Each site is a separate update, so an
            // exception partway leaves some sites renumbered and others not.
            SitesProviderHelper.setSiteOrder( context, siteId, String.valueOf( userSiteIds.indexOf( siteId ) + 1 ) );
        }
    }

    public static void setSiteOrder(final Context context, final String siteId, final String orderValue) {
        final ContentValues selected = new ContentValues(1);
        selected.put("user_order", orderValue);

        // A non-numeric siteId throws NumberFormatException before the update.
        final Uri siteUri = ContentUris.withAppendedId( SitesProvider.CONTENT_URI, Long.parseLong( siteId ) );

        context.getContentResolver().update(siteUri, selected, null, null);
    }

    public static String getSiteOrder(final Context context, final long siteId) {
        String order = null;

        final Cursor cursor = context.getContentResolver().query( ContentUris.withAppendedId( SitesProvider.CONTENT_URI
                                                                , siteId )
                                                                , SITES_USER_ORDER_PROJECTION
                                                                , null
                                                                , null, "_id ASC" );

        // Returns null when no row matches, otherwise user_order as the stored string.
        if( ( cursor != null ) && ( cursor.getCount() > 0 ) ) {
            cursor.moveToFirst();
            order = cursor.getString( cursor.getColumnIndex( "user_order" ) );
            cursor.close();
        }

        return order;
    }

    public static Site getSite(Context ctx, long siteId) {
        Site site = new Site();

        Cursor cursor = ctx.getContentResolver().query( ContentUris.withAppendedId( SitesProvider.CONTENT_URI, siteId )
                                                      , SITES_COMMON_PROJECTION
                                                      , null
                                                      , null, "_id ASC" );
        // With no matching row the method returns null instead of an empty Site.
        if( ( cursor != null ) && ( cursor.getCount() > 0 ) ) {
            cursor.moveToFirst();
            site.setmLatitude( cursor.getString( cursor.getColumnIndex( "latitude" ) ) );
            site.setmLongitude( cursor.getString( cursor.getColumnIndex( "longitude" ) ) );
            site.setmMapZoom( cursor.getString( cursor.getColumnIndex( "map_zoom" ) ) );
            site.setmRegion( cursor.getString( cursor.getColumnIndex( "region" ) ) );
            site.setmSiteId( cursor.getString( cursor.getColumnIndex( "_id" ) ) );
            site.setmSiteName( cursor.getString( cursor.getColumnIndex( "name" ) ) );
            site.setmSiteType( cursor.getString( cursor.getColumnIndex( "type" ) ) );
            cursor.close();
        }
        else {
            site = null;
        }
        return site;
    }

    /**
     * Gets the data for a single saved site given the site ID. Should only be called from a background thread as it uses synchronous queries (i.e. would be bad to call it from
     * the UIThread)
     *
     * @param   siteId  The ID of the site required
     * @return  A Cursor containing the site data for the required {@code siteId} or <code>null</code> if the ID doesn't match any saved site
     */
    public static Cursor getSiteCursor(Context ctx, long siteId) {
        Cursor cursor = ctx.getContentResolver().query( ContentUris.withAppendedId( SitesProvider.CONTENT_URI, siteId )
                                                      , SITES_COMMON_PROJECTION
                                                      , null
                                                      , null, "_id ASC" );

        // An empty cursor becomes null, so callers need only a null check. A non-null result
        // always has at least one row.
        if ( (cursor == null) || (cursor.getCount() <= 0) ) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    public static String getSiteName( Context ctx, long siteId ) {
        String siteName;
        Cursor cursor =  getSiteCursor( ctx, siteId );
        if ( (cursor != null) && ( cursor.getCount() > 0 ) ) {
            cursor.moveToFirst();
            siteName = cursor.getString( cursor.getColumnIndex( "name" ) );
            cursor.close();
        }
        else {
            siteName = null;
        }
        return siteName;
    }

    /**
     * Gets the x offset for a single saved site given the site ID. Should only be called from a background thread as it uses synchronous queries (i.e. would be bad to call
     * it from the UIThread)
     *
     * @param   siteId  The ID of the site required
     * @return  the stored offset value, or 0 if the site is not found
     */

    public static long getSiteOffsetX(Context ctx, long siteId) {
        long offset;
        Cursor cursor =  getSiteCursor(ctx, siteId);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            offset = cursor.getLong(cursor.getColumnIndex("map_zoom"));
            cursor.close();
        }
        else {
            offset = 0;
        }
        return offset;
    }

    /**
     * Gets the time zone offset for a single saved site given the site ID. Should only be called from a background thread as it uses synchronous queries (i.e. would be bad to call
     * it from the UIThread)
     *
     * @param   siteId  The ID of the site required
     * @return  time zone offset
     */

    public static long getSiteOffset(Context ctx, long siteId) {
        long offset;
        Cursor cursor =  getSiteCursor(ctx, siteId);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            offset = Utils.getOlsenTimeOffsetMilli(cursor.getLong(cursor.getColumnIndex("map_zoom")));
            cursor.close();
        }
        else {
            offset = 0;
        }
        return offset;
    }

    /**
     * Gets the time zone offset for a single saved site relative to a given date
     * given the site ID. Should only be called from a background thread as it uses
     * synchronous queries (i.e. would be bad to call it from the UIThread)
     *
     * @param siteId
     *            The ID of the site required
     * @param t
     *            millisecond referenced date
     * @return time zone offset
     */

    public static long getSiteOffsetWithdate(Context ctx, long siteId, long t) {
        long offset;
        Cursor cursor =  getSiteCursor(ctx, siteId);

        if ((cursor != null) && (cursor.getCount() > 0)) {
            cursor.moveToFirst();

            offset = Utils.getOlsenTimeOffsetMilliWithDate(cursor.getLong(cursor.getColumnIndex("map_zoom")), t);
            cursor.close();
        }
        else {
            offset = 0;
        }
        return offset;
    }

    public static boolean isCurrentSite( Context ctx, long siteId ) {
       boolean isCurrent = false;
       Cursor cursor = SitesProviderHelper.getCurrentSiteCursor( ctx );
       if ( (cursor != null) && (cursor.getCount() > 0) ) {
           cursor.moveToFirst();
           // The stored ID is compared as a number, so a string such as "007" matches siteId 7.
           long currentId = Long.valueOf(cursor.getString( cursor.getColumnIndex( "_id" ) ));
           cursor.close();
           if ( currentId == siteId ) {
               isCurrent = true;
           }
       }
       return isCurrent;
   }

    public static Cursor getCurrentSiteCursor( Context ctx ) {
        Uri currentSite = ContentUris.withAppendedId( SitesProvider.CURRENT_LOCATION_CONTENT_URI, 1 );

        Cursor cursor = ctx.getContentResolver().query( currentSite, SitesProviderHelper.SAVED_SITES_PROJECTION_NAMES, null, null, null );

        // Same contract as getSiteCursor: null when no current site is found, otherwise at least
        // one row.
        if ((cursor == null) || (cursor.getCount() <= 0)) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        return cursor;
    }

    public static void addBlankSavedSite( Context context, boolean dueToNoLocation ) {

        // getSelectedSiteIds drops only the blank-site ID. getSavedSiteIds drops both reserved IDs
        // but includes the current-location row. The cap below uses the first list.
        List<String> mSelectedSiteIds = SitesProviderHelper.getSelectedSiteIds(context);
        List<String> mAllSiteIds = SitesProviderHelper.getSavedSiteIds( context );

        QLog.i( "ADD BLANK SITE (NO SITES): " + mAllSiteIds.size() );
        for(String string : mAllSiteIds) {
            QLog.i( "ADD BLANK SITE site id: " +  string );
        }

        // App supports 10 sites, so only add a site if less than 10
        if ( (mSelectedSiteIds.size() < Consts.MAX_USER_WEATHER_SITES) && ( SitesProviderHelper.getSiteName(context, Consts.BLANK_SITE_ID) == null ) ) {
            Site blankSite = SitesProviderHelper.getBlankSite( dueToNoLocation );
            // The row must exist before addSavedSite runs, because that call only updates by ID
            // and returns false when no row matches.
            SitesProviderHelper.insertNewSite( context, blankSite );
            SitesProviderHelper.addSavedSite( context, Long.parseLong( blankSite.getmSiteId() ) );
        }

    }


    public static boolean addSavedSite(final Context context, final long siteId) {
        return setSiteAsSaved( context, siteId, true, false );
    }

    public static boolean addCurrentSite(final Context context, final long siteId) {
        return setSiteAsSaved( context, siteId, false, true );
    }

    /**
     * Clears the saved flag and sets the order to 0. The site's forecast is deleted unless the
     * site is the current location.
     */
    public static boolean removeSavedSite(final Context context, final long siteId) {
        return setSiteAsSaved( context, siteId, false, false );
    }

    /**
     * Shared by addSavedSite, addCurrentSite and removeSavedSite. When isCurrentSite is true,
     * isSaved is ignored and only the current-location URI is updated.
     */
    private static boolean setSiteAsSaved(final Context context, final long siteId, final boolean isSaved, final boolean isCurrentSite) {
        final ContentValues selected = new ContentValues(2);

        final Uri siteUri ;

        if ( isCurrentSite ) {
            // No columns are put on this path, so any change to the row comes from how
            // SitesProvider handles the current-location URI. user_selected and user_order are not
            // set here.
            siteUri  = ContentUris.withAppendedId( SitesProvider.CURRENT_LOCATION_CONTENT_URI, siteId );
        }
        else {
            siteUri  = ContentUris.withAppendedId( SitesProvider.CONTENT_URI, siteId );
            selected.put( "user_selected", isSaved ? 1 : 0 );

            // Add site to end of saved sites list
            if ( (siteId == Consts.BLANK_SITE_ID) || (siteId == Consts.BLANK_SITE_ID_NO_LOCATION) ) {
                // The two reserved IDs always get the highest order. Under ascending ORDER_BY_SAVED
                // that puts them after the saved sites.
                selected.put( "user_order", Integer.MAX_VALUE );
            }
            else if ( isCurrentSite( context, siteId ) ) {
                // Order 0 puts the current-location site ahead of every saved site numbered from
                // 1.
                selected.put( "user_order", 0 );
            }
            else {
                // The saved count is read before this row's update runs, so a newly saved site
                // goes one past the others: with 3 saved sites it gets order 4. A site that is
                // already saved counts itself and moves one further. Unsaving resets the order to
                // 0.
                selected.put( "user_order", ( isSaved ? ( SitesProviderHelper.getNumberOfSavedSites( context ) + 1 ) : 0 ) );
            }

        }

        int rowsUpdated = context.getContentResolver().update( siteUri, selected, null, null );
        boolean rowChanged;
        // Success means exactly one updated row. An unknown ID updates nothing and returns false
        // with no forecast side effects.
        if ( rowsUpdated == 1 ) {
            rowChanged = true;
        }
        else {
            rowChanged = false;
        }

        if (rowChanged) {
            if ((!isSaved) && (!isCurrentSite) ) {
                    // The forecast is kept while the site is still the current location. Only a
                    // site that is neither saved nor current loses it.
                    if (!isCurrentSite( context, siteId ) ) {
                    ForecastProviderHelper.deleteSiteForecast( context, siteId );
                }
            }
            else {
                // Saving a site or making it current asks WeatherServiceHelper to update it.
                // Nothing is requested when no row was changed.
                WeatherServiceHelper.updateSite( context, Long.valueOf( siteId ) );
            }
        }
        return rowChanged;
    }

    public static Cursor getSelectedSiteNamesCursor(final Context context) {
        Uri savedSites = ContentUris.withAppendedId( SitesProvider.USER_SELECTED_FIELD_CONTENT_URI, 1 );

        // Only the blank-site ID is excluded here, so a saved row with ID 2097150 still appears.
        String[] selectionArgs = { String.valueOf( Consts.BLANK_SITE_ID ) };

        final Cursor cursor = context.getContentResolver().query( savedSites, SitesProviderHelper.SAVED_SITES_PROJECTION_NAMES, "_id != ?", selectionArgs, ORDER_BY_SAVED );

        return cursor;
    }


    public static final Map<Integer, String> getSelectedSiteIdNames(final Context context) {
        final Cursor cursor = getSelectedSiteNamesCursor(context);

        // LinkedHashMap keeps the cursor's user_order sequence.
        final Map<Integer, String> savedSiteIdNames = new LinkedHashMap<Integer, String>();
        if (cursor != null) {
            while( cursor.moveToNext() ) {
                savedSiteIdNames.put( cursor.getInt( cursor.getColumnIndex( "_id" ) )
                                    , cursor.getString( cursor.getColumnIndex( "name" ) )                );
            }
            cursor.close();
        }
        return savedSiteIdNames;
    }

    public static long[] getSelectedSites(final Context context) {
        final Cursor cursor = getSelectedSiteNamesCursor(context);

        // The array length equals the row count, so the loop fills every slot.
        final long[] savedSiteIds = new long[cursor.getCount()];

        int i = 0;
        while (cursor.moveToNext()) {
            QLog.v("SAVED ID: " + cursor.getLong(cursor.getColumnIndex("_id")));
            savedSiteIds[i++] = cursor.getLong(cursor.getColumnIndex("_id"));
        }

        cursor.close();
        return savedSiteIds;
    }
    /**
     * Gets all the selected site IDs from the database. Note that this should be called on a background thread as we don't
     * use the async query manager (as the activity that needs the list should run off the main thread anyway).
     *
     * @param   context The context to use for the query operation.
     * @return  All the IDs of the selected sites, in saved order from the database. If none are saved, it will return an
     *          empty list, never {@code null}.
     */
    public static List<String> getSelectedSiteIds(final Context context) {
        final Cursor cursor = getSelectedSiteNamesCursor(context);

        final List<String> savedSiteNames = new ArrayList<String>();
        if (cursor != null) {
            while( cursor.moveToNext() ) {
                savedSiteNames.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
            cursor.close();
        }
        else {
            QLog.i("getSelectedSiteIds >> cursor is null");
        }
        return savedSiteNames;
    }


    /**
     * Gets all saved site IDs from the database. Note that this should be called on a background thread as we don't
     * use the async query manager (as the activity that needs the list should run off the main thread anyway).
     *
     * @param   context The context to use for the query operation.
     * @return  A {@code long[]} of the IDs of the saved sites. If there are no saved sites the array will
     *          <strong>not</strong> be {@code null}, it will be an empty array instead.
     */
    public static long[] getSavedSites(final Context context) {
        final Cursor cursor = context.getContentResolver().query( SitesProvider.CONTENT_URI
                , SAVED_SITES_PROJECTION
                , SELECTED_SITES_SEL
                , SELECTED_SITES_ARGS, null );

        final long[] savedSiteIds = new long[cursor.getCount()];

        int i = 0;
        while (cursor.moveToNext()) {
            QLog.v("SAVED ID: " + cursor.getLong(cursor.getColumnIndex("_id")));
            savedSiteIds[i++] = cursor.getLong(cursor.getColumnIndex("_id"));
        }

        cursor.close();
        return savedSiteIds;
    }

    public static Cursor getSavedSiteNamesCursor(final Context context) {
        // Includes the current-location row as well as saved ones, ordered by user_order.
        Cursor cursor = context.getContentResolver().query( SitesProvider.CONTENT_URI, SAVED_SITES_PROJECTION_NAMES_ORDERS, ALL_SITES_WHERE, null, ORDER_BY_SAVED );
        return cursor;
    }

    public static Cursor getSavedSiteNamesExcludingCurrentCursor(final Context context) {
        Cursor cursor = context.getContentResolver().query( SitesProvider.CONTENT_URI, SAVED_SITES_PROJECTION_NAMES_ORDERS, SELECTED_SITES_WHERE, null, ORDER_BY_SAVED );
        return cursor;
    }

    /**
     * Gets all the saved site names from the database. Note that this should be called on a background thread as we don't
     * use the async query manager (as the activity that needs the list should run off the main thread anyway).
     *
     * @param   context The context to use for the query operation.
     * @return  All the names of the saved sites, in saved order from the database. If none are saved, it will return an
     *          empty list, never {@code null}.
     */
    public static List<String> getSavedSiteNames(final Context context) {
        final Cursor cursor = getSavedSiteNamesCursor(context);

        final List<String> savedSiteNames = new ArrayList<String>();

        while (cursor.moveToNext()) {

            // Both reserved IDs are left out, matching getSavedSiteIds.
            if ( ( cursor.getLong( cursor.getColumnIndex( "_id" ) ) != Consts.BLANK_SITE_ID )
              && ( cursor.getLong( cursor.getColumnIndex( "_id" ) ) != Consts.BLANK_SITE_ID_NO_LOCATION ) ) {
                savedSiteNames.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }

        cursor.close();
        return savedSiteNames;
    }

    public static List<String> getSavedSiteIds(final Context context) {
        final Cursor cursor = getSavedSiteNamesCursor(context);

        final List<String> savedSiteNames = new ArrayList<String>();

        while (cursor.moveToNext()) {

            if ( ( cursor.getLong( cursor.getColumnIndex( "_id" ) ) != Consts.BLANK_SITE_ID )
              && ( cursor.getLong( cursor.getColumnIndex( "_id" ) ) != Consts.BLANK_SITE_ID_NO_LOCATION ) ) {
                savedSiteNames.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        }

        cursor.close();
        return savedSiteNames;
    }

    /**
     * Gets all the saved site IDs and names from the database. Note that this should be called on a background thread as we don't
     * use the async query manager (as the activity that needs the list should run off the main thread anyway).
     *
     * @param   context The context to use for the query operation.
     * @return  A map containing site IDs as keys and site names as values, in saved order from the database.
     *          If nothing is in the database, the map will have no elements but not be {@code null}.
     */
    public static Map<Integer, String> getSavedSiteIdNames(final Context context) {
        final Cursor cursor = getSavedSiteNamesCursor(context);
        final Map<Integer, String> savedSiteIdNames = new LinkedHashMap<Integer, String>();
        while (cursor.moveToNext()) {
            // Unlike getSavedSiteNames and getSavedSiteIds, the reserved IDs are not filtered
            // here.
            savedSiteIdNames.put(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("name")));
        }

        cursor.close();
        return savedSiteIdNames;
    }

    /**
     * Gets the site region for a single saved site given the site ID. Should only be called from a background thread as it uses synchronous queries (i.e. would be bad to call
     * it from the UIThread)
     *
     * @param   context The Context to use in the query.
     * @param   siteId  The ID of the site required
     * @return  The {@code Region} of the site, null if the site could not be found in the database, or
     *          {@link Region#UK} if the query returned no cursor.
     */
    public static Region getSiteRegion(final Context context, final long siteId) {
        Region siteRegion = null;
        final Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(SitesProvider.CONTENT_URI, siteId),
                SitesProviderHelper.SAVED_SITES_REGIONS_PROJECTION, null, null, null);
        if (cursor != null) {
            // If several rows came back, the last one's region would win. An empty cursor leaves
            // null, while a null cursor gives Region.UK.
            while (cursor.moveToNext()) {
                siteRegion = Region.getRegionForCode(cursor.getString(cursor.getColumnIndex("region")));
            }
            cursor.close();
        }
        else {
            siteRegion = Region.UK;
        }

        return siteRegion;
    }

    /**
     * Returns the sites whose names start with the given query
     */
    public static Cursor getSearchSitesCursor(final Context context, final String query) {
        final String cursorSelection = "name LIKE ?";
        // Matches names that start with query. A % or _ inside query also acts as a LIKE wildcard.
        final String[] selectionArgs = { query + "%" };
        Cursor cursor = context.getContentResolver().query( SitesProvider.CONTENT_URI, SAVED_SITES_PROJECTION_NAMES, cursorSelection, selectionArgs, null );
        return cursor;
    }

    public static Map<Integer, String> getSearchSites(final Context context, final String query) {
        final Cursor cursor = getSearchSitesCursor(context, query);
        final SortableValueMap<Integer, String> siteSearchMap = new SortableValueMap<Integer, String>();

        while (cursor.moveToNext()) {
            // Columns 0 and 1 are _id and name, relying on the order of
            // SAVED_SITES_PROJECTION_NAMES.
            siteSearchMap.put(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        // now sort the map by value
        siteSearchMap.sortByValue();

        return siteSearchMap;
    }
}
