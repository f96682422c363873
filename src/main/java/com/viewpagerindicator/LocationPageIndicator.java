/*
 * Draws the page markers from four drawables, loaded once in the constructor, as a horizontal row
 * centred in the view. onMeasure and onDraw use the same spacing, a marker's width plus half a
 * marker between neighbours, so the measured width fits the drawn row. The drawable for each slot
 * is chosen on every draw from the current item and the application's location state.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import uk.gov.selrara.android.ApplicationSelraRa;
import uk.gov.selrara.android.R;

/**
 * One dot per page of the bound pager, the current page highlighted. While the app has a
 * current-location site, page 0 is drawn as a location arrow. The page count is read at draw
 * time, so invalidate() is enough after the pages change.
 */
public class LocationPageIndicator extends BasePageIndicator {

	private boolean mIsOneLocationShown = false;
	private final Drawable mDotOn;
	private final Drawable mDotOff;
	private final Drawable mLocationOn;
	private final Drawable mLocationOff;

	public LocationPageIndicator(Context context) {
		this(context, null);
	}

	public LocationPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LocationPageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDotOn = getResources().getDrawable(R.drawable.page_dot_on);
		mDotOff = getResources().getDrawable(R.drawable.page_dot_off);
		mLocationOn = getResources().getDrawable(R.drawable.page_dot_location_on);
		mLocationOff = getResources().getDrawable(R.drawable.page_dot_location_off);
	}

	public void setCurrentItem(int item) {
		if (mViewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		mViewPager.setCurrentItem(item);
		invalidate();
	}

	/**
	 * With true, a lone page gets no marker at all.
	 */
	public void setIsOneLocationShown(boolean isOneLocationShown) {
		mIsOneLocationShown = isOneLocationShown;
		invalidate();
	}

	private int markerSize() {
		int size = mDotOn.getIntrinsicWidth();
		// getIntrinsicWidth is -1 for drawables without a size, so 8 dp is used instead; the
		// height takes the same value, so markers are square.
		return size > 0 ? size : (int) (8 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int size = markerSize();
		// Three pages with 16 px markers give 3 × 16 + 2 × 8 = 64 px plus padding; max keeps zero
		// pages from giving a negative gap count.
		int width = getPaddingLeft() + getPaddingRight() + count * size + Math.max(0, count - 1) * size / 2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(getPaddingTop() + getPaddingBottom() + size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0 || (mIsOneLocationShown && count == 1)) {
			return;
		}
		int size = markerSize();
		int step = size + size / 2;
		// The row width is count × step minus the trailing half gap, 3 × 24 − 8 = 64, the same as
		// onMeasure; the left edge is moved in by half the spare width.
		int x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count * step - size / 2)) / 2;
		int y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		int current = mViewPager.getCurrentItem();
		ApplicationSelraRa app = ApplicationSelraRa.getInstance();
		boolean hasLocationPage = app != null && !app.isIsNoCurrentLocation();
		for (int i = 0; i < count; i++) {
			Drawable marker;
			if (i == 0 && hasLocationPage) {
				marker = i == current ? mLocationOn : mLocationOff;
			} else {
				marker = i == current ? mDotOn : mDotOff;
			}
			marker.setBounds(x, y, x + size, y + size);
			marker.draw(canvas);
			x += step;
		}
	}
}
