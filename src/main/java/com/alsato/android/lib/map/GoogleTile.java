/*
 * Represents one map tile by its x, y and zoom indices and computes its geographic bounding box
 * once, in the constructor. The corners are exposed as GeoPoints in integer microdegrees. Equality
 * and hashing use the indices plus the service name and time step, so tiles that differ only in
 * bitmap or fade state compare equal. setImage restarts a fade-in counter that getAlpha advances
 * on each call.
 */
package com.alsato.android.lib.map;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

import uk.gov.selrara.android.WeatherMapActivity;
import uk.gov.selrara.android.utils.QLog;

public class GoogleTile {
	
	private static final double[] mDefaultBounds = WeatherMapActivity.DEFAULT_BOUNDS_TILE_IMAGES;
	
	/**
	 * Fade counter, always a multiple of 15 from 0 to 255.
	 */
	int alpha = 0;
	Bitmap image;
	final TileBoundingBox bBox;
	final int x;
	final int y;
	final int zoom;
	String serviceName = "";
	String timeStep = "";

	public GoogleTile(int _x, int _y, int _zoom) {
		x = _x; y = _y; zoom = _zoom;
		bBox = SphericalMercatorProjection.tile2boundingBox(_x, _y, _zoom);
	}
	
	public GoogleTile(int _x, int _y, int _zoom, String srvsName, String timeStep) {
		this(_x, _y, _zoom);
		this.serviceName = srvsName;
		this.timeStep = timeStep;
	}
	
	public final int getX() {
		return this.x;
	}
	
	public final int getY() {
		return this.y;
	}
	
	public final int getZoom() {
		return this.zoom;
	}
	
	public final String getServiceName() {
		return this.serviceName;
	}
	
	public final void setImage(Bitmap image) {
		this.image = image;
		// Restarts the fade so a new bitmap is drawn from fully transparent.
		this.alpha = 0;
	}
	
	public final Bitmap getImage() {
		return this.image;
	}
	
	public final int getAlpha() {
		// Returns the value before the step: successive calls return 0, 15, 30, and so on, reach
		// 255 on the eighteenth call and stay there.
		int prevAlpha = this.alpha;
		if (this.alpha < 255) this.alpha += 15;
		return prevAlpha; 
	}
	
	public GeoPoint getTopLeftCoordinates() {
		// Scaling by 1e6 and casting truncates toward zero, so 51.5 degrees becomes 51500000.
		return new GeoPoint((int)(bBox.north*1e6), (int)(bBox.west*1e6));
	}
	
	public GeoPoint getBottomRightCoordinates() {
		return new GeoPoint((int)(bBox.south*1e6), (int)(bBox.east*1e6));
	}
	
	public static GoogleTile getGoogleTileFromCoordinates(double latitude, double longitude, int zoomLevel) {
		
		// clamp the coordinates to the default bounds (west, north, east, south)
		if (latitude < mDefaultBounds[3]) {latitude = mDefaultBounds[3];}
		if (latitude > mDefaultBounds[1]) {latitude = mDefaultBounds[1];}

		if (longitude < mDefaultBounds[0]) {longitude = mDefaultBounds[0];}
		if (longitude > mDefaultBounds[2]) {longitude = mDefaultBounds[2];}

		// After clamping, a point outside the default area maps to the nearest edge tile. Latitude
		// gives row y and longitude gives column x.
		int y = SphericalMercatorProjection.getLat2Tile(latitude, zoomLevel);
		int x = SphericalMercatorProjection.getLong2Tile(longitude, zoomLevel);

		// The service name and time step stay empty, so this tile equals only tiles with the same
		// indices and empty names.
		return new GoogleTile(x, y, zoomLevel);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same five fields as equals and leaves out image and alpha.
		result = (prime * result) + ((serviceName == null) ? 0 : serviceName.hashCode());
		result = (prime * result) + ((timeStep != null) ? timeStep.hashCode() : 0);
		result = (prime * result) + x;
		result = (prime * result) + y;
		result = (prime * result) + zoom;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof GoogleTile)) {
			return false;
		}
		GoogleTile googleTile = (GoogleTile) obj;
		
		if (this.serviceName == null) {
			if (googleTile.serviceName != null) {
				return false;
			}
		} else {
			if (!this.serviceName.equals(googleTile.serviceName)) {
				return false;
			}
		}
		if (this.timeStep == null) {
			if (googleTile.timeStep != null) {
				return false;
			}
		} else { 
			if (!this.timeStep.equals(googleTile.timeStep)) {
				return false;
			}
		}
		return x == googleTile.x 
			&& y == googleTile.y 
			&& zoom == googleTile.zoom 
		;
	}
	
	/**
	 * Cleans its Bitmap.
	 * @deprecated
	 * @return if the bitmap was cleaned
	 */
	@Deprecated
	public boolean clean() {
		boolean cleaned = false;
		QLog.i("tile cleaned");
		// Recycles only a live bitmap, so repeated calls return false.
		if (this.image != null && !this.image.isRecycled()) {
			this.image.recycle();
			cleaned = true;
		}
		return cleaned;
	}
}
