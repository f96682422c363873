/*
 * Draws a layer of map tile bitmaps, taken from a set shared with the caller, onto a Google
 * MapView, stretching each tile between the screen points of its top-left and bottom-right
 * coordinates. Drawing only happens after postReloadIterator has been handled on the overlay's
 * handler, which creates the tile iterator and sets the alpha ceiling for the named layer.
 * clearLayer drops pending reloads and stops drawing until the next reload. Most drawing state is
 * static, so it is shared by every instance.
 */
package uk.gov.selrara.android.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.alsato.android.lib.map.GoogleTile;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class MecatorTilesOverlay extends Overlay {
	
	/**
	 * Alpha ceiling applied to every tile: 210 for Cloud, 90 for Rainfall, 255 otherwise. It is
	 * kept unchanged when a reload finds no tiles.
	 */
	private static int MAX_ALPHA;
	
	private static final int MSG_RELOAD_IT = 0x0;
	private static final String MSG_EXTRA_CURRENT_LAYER = "current_layer";
	
	private static Rect drawDestination;
	private static GoogleTile gTile;
	private static Projection mapProjection;
	private static GeoPoint geoPoint;
	private final CopyOnWriteArraySet<GoogleTile> gTiles;

	/**
	 * The {@link MapView} to which this {@link Overlay} should be added.
	 */
	private final MapView mMapView;

	private static Point topLeftScreenPoint = new Point();
	private static Point bottomRightPoint = new Point();

	/**
	 * Flag returned from {@link #draw}; false when the last drawn tile had an
	 * alpha above the layer's maximum alpha.
	 */
	private boolean isFinishedDrawing = true;
	
	private static Iterator<GoogleTile> gTilesIt = null;
	
	private static Paint drawPaint = new Paint();
	
	
	private static int currTileAlpha = 0;
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bdl = msg.peekData();

			switch (msg.what) {
				case MSG_RELOAD_IT:
					reloadIterator(bdl.getString(MSG_EXTRA_CURRENT_LAYER));
					break;
	
				default:
					break;
			}
			
			super.handleMessage(msg);
		}
	};
	
	/**
	 * With no tiles or no layer name the iterator is still replaced but the ceiling is not, and
	 * the map is just invalidated.
	 */
	private void reloadIterator(String layerName) {
		gTilesIt = gTiles.iterator();

		if(gTilesIt.hasNext() && layerName != null) {
			if(layerName.equalsIgnoreCase("Cloud")) {
				MAX_ALPHA =210;
			}else if(layerName.equalsIgnoreCase("Rainfall")) {
				MAX_ALPHA =90;
			} else {
				MAX_ALPHA = 255;
			}
			
		} else {
			mMapView.invalidate();
		}
		
	}

	public void postReloadIterator(String layerName){
		Bundle bdl = new Bundle();
		Message msg  = mHandler.obtainMessage();
		msg.what = MSG_RELOAD_IT;
		bdl.putString(MSG_EXTRA_CURRENT_LAYER, layerName);
		msg.setData(bdl);
		mHandler.sendMessage(msg);
	}
	
	public MecatorTilesOverlay(final CopyOnWriteArraySet<GoogleTile> gTilesSet, final MapView map) {
		gTiles = gTilesSet;
		mMapView = map;
	}

	public void clearLayer(){
		mHandler.removeMessages(MSG_RELOAD_IT);
		gTilesIt = null;
	}
	
	/**
	 * Draws the remaining tiles of the layer, then resets the iterator for the
	 * next draw cycle.
	 */
	@Override
	public boolean draw(final Canvas canvas, final MapView mapView, final boolean shadow, final long when) {
		if (!shadow) {
			// A null iterator means the layer was cleared or never reloaded, so nothing is drawn.
			if (gTilesIt == null || gTiles == null) {
				return true;
			}
			
			mapProjection = mapView.getProjection();

			if(gTilesIt.hasNext()) {
				while(gTilesIt.hasNext()) {
					gTile = gTilesIt.next();
					isFinishedDrawing = drawTile(canvas, gTile, mapView);
				}
			}
			
			// A fresh snapshot iterator each pass makes the next draw show every tile in the set
			// at this moment.
			gTilesIt = gTiles.iterator();		
		}
		return isFinishedDrawing;
	}
	
	private static boolean drawTile(Canvas canvas, GoogleTile googleTile, MapView mapView) {
		
		boolean finisedDrawingTile = true;
		// Checks the static gTile, which draw sets to this same tile just before the call. A tile
		// with no image or a recycled image is skipped and counts as finished.
		if (gTile == null || gTile.getImage() == null || gTile.getImage().isRecycled()) {
			return finisedDrawingTile;
		}

		geoPoint = googleTile.getTopLeftCoordinates();
		mapProjection.toPixels(geoPoint, topLeftScreenPoint);

		mapProjection.toPixels(googleTile.getBottomRightCoordinates(), bottomRightPoint);

		drawDestination = new Rect(topLeftScreenPoint.x, topLeftScreenPoint.y, bottomRightPoint.x, bottomRightPoint.y);

		currTileAlpha = googleTile.getAlpha();
		
		// Example with the Rainfall ceiling of 90: a tile alpha of 200 is drawn at 90 and reports
		// unfinished, 60 is drawn at 60, and exactly 90 counts as finished.
		if (currTileAlpha < MAX_ALPHA) {
			drawPaint.setAlpha(currTileAlpha);
		} else {
			drawPaint.setAlpha(MAX_ALPHA);
		}

		canvas.drawBitmap(googleTile.getImage(), null, drawDestination, drawPaint);
		if (currTileAlpha > MAX_ALPHA) {
			finisedDrawingTile = false;
		}
		
		return finisedDrawingTile;
	}
	
}
