/*
 * Adds nothing to ImageView: all three constructors pass straight to the superclass, so it
 * inflates from layouts, with or without a style, like a plain ImageView.
 */
package uk.gov.selrara.android.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Wind direction icon of the current forecast; the image set already points the right way.
 */
public class RotatingImageView extends ImageView {

	public RotatingImageView(Context context) {
		super(context);
	}

	public RotatingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotatingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
