// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps API v1 add-on, not on Maven Central).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An overlay of markers. The subclass owns the items; {@link #populate()} takes a snapshot of
 * them, which is what gets drawn.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private volatile List<Item> items = Collections.emptyList();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds the drawable so that its centre sits on the item's point. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through {@link #size()} and {@link #createItem(int)}. */
	protected final void populate() {
		int n = size();
		List<Item> snapshot = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			snapshot.add(createItem(i));
		}
		items = snapshot;
	}

	/** Draws each item's marker (or the default one) at its point. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		Point p = new Point();
		for (Item item : items) {
			Drawable marker = item.getMarker(0);
			projection.toPixels(item.getPoint(), p);
			drawAt(canvas, marker != null ? marker : defaultMarker, p.x, p.y, shadow);
		}
	}
}
