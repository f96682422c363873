package uk.gov.selrara.android.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.alsato.android.lib.map.motion.AlsatoGestureOverlay;
import com.alsato.android.lib.map.motion.AlsatoOverlayGestureDetector;
import com.alsato.android.lib.map.motion.ZoomEvent;
import com.alsato.android.lib.util.MapSupport;

import uk.gov.selrara.android.utils.QLog;

/**
 * Reports when scrolling leaves the lon/lat box and snaps each zoom to the nearest allowed level,
 * all through MapOutOfBoundsListener.
 */
public class MapLocationChangeListener implements AlsatoOverlayGestureDetector.OnOverlayGestureListener {

	/**
	 * Reference to the instance of {@link MapOutOfBoundsListener} instance that must be notified following
	 * out of bounds {@link MapView} scrolling.
	 */
	private final MapOutOfBoundsListener mListener;
	
	/**
	 * Boundary longitude of the leftmost location.
	 */
	final private double leftLon;

	/**
	 * Boundary latitude of the topmost location.
	 */
	final private double topLat;

	/**
	 * Boundary longitude of the rightmost location.
	 */
	final private double rightLon;

	/**
	 * Boundary latitude of the bottommost location.
	 */
	final private double bottomLat;

	private final MapView mMapView;

	/**
	 * The last map center stored while inside the bounds. It is passed to the
	 * listener when the map has been scrolled out of bounds.
	 */
	private GeoPoint mOldCenterGeoPoint;

	/**
	 * Reference to the array of allowed map zoom levels;
	 */
	private final int[] allowedZoomLevels;

	private Point mOldCenter;
	private Projection mProj;

	public interface MapOutOfBoundsListener {
		
		void onOutOfBounds(final GeoPoint curGeoPoint);

		void onZoomChanged(final int zoomLevel);

		void onScrolling();

		void onFinishedScrolling();
	}

	/**
	 * Bounds are tested with strict comparisons, so leftLon < rightLon and topLat > bottomLat must
	 * hold. allowedZoomLevels must be non-null.
	 */
	public MapLocationChangeListener(
			MapOutOfBoundsListener listener,
			MapView mapView,
			double leftLon,
			double topLat,
			double rightLon,
			double bottomLat,
			int[] allowedZoomLevels) {

		mListener = listener;
		this.leftLon = leftLon;
		this.topLat = topLat;
		this.rightLon = rightLon;
		this.bottomLat = bottomLat;
		this.mMapView = mapView;
		this.allowedZoomLevels = allowedZoomLevels;

		// Initialise the 'old center' of the map
		mOldCenterGeoPoint = mMapView.getMapCenter();
		
		// The starting center is kept as the fallback even if it lies outside the box. These
		// values are only logged.
		final double curLat = mOldCenterGeoPoint.getLatitudeE6() / 1E6;
		final double curLong = mOldCenterGeoPoint.getLongitudeE6() / 1E6;

		QLog.d("outOfBounds center stored - contructor - " + curLat + " - " + curLong);
	}

	@Override
	public boolean onZoom(ZoomEvent paramZoomEvent, AlsatoGestureOverlay paramAlsatoGestureOverlay) {
		boolean result = false;

		QLog.d("Map Zoomed");
		// An empty array turns snapping off: false is returned and the listener is not told.
		if (allowedZoomLevels.length != 0) {

			/*
			 * Find the allowed zoom level nearest to the current zoom
			 * (either in front or behind the current zoom position).
			 */
			int iZoomAllowed = allowedZoomLevels[0];
			int absDiff = Math.abs(paramZoomEvent.getZoomLevel() - allowedZoomLevels[0]);

			/*
			 * Find the shortest
			 */
			for (int i = 1; i < allowedZoomLevels.length; i++) {
				int newAbsDiff = Math.abs(paramZoomEvent.getZoomLevel() - allowedZoomLevels[i]);

				// Strict less-than, so a tie keeps the earlier entry. With levels {6, 8} and zoom
				// 7, 6 is chosen.
				if (newAbsDiff < absDiff) {
					iZoomAllowed = allowedZoomLevels[i];
					absDiff = Math.abs(paramZoomEvent.getZoomLevel() - allowedZoomLevels[i]);
				}
			}
			
			if (mListener != null) {
				mListener.onZoomChanged(iZoomAllowed);
			}
			
			// True tells the gesture detector the zoom was handled here.
			result = true;

		}
		return result;
	}

	@Override
	public boolean onDoubleTap(MotionEvent paramMotionEvent, AlsatoGestureOverlay paramAlsatoGestureOverlay, GeoPoint paramGeoPoint) {
		// Do nothing for now
		return false;
	}

	@Override
	public void onLongPress(MotionEvent paramMotionEvent, AlsatoGestureOverlay paramAlsatoGestureOverlay) {
		// Do nothing for now
	}

	@Override
	public void onLongPressFinished(MotionEvent paramMotionEvent, AlsatoGestureOverlay paramAlsatoGestureOverlay, GeoPoint paramGeoPoint) {
		// Do nothing for now
	}

	@Override
	public boolean onMapScrolling(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3, AlsatoGestureOverlay arg4) {
		QLog.d("Map scrolling");
		
		if (mListener != null) {
			mListener.onScrolling();
		}
		
		// Always false, so the scroll is never consumed and the map still pans.
		return false;
	}

	@Override
	public boolean onSingleTap(MotionEvent paramMotionEvent,
			AlsatoGestureOverlay paramAlsatoGestureOverlay,
			GeoPoint paramGeoPoint) {
		// Do nothing for now
		return false;
	}

	@Override
	public void onMapStartedScrolling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
		final GeoPoint curGeoPoint = mMapView.getMapCenter();
		
			final double curLat = curGeoPoint.getLatitudeE6() / 1E6;
			final double curLong = curGeoPoint.getLongitudeE6() / 1E6;
	
			// A center lying exactly on an edge counts as out of bounds and is not stored.
			final boolean inBoundsLon = (curLong > leftLon) & (curLong < rightLon);
			final boolean inBoundsLat = (curLat < topLat) & (curLat > bottomLat);
	
			if (inBoundsLon && inBoundsLat) {
				QLog.d("Map Offset: outOfBounds center stored - LAT: " + curGeoPoint.getLatitudeE6() + " LONG: " + curGeoPoint.getLongitudeE6());
				mOldCenterGeoPoint = curGeoPoint;
			}
	}

	@Override
	public void onMapFinishedScrolling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2) {
		QLog.d("Map Event finished scrolling");

		Rect tileBoundsRect = MapSupport.createLonLatToPixelRect(mMapView, leftLon, topLat, rightLon, bottomLat);
		QLog.d("Map Offset:" + tileBoundsRect.left + " " + tileBoundsRect.top + " " + tileBoundsRect.right + " " + tileBoundsRect.bottom);

		Rect mapBounds = MapSupport.createMapViewToPixelRect(mMapView);
		QLog.d("Map Offset (map):" + mapBounds.left + " " + mapBounds.top + " " + mapBounds.right + " " + mapBounds.bottom);
			
		// A zero offset on both axes means the box still covers the whole view.
		int[] newMapCenterPoint = MapSupport.calculateCorrectionOffset(tileBoundsRect, mapBounds);
		
		QLog.d("Map Offset:" + newMapCenterPoint[0] + " " + newMapCenterPoint[1]);

		if ((newMapCenterPoint[0] == 0) && (newMapCenterPoint[1] == 0)) {
			QLog.d("Map Offset: storing map center");
			// NO out of bounds, fetching current centre
			GeoPoint curGeoPoint = mMapView.getMapCenter();
			final double oldCurLat = mOldCenterGeoPoint.getLatitudeE6() / 1E6;
			final double oldCurLong = mOldCenterGeoPoint.getLongitudeE6() / 1E6;

			final boolean inBoundsLon = (oldCurLong > leftLon) & (oldCurLong < rightLon);
			final boolean inBoundsLat = (oldCurLat < topLat) & (oldCurLat > bottomLat);

			// The test is on the previously stored center, not on curGeoPoint.
			if (inBoundsLon && inBoundsLat) {

				QLog.d("Map Offset: outOfBounds center stored - LAT: " + curGeoPoint.getLatitudeE6() + " LONG: " + curGeoPoint.getLongitudeE6());
				mOldCenterGeoPoint = curGeoPoint;

			}
		} else {
				QLog.d("Map Offset: Firing outOfBounds - LAT: " + mOldCenterGeoPoint.getLatitudeE6() + " LONG: " + mOldCenterGeoPoint.getLongitudeE6());
				if (mListener != null) {
					// The listener gets the last stored in-bounds center to move back to.
					mListener.onOutOfBounds(mOldCenterGeoPoint);
				}
		}
		
		// Fires after either branch, whether or not the map went out of bounds.
		if (mListener != null) {
			mListener.onFinishedScrolling();
		}
	}
}
