// Stand-in for com.google.android.maps.OverlayItem (Google Maps API v1 add-on, not on Maven Central).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A point of an {@link ItemizedOverlay}, with an optional marker of its own. */
public class OverlayItem {

	private final GeoPoint point;
	private Drawable marker;

	/** Title and snippet are kept by the real class for callouts; this map shows none. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** @return the item's own marker, or null to use the overlay's default one */
	public Drawable getMarker(int stateBitset) {
		// The stateBitset is ignored here, while the Maps v1 class applies it as the marker's
		// drawable state.
		return marker;
	}
}
