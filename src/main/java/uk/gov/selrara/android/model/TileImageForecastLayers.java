/*
 * Top-level container for the forecast layer setup: two base URL strings and the list of layers.
 * Setters store the given references and getters return them, so the caller and this object share
 * one list.
 */
package uk.gov.selrara.android.model;

import java.util.List;

public class TileImageForecastLayers {
	
	private String mBaseUrlTimesteps;
	private String mBaseUrlTimes;

	private List<TileImageForecastLayer> mTileImageForecastLayers;
	
	public String getmBaseUrlTimesteps() {
		return mBaseUrlTimesteps;
	}
	public void setmBaseUrlTimesteps(String mBaseUrlTimesteps) {
		this.mBaseUrlTimesteps = mBaseUrlTimesteps;
	}
	
	public String getmBaseUrlTimes() {
		return mBaseUrlTimes;
	}
	public void setmBaseUrlTimes(String mBaseUrlTimes) {
		this.mBaseUrlTimes = mBaseUrlTimes;
	}

	public List<TileImageForecastLayer> getmTileImageForecastLayers() {
		return mTileImageForecastLayers;
	}
	public void setmTileImageForecastLayers(
			List<TileImageForecastLayer> mTileImageForecastLayers) {
		this.mTileImageForecastLayers = mTileImageForecastLayers;
	}

	
}
