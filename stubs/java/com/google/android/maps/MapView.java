// Stand-in for com.google.android.maps.MapView (Google Maps API v1 add-on, not on Maven Central).
// A plain map surface without imagery: Web-Mercator geometry, overlays, drag to pan, double tap
// to zoom in and pinch to zoom in or out.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * v1 zoom levels: at zoom z the equator is 256 * 2^(z-1) pixels long. Centre and zoom may be read
 * from any thread; {@link #getProjection()} returns a snapshot of them.
 */
public class MapView extends View {

	private static final int MIN_ZOOM = 1;
	/**
	 * This top level is fixed here, while the Maps v1 MapView's getMaxZoomLevel depends on the
	 * imagery available at the centre.
	 */
	private static final int MAX_ZOOM = 21;
	private static final int BACKGROUND = 0xFFE4EBEF;
	/** After a change the map is redrawn at least 3 more times, and at most this many while an overlay animates. */
	private static final int MAX_FRAMES = 20;
	private static final int FRAME_MS = 40;

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;

	private final GestureDetector gestures;
	private final ScaleGestureDetector scaler;
	private float pinch;
	private int frames;
	private boolean selfDraw;
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			selfDraw = true;
			invalidate();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * This stub accepts any context and ignores the attributes. The Maps v1 MapView, a ViewGroup,
	 * throws unless it is created inside a MapActivity with an apiKey attribute.
	 */
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (!scaler.isInProgress()) {
					panBy(dx, dy);
				}
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				GeoPoint p = getProjection().fromPixels((int) e.getX(), (int) e.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, MapView.this)) {
						break;
					}
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomAt(1, e.getX(), e.getY());
				return true;
			}
		});
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				pinch = 1f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				pinch *= d.getScaleFactor();
				if (pinch >= 2f || pinch <= 0.5f) {
					zoomAt(pinch > 1f ? 1 : -1, d.getFocusX(), d.getFocusY());
					pinch = 1f;
				}
				return true;
			}
		});
		scaler.setQuickScaleEnabled(false);
	}

	public MapController getController() {
		return controller;
	}

	/** The live overlay list; list order is drawing order, the last one gets touches first. */
	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return new Snapshot(center, zoom, getWidth(), getHeight());
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int zoomLevel) {
		int z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		if (z != zoom) {
			zoom = z;
			invalidate();
		}
		return z;
	}

	private void panBy(float dx, float dy) {
		Snapshot s = (Snapshot) getProjection();
		double w = worldSize(s.zoom);
		double y = Math.max(0, Math.min(w, s.cy + dy));
		double lon = (s.cx + dx) / w * 360 - 180;
		lon = ((lon % 360) + 540) % 360 - 180;
		setCenter(new GeoPoint((int) Math.round(latitude(y, s.zoom) * 1e6), (int) Math.round(lon * 1e6)));
	}

	/** Zooms by delta levels keeping the map point under (x, y) in place. */
	private void zoomAt(int delta, float x, float y) {
		GeoPoint p = getProjection().fromPixels((int) x, (int) y);
		setZoom(zoom + delta);
		Point now = getProjection().toPixels(p, null);
		panBy(now.x - x, now.y - y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(ev, this)) {
				return true;
			}
		}
		scaler.onTouchEvent(ev);
		gestures.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// overlays watch the frames after the finger lifts to see the map settle
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A flat fill takes the place of the map tiles that the Maps v1 MapView downloads and
		// draws under the overlays.
		canvas.drawColor(BACKGROUND);
		long when = getDrawingTime();
		boolean animating = false;
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true, when);
			animating |= overlay.draw(canvas, this, false, when);
		}
		if (!selfDraw) {
			frames = MAX_FRAMES;
		}
		selfDraw = false;
		removeCallbacks(redraw);
		if (--frames > 0 && (animating || frames > MAX_FRAMES - 4)) {
			postDelayed(redraw, FRAME_MS);
		}
	}

	static double worldSize(int zoomLevel) {
		return 256.0 * Math.pow(2, zoomLevel - 1);
	}

	static double worldX(double lon, int zoomLevel) {
		return (lon + 180) / 360 * worldSize(zoomLevel);
	}

	static double worldY(double lat, int zoomLevel) {
		double phi = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat)));
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * worldSize(zoomLevel);
	}

	static double latitude(double y, int zoomLevel) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize(zoomLevel)))));
	}

	/** The projection at one centre, zoom and size. */
	private static final class Snapshot implements Projection {
		final int zoom;
		final double cx, cy, halfW, halfH;

		Snapshot(GeoPoint center, int zoom, int width, int height) {
			this.zoom = zoom;
			cx = worldX(center.getLongitudeE6() / 1e6, zoom);
			cy = worldY(center.getLatitudeE6() / 1e6, zoom);
			halfW = width / 2.0;
			halfH = height / 2.0;
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.set((int) Math.round(worldX(in.getLongitudeE6() / 1e6, zoom) - cx + halfW),
					(int) Math.round(worldY(in.getLatitudeE6() / 1e6, zoom) - cy + halfH));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double wx = cx + x - halfW;
			double wy = cy + y - halfH;
			return new GeoPoint((int) Math.round(latitude(wy, zoom) * 1e6),
					(int) Math.round((wx / worldSize(zoom) * 360 - 180) * 1e6));
		}
	}
}
