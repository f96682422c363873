// Stand-in for com.google.android.maps.Overlay (Google Maps API v1 add-on, not on Maven Central).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

/**
 * A layer drawn over a {@link MapView}. Each frame it is drawn twice, first the shadow pass, then
 * the normal pass; touches and taps reach the top overlay first.
 */
public abstract class Overlay {

	/** Draws this overlay; the base draws nothing. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** @return true to ask for another frame soon (an animation is running) */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** @return true when the tap at p was handled */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/** @return true when the event was handled and should go no further */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Draws the drawable with its bounds' origin at pixel (x, y); nothing in the shadow pass. */
	protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
		// Unlike the Maps v1 Overlay, whose drawAt paints the drawable's shadow in this pass, this
		// stub leaves it empty.
		if (shadow) {
			return;
		}
		canvas.save();
		canvas.translate(x, y);
		drawable.draw(canvas);
		canvas.restore();
	}
}
