/*
 * Plain holder, filled through setters, for the time, new level and direction of one zoom change;
 * of the three, only the zoom level can be read back.
 */
package com.alsato.android.lib.map.motion;

/**
 * A map zoom change as reported by {@link AlsatoOverlayGestureDetector}: when it happened, the new
 * zoom level and its direction (-1 zoomed out, 1 zoomed in or unchanged).
 */
public class ZoomEvent {

	private long eventTime;
	private int zoomLevel;
	private int action;

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	public int getZoomLevel() {
		return this.zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public void setAction(int action) {
		this.action = action;
	}
}
