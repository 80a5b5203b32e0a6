// Small replacement of a library no registry serves: the gesture detector of NewsImageDetailActivity,
// which also reports the finger going up (onUp). Written from its callers: scroll, single tap
// (confirmed once no second tap follows), double tap.
package com.ixdaza.atp.activity.news;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class GestureDetector {
	public static class SimpleOnGestureListener {
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public boolean onUp(MotionEvent e) {
			return false;
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}
	}

	private final SimpleOnGestureListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final int mTouchSlop, mDoubleTapSlop;
	private MotionEvent mDown, mPendingTap;
	private float mLastX, mLastY;
	private boolean mScrolling, mDoubleTap, mMultiTouch;

	private final Runnable mTapConfirmed = new Runnable() {
		public void run() {
			MotionEvent tap = mPendingTap;
			mPendingTap = null;
			mListener.onSingleTapConfirmed(tap);
			tap.recycle();
		}
	};

	public GestureDetector(Context context, SimpleOnGestureListener listener) {
		mListener = listener;
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mDoubleTapSlop = vc.getScaledDoubleTapSlop();
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDoubleTap = mPendingTap != null && Math.hypot(ev.getX() - mPendingTap.getX(), ev.getY() - mPendingTap.getY()) < mDoubleTapSlop;
			if (mPendingTap != null) {
				mHandler.removeCallbacks(mTapConfirmed);
				mPendingTap.recycle();
				mPendingTap = null;
			}
			if (mDown != null) mDown.recycle();
			mDown = MotionEvent.obtain(ev);
			mLastX = ev.getX();
			mLastY = ev.getY();
			mScrolling = mMultiTouch = false;
			if (mDoubleTap) handled = mListener.onDoubleTap(ev);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mMultiTouch = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDown == null || mDoubleTap || mMultiTouch) break;
			if (!mScrolling && Math.hypot(ev.getX() - mDown.getX(), ev.getY() - mDown.getY()) > mTouchSlop) {
				mScrolling = true;
			}
			if (mScrolling) {
				handled = mListener.onScroll(mDown, ev, mLastX - ev.getX(), mLastY - ev.getY());
				mLastX = ev.getX();
				mLastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			handled = mListener.onUp(ev);
			if (mDown != null && !mScrolling && !mDoubleTap && !mMultiTouch) {
				mPendingTap = MotionEvent.obtain(ev);
				mHandler.postDelayed(mTapConfirmed, ViewConfiguration.getDoubleTapTimeout());
			}
			mDoubleTap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mHandler.removeCallbacks(mTapConfirmed);
			mPendingTap = null;
			mDoubleTap = mScrolling = false;
			break;
		}
		return handled;
	}
}
