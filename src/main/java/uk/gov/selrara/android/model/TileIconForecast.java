/*
 * Wraps the list of per-site tile icon forecasts. The setter stores the caller's list itself, and
 * toString prints it through the list's own toString.
 */
package uk.gov.selrara.android.model;

import java.util.List;

public class TileIconForecast {

	private List<TileIconSiteForecast> mTileIconSiteForecasts;

	public List<TileIconSiteForecast> getmTileIconSiteForecasts() {
		return mTileIconSiteForecasts;
	}

	public void setmTileIconSiteForecasts(
			List<TileIconSiteForecast> mTileIconSiteForecasts) {
		this.mTileIconSiteForecasts = mTileIconSiteForecasts;
	}

	@Override
	public String toString() {
		return "TileIconForecast [mTileIconSiteForecasts="
				+ mTileIconSiteForecasts + "]";
	}



}
