/*
 * Serves the region_forecast_period table through the shared part-provider base class. The base
 * receives the authority, the table name and the region_id link column, and the two URIs address
 * the whole table and the per-region lookup.
 */
package uk.gov.selrara.android.provider;

import android.net.Uri;

/**
 * Content provider for the region_forecast_period table: the periods of a region forecast, each
 * linked to its region_forecast row by region_id.
 */
public class RegionForecastPeriodProvider extends RegionForecastPartProvider {

	private static final String AUTHORITY = "uk.gov.selrara.android.provider.regionforecastperiodprovider";
	private static final String TABLE_NAME = "region_forecast_period";
	public static final String REGION_ID = "region_id";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	// Region forecast id based content URI
	public static final Uri REGION_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_NAME + "/" + REGION_ID);

	/**
	 * Behaviour comes from the superclass. This constructor only fixes the authority, the table
	 * and the link column it serves.
	 */
	public RegionForecastPeriodProvider() {
		super(AUTHORITY, TABLE_NAME, REGION_ID);
	}
}
