package uk.gov.selrara.android.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.WeatherMapActivity;

/**
 * Overlay added to the {@link MapView} to display the site-specific textual
 * overlay
 * 
 * 
 */
public class SelraRaIconOverlay extends ItemizedOverlay<SelraRaIconOverlayItem> {
	private static final int MSG_CLEAR_NOW = 0x0;
	private static final int MSG_POPULATE_NOW = 0x1;
	private static final float STD_STYLE = 3.75f;
	private static final Point mTempPoint = new Point();

	/**
	 * This is only the list's initial capacity. The list can grow beyond it.
	 */
	private static int MAX_ICON_SHOWING_SIZE = 100;

	/**
	 * The {@link MapView} to which this overlay should be added.
	 */
	private final MapView mMapView;
	/**
	 * Volatile, so a requestClear from another thread is seen by addOverlayItem.
	 */
	private volatile boolean setClear = false;

	private static final Rect mTempRect = new Rect();
	/**
	 * Static paints are shared by all instances, and draw resets their text size for each item.
	 */
	private static final Paint mTextPaint = createTextPaint();
	
	private static final Paint mStrokePaint = createOutlineTextPaint();
	/**
	 * The list of icon overlay items for display within the {@link MapView}.
	 */
	private final List<SelraRaIconOverlayItem> mOverlays = new ArrayList<SelraRaIconOverlayItem>(MAX_ICON_SHOWING_SIZE);

	private final WeatherMapActivity ctx;

	private static Bitmap tBitmap;

	// Text scale used for wind values at the top zoom levels
	private final float scale;

	private final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case MSG_CLEAR_NOW:
					clearNow();
					break;
					
				case MSG_POPULATE_NOW:
					populate();
					break;
	
				default:
					break;
			}
			
		}
		
	};
	
	private static final Paint createTextPaint(){
		Paint textPaint;
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextSize(4.0f);
		textPaint.setTextAlign(Paint.Align.CENTER);
		return textPaint;
	}
	
	private static final Paint createOutlineTextPaint(){
		Paint strokePaint;

		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setTextSize(4.0f);
		strokePaint.setTextAlign(Paint.Align.CENTER);
		strokePaint.setStrokeWidth(4.0f);
		return strokePaint;
	}
	/**
	 * Creates a {@link SelraRaIconOverlay} for display within the map
	 * view.
	 * 
	 * @param context
	 *            The map activity showing the overlay.
	 * @param mapView
	 *            The {@link MapView} being used by the application.
	 */
	public SelraRaIconOverlay(final WeatherMapActivity context, final MapView mapView) {
		// The default marker is bounded around its center.
		super(boundDrawableCenter(context.getResources().getDrawable(R.drawable.w_blank)));
		
		scale = context.getResources().getDimension(R.dimen.map_top_level_wind_text_scale);
		ctx = context;
		mMapView = mapView;

		// Populating the empty list here leaves the overlay consistent before the first item is
		// added.
		populate();
	}

	/**
	 * Add an overlay item to the total list of items to be displayed within the
	 * {@link MapView}
	 * 
	 * @param overlayItem
	 *            the overlay item to be added
	 */
	public final void addOverlayItem(final long key, final SelraRaIconOverlayItem overlayItem) {
		synchronized (mOverlays) {
			// The clear is deferred to the next add, so the old icons stay visible until new ones
			// arrive.
			if(setClear) {
				setClear = false;
				mOverlays.clear();
			}
			// Duplicates are found with the item's equals.
			if (!mOverlays.contains(overlayItem)) {
				mOverlays.add(overlayItem);
			}
		}
			
		// Posted to the UI thread outside the lock: populate calls size and createItem, and each of
		// them takes the lock itself.
		messageHandler.sendEmptyMessage(MSG_POPULATE_NOW);
		ctx.postInvalidateMap();

	}

	private final void processCustomDrawable(SelraRaIconOverlayItem overlayItem) {
		
	}
	@Override
	protected final SelraRaIconOverlayItem createItem(final int i) {
		synchronized (mOverlays) {
			return mOverlays.get(i);
		}
	}

	@Override
	public final int size() {
		synchronized (mOverlays) {
			return mOverlays.size();
		}
	}
	
	public final int getMapZoom() {
		return mMapView.getZoomLevel();
	}

	public final void requestClear() {
		setClear = true;
	}
	
	public final void clearNow() {
		//clear this overlay
		synchronized (mOverlays) {
			mOverlays.clear();
		}	
		populate();
		mMapView.invalidate();
	}
	
	public final void postClearNow() {
		messageHandler.sendEmptyMessage(MSG_CLEAR_NOW);
	}
	
	public static final Drawable boundDrawableCenter(Drawable drawable) {
		return boundCenter(drawable);
	}
	
	@Override
	public final boolean onTap(final GeoPoint p, final MapView mapView) {
		// Taps on the map are always consumed.
		return true;
	}

	@Override
	public final void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		if (!shadow) {
			super.draw(canvas, mapView, shadow);
			
			final List<SelraRaIconOverlayItem> items;
			synchronized (mOverlays) {
				items = new ArrayList<SelraRaIconOverlayItem>(mOverlays);
			}
			for (final SelraRaIconOverlayItem overlayItem : items) {
				// An item with value Integer.MIN_VALUE ends the label pass, so no later item gets
				// a label.
				if (overlayItem.getCustomValue() == Integer.MIN_VALUE)
						return;
				float textScale = scale;
				// The dimension-based scale applies only to Wind at zoom levels at or above
				// DEFAULT_TOP_ZOOM_LAYER. Everything else uses 3.75.
				if (!"Wind".equalsIgnoreCase(overlayItem.getCurrentIconLayer())) textScale = STD_STYLE;
				if (getMapZoom() < WeatherMapActivity.DEFAULT_TOP_ZOOM_LAYER) textScale = STD_STYLE;
				tBitmap = overlayItem.getCustomMarker().getBitmap();
				final String spd = String.valueOf(overlayItem.getCustomValue());

				
				mTextPaint.getTextBounds(spd, 0, spd.length(), mTempRect);
				// top is negative, so this moves the text down by 35% of the ascent to centre it
				// roughly on the point.
				final float fontHeight = -0.35F * mTextPaint.getFontMetrics().top;
				
				// The size follows the marker: a 60 px marker at 3.75 gives 16 px text.
				mTextPaint.setTextSize(Math.max(tBitmap.getWidth(), tBitmap.getHeight()) / textScale);
				mStrokePaint.setTextSize(Math.max(tBitmap.getWidth(), tBitmap.getHeight()) / textScale);

				mMapView.getProjection().toPixels(overlayItem.getPoint(), mTempPoint);

				// The white stroke is drawn first and the black fill on top, giving an outline.
				canvas.drawText(spd, mTempPoint.x, mTempPoint.y+fontHeight, mStrokePaint);
				canvas.drawText(spd, mTempPoint.x, mTempPoint.y+fontHeight, mTextPaint);
			}
		}
	}
}
