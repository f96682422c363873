package com.alsato.android.lib.map.motion;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

/**
 * Mimics the Android {@link GestureDetector}.
 * 
 * <p>Extends the Android GestureDetector for map animated events.
 * <p>This GestureDetector is to be used with a {@link AlsatoGestureOverlay AlsatoGestureOverlay}.
 * <p>Also has dedicated listeners for map events:
 * <li> long press finished;
 * <li> map scrolling finished;
 * <li> map scrolling started;
 * <li> map scrolling ;
 * <li> zoom;
 */
public class AlsatoOverlayGestureDetector extends GestureDetector {
	
	/** Stores the event time and the type of the zoom action (lessen (-1) or grow (1)) */
	protected ZoomEvent zoomEvent;
	
	protected boolean inLongPress, 
	/** If starts moving during a long press hold.*/
	inLongPressMoved, 
	/** If a scroll has started or not.*/
	inMoving;

	/** Last tapped position. */
	protected GeoPoint lastTapPoint = null;
	
	/** Last MotionEvent track during a scrolling (1st in pair). */
	protected MotionEvent movingMotionEvent;
	
	/** Last MotionEvent track during a scrolling (2nd in pair). */
	protected MotionEvent movingMotionEvent1;
	
	/** Scroll distances of last move. */
	protected float movingV, movingV1;
	
	/** Last MotionEvent track during a long press (long press hold). */
	protected MotionEvent longPressMotionEvent;
	
	private final GestureDetectorListener gdl;
	
	private final AlsatoGestureOverlay overlay;
	
	/** A GestureDetectorListener in pair with this GestureDetector. Delegates some its jobs to this GestureDetectorListener. */
	public AlsatoOverlayGestureDetector(Context ctx, GestureDetectorListener gdl, AlsatoGestureOverlay overlay) {
		// gdl receives the platform gesture callbacks and writes its results into this detector's
		// fields.
		super(ctx, gdl);
		
		this.overlay = overlay;
		this.gdl = gdl;
		// Set before any event arrives, so listener callbacks never see a null detector.
		this.gdl.setDetector(this);
	}
	
	/** Invokes Zoom Event and its listeners. */
	public boolean invokeZoomEvent(int lastZoomLevel, int zoom) {
		// A zoom event is built only when an overlay listener is set.
		if (this.overlayOnGestureListener != null) {
			ZoomEvent ze = new ZoomEvent();
			ze.setEventTime(System.currentTimeMillis());
			ze.setZoomLevel(zoom);
			// -1 when the level decreased, 1 when it grew or stayed the same.
			if (lastZoomLevel > zoom) {
				ze.setAction(-1);
			}
			else {
				ze.setAction(1);
			}
			
			this.zoomEvent = ze;
			
			invokeZoomFinished();
		}
		
		return true;
	}
	/** Calls {@link AlsatoOverlayGestureDetector.OnOverlayGestureListener#onZoom(ZoomEvent, AlsatoGestureOverlay)}.*/
	protected void invokeZoomFinished() {
		if (getOverlayOnGestureListener() != null) {
			// zoomEvent is null here unless it was set since the last reset.
			this.overlayOnGestureListener.onZoom(this.zoomEvent, this.overlay);
			
			this.resetState();
		}
	}
	
	/** Calls {@link AlsatoOverlayGestureDetector.OnOverlayGestureListener#onLongPressFinished(MotionEvent, AlsatoGestureOverlay, GeoPoint)}. */
	protected void invokeLongPressFinished() {
		if (getOverlayOnGestureListener() != null) {
			this.getOverlayOnGestureListener().onLongPressFinished(this.longPressMotionEvent, this.overlay, this.lastTapPoint);
			
			this.resetState();
		}
	}
	
	/** Calls {@link AlsatoOverlayGestureDetector.OnOverlayGestureListener#onMapFinishedScrolling(MotionEvent, MotionEvent, float, float)}. */
	protected void invokeMapMovingFinished() {
		if (getOverlayOnGestureListener() != null) {
			this.getOverlayOnGestureListener().onMapFinishedScrolling(this.movingMotionEvent, this.movingMotionEvent1, this.movingV, this.movingV1);
			
			this.resetState();
		}
	}
	
	/** Calls {@link AlsatoOverlayGestureDetector.OnOverlayGestureListener#onMapStartedScrolling(MotionEvent, MotionEvent, float, float)}. */
	protected void invokeMapMovingStarted() {
		if (getOverlayOnGestureListener() != null) {
			this.getOverlayOnGestureListener().onMapStartedScrolling(this.movingMotionEvent, this.movingMotionEvent1, this.movingV, this.movingV1);
			
			this.resetState();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// On finger up after a scroll, report scrolling, then mark the overlay as moving, so its
		// draw can detect when the map stops. This state is cleared only when an overlay listener
		// is set.
		if (this.inMoving && ev.getAction() == MotionEvent.ACTION_UP) {
			//mapview is moving
			if (getOverlayOnGestureListener() != null) {
				this.getOverlayOnGestureListener().onMapScrolling(
						this.movingMotionEvent, 
						this.movingMotionEvent1, 
						this.movingV, 
						this.movingV1, this.overlay);
				this.inMoving = false;
				
				// Started fires only when the overlay is not already moving, so dragging again
				// during a fling does not repeat it.
				if (!this.overlay.isMapMoving) {
					this.overlay.isMapStartedMoving = true;
					
					this.invokeMapMovingStarted();
				}
				
				this.overlay.isBeingTouched = false;
				this.overlay.isMapMoving = true;
				
				this.resetState();
			}			
		}
		
		// A finger down while moving keeps draw from declaring the movement finished.
		if (this.inMoving && ev.getAction() == MotionEvent.ACTION_DOWN) {
			//mapview starts being touched
			this.overlay.isBeingTouched = true;
		}
		
		//is a long press finished
		if (this.inLongPress && !this.inMoving && (ev.getAction() == MotionEvent.ACTION_UP)) {
			this.overlay.longPressFinished = true;
		}
		
		if (this.inLongPress && ev.getAction() == MotionEvent.ACTION_MOVE) this.inLongPressMoved = true;
		   
	    // The superclass runs last, so the checks above see the state from before this event's
	    // listener callbacks, for example before onDown resets it.
	    return super.onTouchEvent(ev);
    }
	
	/** Stores last tapped {@link GeoPoint}. */
	protected void onTap(GeoPoint p) {
		this.lastTapPoint = p;
	}
	
	private OnOverlayGestureListener overlayOnGestureListener;
	
	public OnOverlayGestureListener getOverlayOnGestureListener() {
		return this.overlayOnGestureListener;
	}
	public void setOverlayOnGestureListener(OnOverlayGestureListener l) {
		this.overlayOnGestureListener = l;
	}
	
	private GestureDetector.OnGestureListener onGestureListener;
	public GestureDetector.OnGestureListener getOnGestureListener() {
		return this.onGestureListener;
	}
	public void setOnGestureListener(GestureDetector.OnGestureListener l) {
		this.onGestureListener = l;
	}
	
	/**
	 * Clears the flags, zoomEvent and tap point every time. Returns false when no tap point was
	 * stored. The scroll events and distances are never cleared here.
	 */
	protected boolean resetState() {
		boolean resetState = !this.isReset();
		this.lastTapPoint = null;
		this.inLongPress = false;
		this.inLongPressMoved = false;
		this.inMoving = false;
		this.zoomEvent = null;
		this.longPressMotionEvent = null;
		this.inLongPressMoved = false;
		
		return resetState;
	}
	
	/**
	 * Reset state is keyed solely on lastTapPoint.
	 */
	protected boolean isReset() {
		return this.lastTapPoint == null;
	}
	
	/** Interface to be implemented in {@link AlsatoGestureOverlay AlsatoGestureOverlay}. */
	public static interface OnOverlayGestureListener {
		public void onMapStartedScrolling(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY);
		public boolean onMapScrolling(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY, AlsatoGestureOverlay alsatoGestureOverlay);
		public boolean onSingleTap(MotionEvent event, AlsatoGestureOverlay alsatoGestureOverlay, GeoPoint tapPoint);
		public boolean onDoubleTap(MotionEvent event, AlsatoGestureOverlay alsatoGestureOverlay, GeoPoint tapPoint);
		public void onLongPress(MotionEvent e, AlsatoGestureOverlay overlay);
		public void onMapFinishedScrolling(MotionEvent e0, MotionEvent e1, float distanceX, float distanceY);
		public boolean onZoom(ZoomEvent ze, AlsatoGestureOverlay overlay);
		/** Called when long press finished.<p>Is best to bind a draw event of this nature when using this method (one easily attainable implementation hook would be Overlay's {@link com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean) draw} method). */
		public void onLongPressFinished(MotionEvent e, AlsatoGestureOverlay overlay, GeoPoint geoPoint);
	}
	
	/**
	 * Turns platform gesture callbacks into detector state and forwards them to both listeners.
	 */
	public static class GestureDetectorListener extends GestureDetector.SimpleOnGestureListener {
	
		protected AlsatoOverlayGestureDetector detector;
		protected AlsatoGestureOverlay overlay;
		
		public GestureDetectorListener(AlsatoGestureOverlay overlay) {
			this.overlay = overlay;
		}
		
		public void setDetector(AlsatoOverlayGestureDetector detector) {
			this.detector = detector;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			if (!this.detector.inMoving) { //a long press during a scroll is not tracked
				this.detector.inLongPress = true;
				this.detector.longPressMotionEvent = e;
			}
			
			if (this.detector.getOnGestureListener() != null) this.detector.getOnGestureListener().onLongPress(e);
			
			super.onLongPress(e);
		}

		/** Calls {@link OnOverlayGestureListener#onSingleTap(MotionEvent, AlsatoGestureOverlay, GeoPoint) OnOverlayGestureListener#onSingleTap}. */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// lastTapPoint comes from the overlay's onTap and may be null.
			if (this.detector.getOverlayOnGestureListener() != null) this.detector.getOverlayOnGestureListener().onSingleTap(e, this.overlay, this.detector.lastTapPoint);
			
			return super.onSingleTapConfirmed(e);
		}
		
		/** Calls {@link android.view.GestureDetector.OnGestureListener#onSingleTapUp(MotionEvent)}. */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (this.detector.getOnGestureListener() != null) this.detector.getOnGestureListener().onSingleTapUp(e);
			
			return super.onSingleTapUp(e);
		}
		
		/** Calls {@link OnOverlayGestureListener#onDoubleTap(MotionEvent, AlsatoGestureOverlay, GeoPoint) OnOverlayGestureListener#onDoubleTap}. */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (this.detector.getOverlayOnGestureListener() != null) this.detector.getOverlayOnGestureListener().onDoubleTap(e, this.overlay, this.detector.lastTapPoint);
			
			return super.onDoubleTap(e);
		}
	
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Every new down clears the previous gesture state before forwarding.
			this.detector.resetState();
			if (this.detector.getOnGestureListener() != null) this.detector.getOnGestureListener().onDown(e);
			
			return super.onDown(e);
		}
		
		/** Calls {@link android.view.GestureDetector.OnGestureListener#onShowPress(MotionEvent)} and {@link OnOverlayGestureListener#onLongPress(MotionEvent, AlsatoGestureOverlay)}. */
		@Override
		public void onShowPress(MotionEvent e) {
			if (this.detector.getOnGestureListener() != null) this.detector.getOnGestureListener().onShowPress(e);
			// The overlay listener's onLongPress is triggered by the show-press callback, not by
			// onLongPress above.
			if (this.detector.getOverlayOnGestureListener() != null) this.detector.getOverlayOnGestureListener().onLongPress(e, this.overlay);
			
			super.onShowPress(e);
		}
		
		/** Calls {@link android.view.GestureDetector.OnGestureListener#onScroll(MotionEvent, MotionEvent, float, float)}. */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Keeps only the latest pair of events and the distances from this callback.
			this.detector.inMoving = true;
			this.detector.movingMotionEvent = e1;
			this.detector.movingMotionEvent1 = e2;
			this.detector.movingV = distanceX;
			this.detector.movingV1 = distanceY;
			if (this.detector.getOnGestureListener() != null) this.detector.getOnGestureListener().onScroll(e1, e2, distanceX, distanceY);
			
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		/** Calls {@link android.view.GestureDetector.OnGestureListener#onFling(MotionEvent, MotionEvent, float, float)}. */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (this.detector.getOnGestureListener() != null) this.detector.getOnGestureListener().onFling(e1, e2, velocityX, velocityY);
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	
	}
}
