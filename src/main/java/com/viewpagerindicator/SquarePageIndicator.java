package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import uk.gov.selrara.android.R;

/**
 * One square per page of the bound pager, the current page filled with fillColor, the others
 * with strokeColor (CirclePageIndicator attributes; radius is half the side). It can be moved
 * from one pager to another; it is always the bound pager's page change listener and passes each
 * event on to the listener set here.
 */
public class SquarePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mHalfSide;

	public SquarePageIndicator(Context context) {
		this(context, null);
	}

	public SquarePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SquarePageIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
		mPaintSelected.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, 0xFFFFFFFF));
		mPaintPage.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, 0xFF888888));
		mHalfSide = a.getDimension(R.styleable.CirclePageIndicator_radius, 4 * getResources().getDisplayMetrics().density);
		a.recycle();
	}

	public void setViewPager(ViewPager view) {
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		if (mViewPager != null && mViewPager != view) {
			mViewPager.setOnPageChangeListener(null);
		}
		mViewPager = view;
		mViewPager.setOnPageChangeListener(this);
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private int getPageCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		float side = 2 * mHalfSide;
		int width = (int) (getPaddingLeft() + getPaddingRight() + count * side + Math.max(0, count - 1) * side);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize((int) (getPaddingTop() + getPaddingBottom() + side + 1), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		float side = 2 * mHalfSide;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (2 * count - 1) * side) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - side) / 2;
		int current = mViewPager.getCurrentItem();
		for (int i = 0; i < count; i++) {
			canvas.drawRect(left, top, left + side, top + side, i == current ? mPaintSelected : mPaintPage);
			left += 2 * side;
		}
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
