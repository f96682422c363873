/*
 * Binds the generic region forecast part provider to the region_forecast_paragraphs table, with
 * period_id as the parent column, so PERIOD_ID_FIELD_CONTENT_URI with a period id appended returns
 * that period's paragraphs. Query, insert, delete and update all come from
 * RegionForecastPartProvider.
 */
package uk.gov.selrara.android.provider;

import android.net.Uri;

/**
 * Content provider for the region_forecast_paragraphs table: the titled paragraphs of a region
 * forecast period, each linked to its region_forecast_period row by period_id.
 */
public class RegionForecastParagraphsProvider extends RegionForecastPartProvider {

	private static final String AUTHORITY = "uk.gov.selrara.android.provider.regionforecastparagraphsprovider";
	private static final String TABLE_NAME = "region_forecast_paragraphs";
	public static final String PERIOD_ID = "period_id";

	/**
	 * The table URI is the only one insert accepts; a numeric id appended to it addresses one row.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	// Period id based content URI
	public static final Uri PERIOD_ID_FIELD_CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_NAME + "/" + PERIOD_ID);

	public RegionForecastParagraphsProvider() {
		super(AUTHORITY, TABLE_NAME, PERIOD_ID);
	}
}
