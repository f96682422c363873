/*
 * Base of the indicator views. It binds to one ViewPager at a time and takes that pager's
 * page-change callbacks. It redraws on selection and scroll-state changes and forwards every
 * callback to an optional listener. Subclasses read mViewPager and getPageCount to measure and
 * draw.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A marker per page of the bound pager. It can be moved from one pager to another; it is always
 * the bound pager's page change listener and passes each event on to the listener set here.
 */
abstract class BasePageIndicator extends View implements ViewPager.OnPageChangeListener {

	protected ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	BasePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setViewPager(ViewPager view) {
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		if (mViewPager != null && mViewPager != view) {
			// Clears the old pager's listener so that pager stops calling this view; the pager
			// holds a single listener, so setting null removes this one.
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		// The measured width depends on the page count, so a new pager needs a layout pass as well
		// as a redraw.
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	/** The page count, read at draw time: the pages can change without a new layout pass. */
	protected int getPageCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		invalidate();
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		invalidate();
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
