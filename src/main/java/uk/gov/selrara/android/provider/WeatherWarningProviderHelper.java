/*
 * Static helpers that store and read weather warnings through three content providers: warnings,
 * their affected regions, and their affected local authorities. insertWeatherWarnings clears all
 * three tables and then inserts each warning. The row id that the warnings provider returns
 * becomes the key of that warning's regions row and local-authority rows. The cursor methods each
 * query one provider URI. getWeatherWarningsForRegion chains them: it finds region rows matching a
 * region, loads each warning by the row's id, attaches its local authorities, drops expired
 * warnings and sorts the result. Cursors these methods return are left open for the caller.
 */
package uk.gov.selrara.android.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.gov.selrara.android.model.RegionLocalAuthority;
import uk.gov.selrara.android.model.WeatherWarning;
import uk.gov.selrara.android.utils.DateSupport;
import uk.gov.selrara.android.utils.QLog;

public class WeatherWarningProviderHelper {

    // common projections -
    public static final String[] WEATHER_WARN_COMMON_PROJECTION = new String[] {
            "_id",
            "warning_text",
            "forecast_text",
            "safety_text",
            "weather_type",
            "created_date",
            "modified_date",
            "valid_from",
            "valid_to",
            "warning_status",
            "warning_level",
            "warning_class",
            "warning_likelihood",
            "warning_impact",
            "warning_id"};

    /**
     * Columns of a regions row: its _id, which insertWeatherWarnings sets to the warning's row id,
     * the warning list id, and the comma-joined list of regions.
     */
    public static final String[] WEATHER_WARN_COMMON_EFFECTED_REGIONS_PROECTION = new String[] {
            WeatherWarningRegionsProvider._ID,
            WeatherWarningRegionsProvider.WEATHER_WARNING_ID,
            WeatherWarningRegionsProvider.REGION_EFFECTED};

    /**
     * Columns of a local-authority row; there is one such row per region of a warning, and
     * weather_warning_id holds the warning's row id rather than its list id.
     */
    public static final String[] WEATHER_WARN_COMMON_EFFECTED_LOCAL_AUTHORITIES_PROECTION = new String[] {
            "_id",
            "weather_warning_id",
            "region_code",
            "region_name",
            "authority_effected"};

    // Weather warning display projection
    private static final String[] WEATHER_WARNING_DISPLAY_PROJECTION = new String[] {
        "_id",
        "weather_type",
        "warning_level",
        "warning_class",
    };

    /**
     * Replaces the stored weather warnings with the given ones, including their affected regions
     * and local authorities.
     *
     * @return false if the list is empty or a warning or its regions could not be inserted
     */
    public static boolean insertWeatherWarnings(Context ctx, List<WeatherWarning> weatherWarnings) {

        // An empty list returns false before anything is deleted, so the stored warnings survive
        // an empty input.
        if (!weatherWarnings.isEmpty()) {
            // Clear all warnings for now..
            ctx.getContentResolver().delete(WeatherWarningProvider.CONTENT_URI, null, null);
            // The regions and authority tables are cleared with the warnings because their rows
            // are keyed by warning row ids, so after this they hold only rows for the warnings
            // inserted below.
            ctx.getContentResolver().delete(WeatherWarningRegionsProvider.CONTENT_URI, null, null);
            ctx.getContentResolver().delete(WeatherWarningLocalAuthorityProvider.CONTENT_URI, null, null);

            // Insert all...
            for (WeatherWarning ww : weatherWarnings) {
                // Each key here matches a column of WEATHER_WARN_COMMON_PROJECTION except _id,
                // which the database assigns on insert.
                ContentValues cv = new ContentValues();
                cv.put("warning_text", ww.getmWarningText());
                cv.put("forecast_text", ww.getmForecastText());
                cv.put("safety_text", ww.getmSafetyText());
                cv.put("weather_type", ww.getmWeatherType());
                cv.put("created_date", ww.getmCreatedDate());
                cv.put("modified_date", ww.getmModifiedDate());
                cv.put("valid_from", ww.getmValidFrom());
                cv.put("valid_to", ww.getmValidTo());
                cv.put("warning_status", ww.getmWarningStatus());
                cv.put("warning_level", ww.getmWarningLevel());
                cv.put("warning_class", ww.getmWarningClass());
                cv.put("warning_likelihood", ww.getmWarningLikelihood());
                cv.put("warning_impact", ww.getmWarningImpact());
                // warning_id stores the list id, which is the value the String overload of
                // getWeatherWarningCursor appends to its lookup URI.
                cv.put("warning_id", ww.getmWarningListId());

                // Check ID returned...
                Long id = 0L;

                // The second path segment of the returned URI is taken as the new row id; for
                // example, a path of table/42 gives 42. Only an SQLException is caught, and it
                // returns false with earlier warnings of the list already stored.
                try {
                    id = Long.parseLong(ctx.getContentResolver()
                            .insert(WeatherWarningProvider.CONTENT_URI, cv).getPathSegments().get(1));
                } catch (SQLException e) {
                    QLog.e("Failed to insert new weather warning", e);
                    return false;
                }

                ContentValues cv1 = new ContentValues();

                // The regions row reuses the warning's row id as its own _id, which is how
                // getWeatherWarningsForRegion gets from a region row back to its warning.
                cv1.put(WeatherWarningRegionsProvider._ID, id);
                cv1.put(WeatherWarningRegionsProvider.WEATHER_WARNING_ID, ww.getmWarningListId());

                // Convert List<String> to CSV String:
                String regionListString = null;
                // The list's toString form, such as [North West, Wales], has its first and last
                // characters cut to give North West, Wales. With a null list no region column is
                // put and the row is still inserted.
                if (ww.getRegionsEffected() != null) {
                    regionListString = ww.getRegionsEffected().toString();
                    regionListString = regionListString.substring(1, regionListString.length() - 1);
                    cv1.put(WeatherWarningRegionsProvider.REGION_EFFECTED, regionListString);
                }

                // Add infor to regions table...
                try {
                    // A failure here returns false after the warning row itself has already been
                    // stored.
                    ctx.getContentResolver().insert(WeatherWarningRegionsProvider.CONTENT_URI, cv1);
                } catch (SQLException e) {
                    QLog.e("Failed to insert new weather warning effected regions", e);
                    return false;
                }
                // Now deal with the local authority info, one row per region
                if (ww.getLocalAuthoritiesEffected() != null){
                    List<RegionLocalAuthority> localAuthortiesEffected = ww.getLocalAuthoritiesEffected();
                    for (RegionLocalAuthority regionLa : localAuthortiesEffected) {
                        ContentValues cv2 = new ContentValues();
                        // This is keyed by the warning's row id, the same id that
                        // getWeatherWarningEffectedLocalAuthoritiesCursor is later given.
                        cv2.put("weather_warning_id", id);
                        cv2.put("region_code", regionLa.getRegionCode());
                        cv2.put("region_name", regionLa.getRegionName());
                        cv2.put("authority_effected", regionLa.getLocalAuthoritiesEffected());
                        // Add info to local regions authority table..
                        try {
                            ctx.getContentResolver().insert(WeatherWarningLocalAuthorityProvider.CONTENT_URI, cv2);
                        } catch (SQLException e) {
                            // Unlike the two inserts above, a failure here is only logged and the
                            // loop continues, so the method can still return true with some
                            // authority rows missing.
                            QLog.e("Failed to insert new weather warning effected local authorties", e);
                        }
                    }
                }

            }
        } else {
            QLog.i("No weather warning to insert...");
            return false;
        }

        // true means that every warning and its regions row were inserted.
        return true;
    }

    /**
     * Deletes all stored weather warnings.
     */
    public static void deleteAllWeatherWarnings(Context context) {
        // Only the warnings table is cleared; region and local-authority rows stay until
        // insertWeatherWarnings clears them.
        context.getContentResolver().delete(WeatherWarningProvider.CONTENT_URI, null, null);
    }

    /**
     * Gets cursor to all weather warnings stored in database.
     */
    public static Cursor getAllWeatherWarningsCursor(Context context) {


        // With no selection or sort, the row order is the warnings provider's default;
        // ContentResolver.query may return null.
        Cursor cursor = context.getContentResolver().query(
                WeatherWarningProvider.CONTENT_URI,
                WEATHER_WARN_COMMON_PROJECTION,
                null,
                null,
                null);

        return cursor;
    }

    /**
     * Get weather warning by row id. NOTE! If returns null - invalid id warning ID...
     */
    public static Cursor getWeatherWarningCursor(Context context, long warnID) {

        // Init blank...
        Cursor c = null;

        // Get weather warning...
        c =  context.getContentResolver().query(
                ContentUris.withAppendedId(
                        WeatherWarningProvider._ID_FIELD_CONTENT_URI,
                        warnID),
                        WEATHER_WARN_COMMON_PROJECTION,
                        null,
                        null,
                        null);

        // null covers both a failed query and an id with no row, so callers test for null instead
        // of the count.
        if (c != null && c.getCount() > 0) {
            return c;
        }
        return null;
    }

    /**
     * Looks a warning up by its list id appended as a path segment, where the overload above uses
     * the row id; the same null-when-empty rule applies.
     */
    public static Cursor getWeatherWarningCursor(Context context, String warningMetoId) {

        // Init blank...
        Cursor c = null;

        // Get weather warning...
        c =  context.getContentResolver().query(
                Uri.withAppendedPath(WeatherWarningProvider.WARNING_ID_FIELD_CONTENT_URI, warningMetoId),
                        WEATHER_WARN_COMMON_PROJECTION,
                        null,
                        null,
                        null
                        );

        if (c != null && c.getCount() > 0) {
            return c;
        }
        return null;
    }

    // Query of weather warnings by weather type
    public static Cursor testWeatherWarningCursor(Context context, String type) {

        // Init blank...
        Cursor c = null;

        // Get weather warning...
        c =  context.getContentResolver().query(
                Uri.withAppendedPath(WeatherWarningProvider.WEATHER_TYPE_FIELD_CONTENT_URI, type),
                        WEATHER_WARN_COMMON_PROJECTION,
                        null,
                        null,
                        null
                );

        // The same null-when-empty rule applies, here for warnings of the given weather type.
        if (c != null && c.getCount() > 0) {
            return c;
        }
        return null;
    }

    /**
     * Fetches the regions row whose _id is the given id, which at insert equals the warning's row
     * id; an empty cursor is returned as is.
     */
    public static Cursor getWeatherWarningEffectedRegionsCursor(Context context, long warningId) {

        // Get weather warning...
        Uri selectedWarningRegions = ContentUris.withAppendedId(
                WeatherWarningRegionsProvider._ID_FIELD_CONTENT_URI,
                warningId);
        return context.getContentResolver().query(selectedWarningRegions,
                        WEATHER_WARN_COMMON_EFFECTED_REGIONS_PROECTION,
                        null,
                        null,
                        null);

    }

    // Local authorities affected by the given warning
    public static Cursor getWeatherWarningEffectedLocalAuthoritiesCursor(Context context, long warningId) {

        // The warning row id is appended to the provider's weather_warning_id URI, which matches
        // how insertWeatherWarnings keys these rows.
        Uri selectedWarningLocalAuthorities = ContentUris.withAppendedId(
                WeatherWarningLocalAuthorityProvider.WEATHER_WARNING_ID_FIELD_CONTENT_URI,
                warningId);

        return context.getContentResolver().query(selectedWarningLocalAuthorities,
                       WEATHER_WARN_COMMON_EFFECTED_LOCAL_AUTHORITIES_PROECTION,
                       null,
                       null,
                       null);

     }

    // Weather warning regions rows whose affected regions contain the given region
    public static Cursor getWeatherWarningsForRegionCursor(Context context, String region) {

        // Get weather warning...
        Uri selectedWarningRegions = Uri.withAppendedPath(
                WeatherWarningRegionsProvider.WEATHER_WARNINGS_EFFECTING_REGION_CONTENT_URI,
                region);
        // The regions provider matches this URI with LIKE '%region%' on the comma-joined list, so
        // a region matches wherever it appears in that text.
        QLog.i("warning effected in region url: " + selectedWarningRegions);
        return context.getContentResolver().query(selectedWarningRegions,
                            WEATHER_WARN_COMMON_EFFECTED_REGIONS_PROECTION,
                            null,
                            null,
                            null);
    }

    /**
     * Returns an empty list when no region row matches; otherwise it returns the matching
     * unexpired warnings, sorted.
     */
    public static List<WeatherWarning> getWeatherWarningsForRegion(Context context, String region) {
        List<WeatherWarning> warnings = new ArrayList<WeatherWarning>();

        Cursor c = getWeatherWarningsForRegionCursor(context, region);
        QLog.i("WARNINGTEST: warnings count in region:" + c.getCount() + " region:" + region );

        if (c.moveToFirst()) {
            do {

                // The regions row _id is the warning's row id (set at insert), so it is used
                // directly to load the warning details.
                int indexWarnId = c.getColumnIndex(WeatherWarningRegionsProvider._ID);
                long idOfWarning = Long.valueOf(c.getString(indexWarnId));
                int regions = c.getColumnIndex(WeatherWarningRegionsProvider.REGION_EFFECTED);
                String rtegions = c.getString(regions);

                 QLog.i("WARNINGTEST: warnings id:" + idOfWarning + " regions: " + rtegions );
                Cursor warningDetailsCursor = null;
                try {
                    // This is null when no warning row has that id, for example after
                    // deleteAllWeatherWarnings, which leaves region rows behind; the detail loop
                    // is then skipped.
                    warningDetailsCursor = getWeatherWarningCursor(context, idOfWarning);
                    QLog.i("WARNINGTEST: warningDetailsCursor:"
                            + (warningDetailsCursor != null ? warningDetailsCursor.getCount() : 0));

                    if (warningDetailsCursor != null && warningDetailsCursor.moveToFirst()) {
                       do {
                           WeatherWarning ww = new WeatherWarning();

                           ww.setmWarningLevel(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("warning_level")));
                           ww.setmWeatherType(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("weather_type")));
                           ww.setmWarningClass(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("warning_class")));
                           ww.setmCreatedDate(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("created_date")));
                           ww.setmModifiedDate(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("modified_date")));
                           ww.setmForecastText(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("forecast_text")));
                           ww.setmSafetyText(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("safety_text")));
                           ww.setmWarningText(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("warning_text")));
                           // Filter trough validTo if expired...
                           String validFrom = warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("valid_from"));
                           ww.setmValidFrom(validFrom);
                           String validTo = warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("valid_to"));
                           ww.setmValidTo(validTo);
                           ww.setmWarningId(warningDetailsCursor.getString(warningDetailsCursor.getColumnIndex("warning_id")));
                           // Local authorities are fetched with the same warning row id that keyed
                           // them at insert.
                           Cursor localAuthoritiesCursor = getWeatherWarningEffectedLocalAuthoritiesCursor(context, idOfWarning);
                           List<RegionLocalAuthority> localAuthorityList = new ArrayList<RegionLocalAuthority>();
                           String regionCode;
                           String regionName;
                           String effectedLocalAuthorties;
                           // Every row is added to one list, and the same list is set on the
                           // warning each time. If there are no rows, setLocalAuthoritiesEffected
                           // is never called.
                           if (localAuthoritiesCursor.getCount() > 0) {
                               while (localAuthoritiesCursor.moveToNext()) {
                                   regionCode = localAuthoritiesCursor.getString(localAuthoritiesCursor.getColumnIndexOrThrow("region_code"));
                                   regionName = localAuthoritiesCursor.getString(localAuthoritiesCursor.getColumnIndexOrThrow("region_name"));
                                   effectedLocalAuthorties = localAuthoritiesCursor.getString(localAuthoritiesCursor.getColumnIndexOrThrow("authority_effected"));
                                   RegionLocalAuthority regionLa = new RegionLocalAuthority(regionCode, regionName, effectedLocalAuthorties);
                                   localAuthorityList.add(regionLa);
                                   ww.setLocalAuthoritiesEffected(localAuthorityList);
                               }
                           }
                           localAuthoritiesCursor.close();

                           // If parsing fails, either by throwing or by returning null so that
                           // getTime throws, the exception is caught below and only this region
                           // row is skipped.
                           Date validToDate = DateSupport.stringToDate(validTo, DateSupport.ISO8601_FULL_DATE_FORMAT);


                           // A warning is kept only while valid_to is still in the future; for
                           // example, a valid_to one hour ahead is added and one a minute past is
                           // logged as expired. valid_from is not checked.
                           if(System.currentTimeMillis() < validToDate.getTime()) {
                               warnings.add(ww);

                               QLog.i("WARNINGTEST: warning:" + ww.toString());
                           } else {
                               QLog.i("WARNINGTEST: warning not added as expired:" + ww.toString());
                           }

                       } while(warningDetailsCursor.moveToNext());
                    }

                } catch (Exception e) {
                    QLog.e("Error loading warning details from id", e);
                    // continue skips only the bad row; the warnings of the other rows are still
                    // collected, sorted and returned.
                    continue;
                } finally {
                    // This finally block also runs on the continue above, so the details cursor is
                    // closed on every path.
                    if (warningDetailsCursor != null) {
                        warningDetailsCursor.close();
                    }
                }

            } while (c.moveToNext());
            // The region cursor is closed before the list is sorted with
            // WeatherWarningDateThenLevelComparator, whose order is defined in WeatherWarning.
            c.close();

            // Sort by date /level..
            Collections.sort(warnings, new WeatherWarning.WeatherWarningDateThenLevelComparator());

            return warnings;
        }

        // Reached when no region row matched the region; the list is empty.
        c.close();
        return warnings;
    }

}
