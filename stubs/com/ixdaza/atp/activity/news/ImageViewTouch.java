// Small replacement of a library no registry serves: the zoomable image page of
// NewsImageDetailActivity. Written from its callers: the bitmap is fitted into the view (base
// matrix) and the user's zoom and pan are a second matrix on top; a scale of 1 is the fitted size.
package com.ixdaza.atp.activity.news;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {
	/** the bitmap shown; a page without one holds an empty 1x1 bitmap, so getBitmap() is never null */
	public static class DisplayedBitmap {
		private Bitmap mBitmap;
		private final Bitmap mEmpty = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

		public Bitmap getBitmap() {
			return mBitmap != null ? mBitmap : mEmpty;
		}

		public void recycle() {
			if (mBitmap != null) mBitmap.recycle();
			mBitmap = null;
		}
	}

	public final DisplayedBitmap mBitmapDisplayed = new DisplayedBitmap();
	/** the fitted bitmap's scale to its own pixels, e.g. 0.5 for a picture twice the view's width */
	public float mBaseZoom = 1f;
	public float mMinZoom = 1f;
	public float mMaxZoom = 3f;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final float[] mValues = new float[9];

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmapDisplayed.mBitmap = bitmap;
		setImageBitmap(bitmap);
		if (resetSupp) mSuppMatrix.reset();
		fitBase();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		fitBase();
	}

	private void fitBase() {
		Bitmap b = mBitmapDisplayed.getBitmap();
		mBaseMatrix.reset();
		if (getWidth() > 0 && getHeight() > 0) {
			mBaseZoom = Math.min(getWidth() / (float) b.getWidth(), getHeight() / (float) b.getHeight());
			mBaseMatrix.postScale(mBaseZoom, mBaseZoom);
			mBaseMatrix.postTranslate((getWidth() - b.getWidth() * mBaseZoom) / 2, (getHeight() - b.getHeight() * mBaseZoom) / 2);
		}
		setImageMatrix(getImageViewMatrix());
	}

	public Matrix getImageViewMatrix() {
		Matrix m = new Matrix(mBaseMatrix);
		m.postConcat(mSuppMatrix);
		return m;
	}

	public float getScale() {
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	/** zooms about (x, y) and leaves the picture where that puts it */
	public void zoomToNoCenter(float scale, float x, float y) {
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, x, y);
		setImageMatrix(getImageViewMatrix());
	}

	/** sets the scale at once, under an animation started by zoomToNoCenterWithAni */
	public void zoomToNoCenterValue(float scale, float x, float y) {
		zoomToNoCenter(scale, x, y);
	}

	/** animates the view from fromScale to toScale times its size about (x, y) */
	public void zoomToNoCenterWithAni(float fromScale, float toScale, float x, float y) {
		ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, x, y);
		animation.setDuration(200);
		startAnimation(animation);
	}

	public void zoomTo(float scale) {
		zoomToNoCenter(scale, getWidth() / 2f, getHeight() / 2f);
		center(true, true);
	}

	/** zooms about (x, y), then brings that point to the middle */
	public void zoomToPoint(float scale, float x, float y) {
		zoomToNoCenter(scale, x, y);
		panBy(getWidth() / 2f - x, getHeight() / 2f - y);
		center(true, true);
	}

	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/** centres a side that is smaller than the view, and pulls a larger side back to its edges */
	public void center(boolean horizontal, boolean vertical) {
		Bitmap b = mBitmapDisplayed.getBitmap();
		RectF rect = new RectF(0, 0, b.getWidth(), b.getHeight());
		getImageViewMatrix().mapRect(rect);
		float dx = horizontal ? shift(rect.left, rect.right, getWidth()) : 0;
		float dy = vertical ? shift(rect.top, rect.bottom, getHeight()) : 0;
		panBy(dx, dy);
	}

	private static float shift(float start, float end, int size) {
		if (end - start < size) return (size - (end - start)) / 2 - start;
		if (start > 0) return -start;
		if (end < size) return size - end;
		return 0;
	}

	public void clear() {
		mBitmapDisplayed.mBitmap = null;
		setImageDrawable(null);
	}
}
