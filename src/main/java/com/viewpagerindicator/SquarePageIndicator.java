/*
 * Draws filled squares in a centred row with one side's width between them, using two paints set
 * once from styled attributes. Measure and draw share the layout: count squares plus count − 1
 * gaps, that is 2 × count − 1 sides.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import uk.gov.selrara.android.R;

/**
 * One square per page of the bound pager, the current page filled with fillColor, the others
 * with strokeColor (CirclePageIndicator attributes; radius is half the side).
 */
public class SquarePageIndicator extends BasePageIndicator {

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
		mPaintSelected.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, 0xFF1E3A5F));
		mPaintPage.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, 0xFF888888));
		// The default half side is 4 dp, so squares are 8 dp across unless the radius attribute is
		// set.
		mHalfSide = a.getDimension(R.styleable.CirclePageIndicator_radius, 4 * getResources().getDisplayMetrics().density);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		float side = 2 * mHalfSide;
		// Three pages with an 8 px side give 24 + 16 = 40 px plus padding, matching (2 × 3 − 1) ×
		// 8 in onDraw.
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
			// Advances by one square and one equal gap.
			left += 2 * side;
		}
	}
}
