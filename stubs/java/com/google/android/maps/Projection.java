// Stand-in for com.google.android.maps.Projection (Google Maps API v1 add-on, not on Maven Central).
package com.google.android.maps;

import android.graphics.Point;

/** Converts between map coordinates and pixels of the map view. */
public interface Projection {

	/** Fills and returns out (a new Point when out is null). */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
