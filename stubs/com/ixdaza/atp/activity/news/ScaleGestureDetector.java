// Small replacement of a library no registry serves: the two-finger scale detector of
// NewsImageDetailActivity, whose listener gets the focus point with each step
// (onScale(detector, focusX, focusY)). Written from its callers.
package com.ixdaza.atp.activity.news;

import android.content.Context;
import android.view.MotionEvent;

public class ScaleGestureDetector {
	public static class SimpleOnScaleGestureListener {
		public boolean onScale(ScaleGestureDetector detector, float focusX, float focusY) {
			return false;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	private final SimpleOnScaleGestureListener mListener;
	private boolean mInProgress;
	private float mPrevSpan, mCurrSpan;

	public ScaleGestureDetector(Context context, SimpleOnScaleGestureListener listener) {
		mListener = listener;
	}

	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2) {
			mPrevSpan = mCurrSpan = span(ev);
			mInProgress = mPrevSpan > 0 && mListener.onScaleBegin(this);
		} else if (action == MotionEvent.ACTION_MOVE && mInProgress && ev.getPointerCount() >= 2) {
			mCurrSpan = span(ev);
			if (mListener.onScale(this, (ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2)) {
				mPrevSpan = mCurrSpan;
			}
		} else if (mInProgress && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL)) {
			mListener.onScaleEnd(this);
			mInProgress = false;
		}
		return mInProgress;
	}

	private static float span(MotionEvent ev) {
		return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
	}

	/** the change of the distance between the fingers since the last step, e.g. 1.1 = 10% apart */
	public float getScaleFactor() {
		return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1f;
	}

	public boolean isInProgress() {
		return mInProgress;
	}
}
