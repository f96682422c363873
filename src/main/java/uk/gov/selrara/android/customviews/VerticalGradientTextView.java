/*
 * Draws text filled with a vertical two-colour gradient in a bundled Helvetica face. The colours
 * come from the view's startColor and endColor attributes or from the setters. Each colour change
 * or size change rebuilds a LinearGradient, which onDraw installs as the paint's shader before
 * normal TextView drawing. After setTextAndFit, every later size change also shrinks the text
 * until it fits the view's width.
 */
package uk.gov.selrara.android.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import uk.gov.selrara.android.R;
import uk.gov.selrara.android.utils.QLog;

@RemoteViews.RemoteView
public class VerticalGradientTextView extends TextView {

	private int startX;
	private int startY;
	private int endX;
	private int endY;

	private int mStartColor;
	private int mEndColor;

	private LinearGradient mLinearGradient;
	private boolean mShouldFitText = false;

	public VerticalGradientTextView(Context context) {
		super(context);
		init(null);
	}

	public VerticalGradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public VerticalGradientTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	@SuppressLint("NewApi")
	private void init(AttributeSet attrs) {
		// Loading the asset font is skipped in the layout editor preview.
		if (!isInEditMode()) {
			Typeface face = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/Helvetica.ttf");
			setTypeface(face);
		}

		if (attrs != null) {
			TypedArray typedArray = getContext()
					.obtainStyledAttributes(attrs,
							R.styleable.VerticalGradientTextView);

			// A missing colour attribute gives 0.
			mStartColor = typedArray.getColor(R.styleable.VerticalGradientTextView_startColor, 0);
			mEndColor = typedArray.getColor(R.styleable.VerticalGradientTextView_endColor, 0);

			// Sizes are not known yet, so the gradient points are still all zero here;
			// onSizeChanged rebuilds the gradient once the view has a size.
			updateGradient();
		}

		if (Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The gradient runs straight down the centre over the middle half of the height: for h =
		// 200 it starts at y = 50 and ends at y = 150, and CLAMP keeps the end colours above and
		// below that band.
		startX = w / 2;
		endX = w / 2;
		startY = h / 4;
		endY = h * 3 / 4;

		updateGradient();
		
		if (mShouldFitText) {
			fitTextToBounds();
		}
	}

	public void fitTextToBounds() {

		boolean fits = false;
		while (!fits) {
			QLog.i("fitting text testing size:" + getTextSize());
			float textWidth = getPaint().measureText(getText().toString());
			// Strict less-than, so text exactly as wide as the view still shrinks.
			fits = textWidth < getWidth();

			if (!fits) {
				// Shrinks 3 px per pass and stops once the size drops under 40 px, so the loop
				// ends even if the text never fits; 60 px text reaches 39 px after seven passes.
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 3);
				if (getTextSize() < 40) {
					fits = true;
				}
			}
		}
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}
	
	public void setTextAndFit(CharSequence text)
	{
		// Fitting runs only in onSizeChanged, so it waits for the next size change; nothing in
		// this class clears the flag afterwards.
		mShouldFitText = true;
		super.setText(text);
	}

	public void setStartColor(int startColor) {
		mStartColor = startColor;

		updateGradient();
	}

	public void setEndColor(int endColor) {
		mEndColor = endColor;

		updateGradient();
	}

	private void updateGradient() {
		int[] colors = { mStartColor, mEndColor };

		mLinearGradient = new LinearGradient(startX, startY, endX, endY,
				colors, null, Shader.TileMode.CLAMP);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Null only until the first gradient build, which happens when attributes are read, when a
		// colour setter is called or on the first size change.
		if (mLinearGradient != null) {
			getPaint().setShader(mLinearGradient);
		}

		super.onDraw(canvas);
	}
}
