package uk.gov.selrara.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import uk.gov.selrara.android.model.RegionForecast;
import uk.gov.selrara.android.model.RegionForecastParagraph;
import uk.gov.selrara.android.model.RegionForecastPeriod;
import uk.gov.selrara.android.utils.QLog;

/**
 * Static helpers that store a RegionForecast with its periods and paragraphs through three
 * providers. Child rows hold the parent's generated row id.
 */
public class RegionForecastProviderHelper {
	// prepare the common projection array
	public static String[] REGION_FORECAST_COMMON_PROJECTION = new String[] {
			RegionForecastProvider._ID, RegionForecastProvider.REGION_CODE,
			RegionForecastProvider.CREATED_DATE,
			RegionForecastProvider.ISSUED_DATE };

	// prepare the common projection array
	public static String[] REGION_FORECAST_PERIOD_COMMON_PROJECTION = new String[] {
			"_id",
			"region_id",
			"period_code", };
	
	// prepare the common projection array
	public static String[] REGION_FORECAST_PARAGRAPH_COMMON_PROJECTION = new String[] {
			"_id",
			"period_id",
			"paragraph_title",
			"paragraph", };
	
	/**
	 * insert a new region forecast or update existing if present
	 * 
	 * @param ctx
	 * @param regionForecast
	 */
	public static boolean addRegionForecast(Context ctx,
			RegionForecast regionForecast) {
		
		// An empty region code is rejected before any query or write.
		if("".equals(regionForecast.getmRegionCode())) return false;

		// check if the region forecast exists
		Cursor regionForecastCursor = ctx.getContentResolver().query(
				Uri.withAppendedPath(
						RegionForecastProvider.REGION_CODE_FIELD_CONTENT_URI,
						String.valueOf(regionForecast.getmRegionCode())),
				REGION_FORECAST_COMMON_PROJECTION, null, null,
				RegionForecastProvider.DEFAULT_SORT_ORDER);

		// Any row with this region code counts as existing. The cursor is closed before the write
		// starts.
		boolean exists = regionForecastCursor != null && regionForecastCursor.getCount() > 0;
		if (regionForecastCursor != null) {
			regionForecastCursor.close();
		}

		// if the region forecast exists then update it
		if (exists) {
			// An update replaces this region's forecast with its periods and paragraphs (see
			// updateRegionForecast).
			return updateRegionForecast(ctx, regionForecast);
		} else {
			return insertRegionForecast(ctx, regionForecast);
		}
	}

	/**
	 * insert a region forecast
	 * 
	 * @param ctx
	 * @param regionForecast
	 */
	public static boolean insertRegionForecast(Context ctx,
			RegionForecast regionForecast) {
		
		// prepare the region forecast values and insert them
		ContentValues cv = new ContentValues();
		cv.put(RegionForecastProvider.REGION_CODE, regionForecast.getmRegionCode());
		cv.put(RegionForecastProvider.CREATED_DATE, regionForecast.getmCreatedDate());
		cv.put(RegionForecastProvider.ISSUED_DATE, regionForecast.getmIssuedDate());
		
		Long regionForecastId = 0l;
		try {
			Uri url = ctx.getContentResolver().insert(
					RegionForecastProvider.CONTENT_URI, cv);
			// Relies on the provider returning CONTENT_URI with the new id appended as segment 1.
			regionForecastId = Long.parseLong(url.getPathSegments().get(1));
			QLog.i("inserted new region forecast");
		} catch (SQLException e) {
			QLog.e("Failed to insert new region forecast", e);
			return false;
		}
		
		// prepare the period values and insert them
		for(RegionForecastPeriod regionForecastPeriod : regionForecast.getmRegionForecastPeriods()){
			cv = new ContentValues();
			cv.put("region_id", regionForecastId);
			// region_id links the period to the forecast row inserted above.
			cv.put("period_code", regionForecastPeriod.getmPeriodId());
			
			Long regionForecastPeriodId = 0l;
			try {
				Uri url = ctx.getContentResolver().insert(
						RegionForecastPeriodProvider.CONTENT_URI, cv);
				regionForecastPeriodId = Long.parseLong(url.getPathSegments().get(1));
			} catch (SQLException e) {
				QLog.e("Failed to insert new region forecast period", e);
				return false;
			}
			
			// prepare the paragraph values and insert them
			for(RegionForecastParagraph regionForecastParagraph : regionForecastPeriod.getmRegionParagraphs()){
				cv = new ContentValues();
				// period_id links the paragraph to the period row inserted above.
				cv.put("period_id", regionForecastPeriodId);
				cv.put("paragraph_title", regionForecastParagraph.getmRegionParagrphTitle());
				cv.put("paragraph", regionForecastParagraph.getmRegionParagraph());
				
				try {
					ctx.getContentResolver().insert(
							RegionForecastParagraphsProvider.CONTENT_URI, cv);
				} catch (SQLException e) {
					QLog.e("Failed to insert new region forecast paragraph", e);
					return false;
				}
			}
		}

		return true;
	}
	
	/**
	 * update a region forecast
	 * 
	 * @param ctx
	 * @param regionForecast
	 */
	public static boolean updateRegionForecast(Context ctx,
			RegionForecast regionForecast) {
		
		//deletes this region's forecasts, periods and paragraphs
		String[] regionCode = { regionForecast.getmRegionCode() };
		// Children first, as each is found through the rows above it. Other regions' rows stay.
		ctx.getContentResolver().delete(RegionForecastParagraphsProvider.CONTENT_URI,
				"period_id IN (SELECT _id FROM region_forecast_period WHERE region_id IN (SELECT _id FROM region_forecast WHERE region_code = ?))", regionCode);
		ctx.getContentResolver().delete(RegionForecastPeriodProvider.CONTENT_URI,
				"region_id IN (SELECT _id FROM region_forecast WHERE region_code = ?)", regionCode);
		ctx.getContentResolver().delete(RegionForecastProvider.CONTENT_URI, RegionForecastProvider.REGION_CODE + " = ?", regionCode);

		// Reinsertion creates new row ids for the forecast, its periods and its paragraphs.
		return insertRegionForecast(ctx, regionForecast);
	}

}
