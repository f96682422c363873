// Stand-in for com.google.android.maps.MapActivity (Google Maps API v1 add-on, not on Maven Central).
package com.google.android.maps;

import android.app.Activity;

/** Base activity of a screen that shows a {@link MapView}. */
public abstract class MapActivity extends Activity {

	/** Whether the map shows route information (the v1 terms asked every map screen to say). */
	protected abstract boolean isRouteDisplayed();
}
