/*
 * Names one forecast layer and holds the list of tile services behind it. copy duplicates the name
 * but hands the copy the same list instance, so any change to that list is seen by both objects.
 */
package uk.gov.selrara.android.model;

import java.util.List;

public class TileImageForecastLayer {

	private String mLayerDisplayName;
	private List<TileImageForecastLayerService> mTileImageForecastLayerServices;
		
	public TileImageForecastLayer copy()
	{
		TileImageForecastLayer copy = new TileImageForecastLayer();
		
		copy.mLayerDisplayName = this.mLayerDisplayName;
		// Only the reference is copied, so adding or removing services through either object
		// changes the other as well.
		copy.mTileImageForecastLayerServices = this.mTileImageForecastLayerServices;
		
		return copy;
	}
	
	public String getmLayerDisplayName() {
		return mLayerDisplayName;
	}
	public void setmLayerDisplayName(String mLayerName) {
		this.mLayerDisplayName = mLayerName;
	}

	public List<TileImageForecastLayerService> getmTileImageForecastLayerServices() {
		return mTileImageForecastLayerServices;
	}

	public void setmTileImageForecastLayerServices(
			List<TileImageForecastLayerService> mTileImageForecastLayerServices) {
		this.mTileImageForecastLayerServices = mTileImageForecastLayerServices;
	}

	
}
