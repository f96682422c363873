/*
 * Scales its image with a matrix that is rebuilt on every size change and anchored at the top-left
 * corner, so width and height are scaled by separate factors.
 */
package uk.gov.selrara.android.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import uk.gov.selrara.android.utils.QLog;

/**
 * Class to extend an ImageView and allow the cropping of the top edges to fit
 * the available screen size
 */

public class ImageViewCropTop extends ImageView {

    public ImageViewCropTop(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Matrix scale type is needed so that setImageMatrix controls the drawing.
        setScaleType(ScaleType.MATRIX);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScaleMatrix();
    }

    protected void setScaleMatrix() {
        Matrix matrix = getImageMatrix();
        float xscf = (float) getWidth() / getDrawable().getIntrinsicWidth();
        // The height factor is the view-to-image height ratio less 0.5, so the two axes differ: a
        // 1080x1920 view showing a 540x960 image gets x 2.0 and y 1.5.
        float yscf = (float) getHeight() / getDrawable().getIntrinsicHeight() - 0.5f;

        QLog.i("IMAGEVIEWCROP - scale factor width=" + xscf);
        QLog.i("IMAGEVIEWCROP - scale factor height=" + yscf);

        matrix.setScale(xscf, yscf, 0, 0);
        setImageMatrix(matrix);
    }

}
