/*
 * Wraps both touch entry points of ViewPager in a catch for IllegalArgumentException only; any
 * other exception still propagates.
 */
package uk.gov.selrara.android.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that survives the "pointerIndex out of range" IllegalArgumentException the support
 * pager throws when a second finger is lifted during a swipe; the event is dropped instead.
 */
public class BetterViewPager extends ViewPager {

	public BetterViewPager(Context context) {
		super(context);
	}

	public BetterViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False leaves the event to the children instead of claiming the gesture for paging.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False reports the event as not handled here.
			return false;
		}
	}
}
