package uk.gov.selrara.android.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Class to extend an ImageView and allow the cropping of the bottom edges to fit
 * the available screen size
 */

public class ImageViewCropBottom extends ImageView {

    public ImageViewCropBottom(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScaleMatrix();
    }

    /**
     * Scales the drawable to the view width, then shifts it up by the overflow so both bottom
     * edges line up. Example: a 400x600 drawable in a 200x200 view scales by 0.5 to 300 high and
     * moves up 100.
     */
    protected void setScaleMatrix() {
        Matrix matrix = getImageMatrix();
        // A drawable must be set before the view is first sized.
        float scf = (float) getWidth() / getDrawable().getIntrinsicWidth();
        float yremain = (getDrawable().getIntrinsicHeight() * scf) - getHeight();
        matrix.setScale(scf, scf, 0, 0);
        matrix.postTranslate(0, -yremain);
        setImageMatrix(matrix);
    }

}
