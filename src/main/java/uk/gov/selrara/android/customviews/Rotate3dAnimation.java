/*
 * On each frame it interpolates the angle, then sets a Camera's depth and Y rotation. It copies
 * the camera's matrix into the transformation and shifts it so the turn is about the centre point.
 */
package uk.gov.selrara.android.customviews;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view around its vertical axis through (centerX, centerY) while moving it away from or
 * back towards the viewer by up to depthZ.
 */
public class Rotate3dAnimation extends Animation {
	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private final boolean mBackFace;
	private Camera mCamera;

	/**
	 * @param reverse true to move away from the viewer (0 to depthZ), false to come back
	 * @param backFace true while the back face is shown (between 90 and 180 degrees): it is turned
	 *            a further half turn so its content is not drawn mirrored
	 */
	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse, boolean backFace) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
		mBackFace = backFace;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera exists only after initialize, which the animation framework calls before any
		// frame is applied.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Going from 0 to 90, interpolatedTime 0.5 gives 45 degrees.
		float degrees = mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime);
		if (mBackFace) {
			// A back-face frame at 135 degrees is drawn at −45.
			degrees -= 180.0f;
		}
		final Matrix matrix = t.getMatrix();

		mCamera.save();
		// With reverse set, depth goes from 0 to depthZ over the run; without it, depth goes from
		// depthZ back to 0.
		mCamera.translate(0.0f, 0.0f, mReverse ? mDepthZ * interpolatedTime : mDepthZ * (1.0f - interpolatedTime));
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// Moves the centre to the origin before the camera matrix and back after it, so the
		// rotation and depth act about (centerX, centerY).
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
