package com.alsato.android.lib.map.motion;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * A {@link Overlay} for Alsato gesture detection.
 * The detection power of this overlay resides on an implementation of Android {@link GestureDetector} similar interface is {@link AlsatoOverlayGestureDetector}.
 */
public class AlsatoGestureOverlay extends Overlay {
	
	private final Context ctx;
	
	/**
	 * Starts at (0, 0), so the first moving draw compares against that point.
	 */
	private GeoPoint lastLatLon = new GeoPoint(0, 0), currLatLon;

	protected boolean longPressFinished = false, zoomFinished = false;
	
	/**
	 * -1 means no zoom level has been seen yet; the first draw replaces it without firing a zoom
	 * event.
	 */
	protected int lastZoomlevel = -1; //don't change
	
	protected boolean isMapMoving = false, isBeingTouched, isMapStartedMoving = false;
	
	private AlsatoOverlayGestureDetector gd;
	public AlsatoGestureOverlay(Context ctx) {
		this.ctx = ctx;
		this.initGestureDetector();
	}
	
	private void initGestureDetector() {
		// Listener and detector reference each other, so the detector is handed back to the
		// listener once built.
		AlsatoOverlayGestureDetector.GestureDetectorListener gdl = new AlsatoOverlayGestureDetector.GestureDetectorListener(this);
		this.gd = new AlsatoOverlayGestureDetector(this.ctx, gdl, this);
		gdl.setDetector(this.gd);
	}
	
	/**
	 * Draws the overlay on the specified {@code Canvas}.
	 * <p>
	 * For this overlay, method is used to detect events as long press finished, map moving finished and map zooming finished.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		// Work runs only in the non-shadow pass, so each flag is consumed once per frame.
		if (!shadow) {
			
			// Flags set during touch handling are delivered here, on the next draw.
			if (this.longPressFinished) {
				this.longPressFinished = false;
				this.gd.invokeLongPressFinished();
			}
			
			if (this.zoomFinished) {
				this.zoomFinished = false;
				this.gd.invokeZoomFinished();
			}
			
			super.draw(canvas, mapView, false);
			
			if (this.lastZoomlevel == -1) this.lastZoomlevel = mapView.getZoomLevel();
			
			// Any change in level between two draws is reported once, then remembered.
			if (mapView.getZoomLevel() != this.lastZoomlevel) {
				this.gd.invokeZoomEvent(this.lastZoomlevel, mapView.getZoomLevel());
				this.lastZoomlevel = mapView.getZoomLevel();
			}
				
			// Moving ends when the top-left geo point is unchanged between two draws and no finger
			// is down; otherwise the new point is kept for the next comparison.
			if (this.isMapMoving) {
				this.currLatLon = mapView.getProjection()
						.fromPixels(0, 0);
				
				if (this.currLatLon.equals(this.lastLatLon) && !this.isBeingTouched) {
					this.isMapMoving = false;
					this.gd.invokeMapMovingFinished();
				}
				else {
					this.lastLatLon = this.currLatLon;
				}
			}
		}
	}
	
	/**
	 * Handles map tapping.
	 * <p>Will be passed the GeoPoint of the tap.
	 * <p>Return true if the tap was handled.
	 * @return true if the tap was handled.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Stores the tap point, so single- and double-tap listeners receive it.
		this.gd.onTap(p);
		
		return super.onTap(p, mapView);
	}
	
	/**
	 * Passes - to the {@link AlsatoOverlayGestureDetector GestureDetector} - motion events the <code>MapView</code> receives before any of its children.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return this.gd.onTouchEvent(e);
	}
	
	/** Sets {@link AlsatoOverlayGestureDetector.OnOverlayGestureListener OnOverlayGestureListener}. It will be delegated to the {@link AlsatoOverlayGestureDetector GestureDetector}. */
	public void setOnOverlayGestureListener(AlsatoOverlayGestureDetector.OnOverlayGestureListener ougl) {
		this.gd.setOverlayOnGestureListener(ougl);
	}
	
	/** Sets Android {@link GestureDetector.OnGestureListener OnGestureListener}. It will be delegated to the {@link AlsatoOverlayGestureDetector GestureDetector}. */
	public void setOnGestureListener(GestureDetector.OnGestureListener gl) {
		this.gd.setOnGestureListener(gl);
	}
	
	/**
	 * Last zoom level seen in draw, or -1 before the first draw.
	 */
	public int getZoomlevel() {
		return this.lastZoomlevel;
	}
}
