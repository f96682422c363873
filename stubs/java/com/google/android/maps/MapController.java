// Stand-in for com.google.android.maps.MapController (Google Maps API v1 add-on, not on Maven Central).
package com.google.android.maps;

/** Moves and zooms its {@link MapView}. Moves are immediate, so there is no animation to stop. */
public final class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	/**
	 * Unlike the Maps v1 MapController, whose animateTo scrolls smoothly to the point, this stub
	 * jumps there at once.
	 */
	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** @return the zoom level set, after clamping to the supported range */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public void stopPanning() {
		// moves are immediate: nothing is ever panning
	}

	public void stopAnimation(boolean jumpToFinish) {
		// moves are immediate: nothing is ever animating
	}
}
