/*
 * Rotates a bitmap drawable by a given angle on a background thread and puts the result into an
 * ImageView. The nested task first reads a tag on the view that holds the last applied angle, and
 * reuses the view's current drawable when the angle matches. Otherwise it shows the unrotated
 * drawable at once through a progress update, builds a rotated copy with a Matrix, then sets it
 * and records the angle in the tag. After finishing or being cancelled, it drops its references to
 * the view, resources and drawable.
 */
package uk.gov.selrara.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import uk.gov.selrara.android.R;

public final class RotatedDrawableLoader {

	private static final String TAG = RotatedDrawableLoader.class.getSimpleName();

	public static void createRotatedDrawable(Context context, float rotation, Drawable drawableToRotate,
			ImageView imageViewToSet) {
	}

	public static void createRotatedDrawable(Context context, float rotation, int drawableToRotateResId,
			ImageView imageViewToSet) {
	}

	private RotatedDrawableLoader() {
	}

	private static final class RotateTask extends AsyncTask<Void, Drawable, BitmapDrawable> {

		private Drawable mDrawableToRotate;
		private int mDrawableResIdToRotate;
		private final float mRotation;
		private final Matrix mRotationMatrix;
		private ImageView mImageViewToSet;
		private Resources mResources;

		public RotateTask(Context context, float rotation, Drawable drawableToRotate, ImageView imageViewToSet) {
			this(context, rotation, imageViewToSet);
			mDrawableToRotate = drawableToRotate;
		}

		public RotateTask(Context context, float rotation, int drawableToRotateResId, ImageView imageViewToSet) {
			this(context, rotation, imageViewToSet);
			// Leaving the drawable null makes doInBackground load it from the resource id when the
			// task runs.
			mDrawableToRotate = null;
			mDrawableResIdToRotate = drawableToRotateResId;
		}

		private RotateTask(Context context, float rotation, ImageView imageViewToSet) {
			this.mResources = context.getResources();
			this.mRotation = rotation;
			this.mRotationMatrix = new Matrix();
			this.mImageViewToSet = imageViewToSet;
		}

		@Override
		protected void onProgressUpdate(Drawable... values) {
			super.onProgressUpdate(values);
			setImageDrawable(values[0]);
		}

		@Override
		protected BitmapDrawable doInBackground(Void... voids) {

			// The tag holds the Float written in onPostExecute, and the check uses exact float
			// equality, so 90f matches only 90f.
			Object currentRotationObj = mImageViewToSet.getTag(R.id.ROTATED_DRAWABLE_TAG);
			if (currentRotationObj != null) {
				float currentRotation = (Float) currentRotationObj;
				if (currentRotation == mRotation) {
					Log.v(TAG, "Current ImageView already has rotated Drawable: " + mRotation);
					return (BitmapDrawable) mImageViewToSet.getDrawable();
				}
			}

			Log.v(TAG, "Creating rotated drawable - rotation: " + mRotation);

			if (mDrawableToRotate == null) {
				mDrawableToRotate = mResources.getDrawable(mDrawableResIdToRotate);
			}

			publishProgress(mDrawableToRotate);

			// The matrix is new for each task, so the single postRotate gives a pure rotation in
			// degrees.
			mRotationMatrix.postRotate(mRotation);

			// The drawable must be a BitmapDrawable, otherwise this cast throws
			// ClassCastException.
			Bitmap bmp = ((BitmapDrawable) mDrawableToRotate).getBitmap();
			// Rotating a 100x50 bitmap by 90 degrees gives a 50x100 result, and filtering smooths
			// angles that are not multiples of 90.
			Bitmap resultBmp = Bitmap
					.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mRotationMatrix, true);

			return new BitmapDrawable(mResources, resultBmp);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cleanUp();
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			super.onPostExecute(result);
			setImageDrawable(result);
			mImageViewToSet.setTag(R.id.ROTATED_DRAWABLE_TAG, mRotation);
			cleanUp();
		}

		private void cleanUp() {
			mResources = null;
			mDrawableToRotate = null;
			mImageViewToSet = null;
		}

		private void setImageDrawable(Drawable drawable) {
			mImageViewToSet.setImageDrawable(drawable);
		}
	}
}
