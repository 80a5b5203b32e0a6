// Small replacement of a library no registry serves: the horizontal pager of NewsImageDetailActivity,
// whose listener is told the previous page too (onPageSelected(position, prePosition)). Written from
// its callers: it keeps the current page and its neighbours, lays them out side by side with a margin,
// and pages by a horizontal swipe fed to onTouchEvent.
package com.ixdaza.atp.activity.news;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewPager extends ViewGroup {
	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position, int prePosition);

		/** 0 idle, 1 dragging, 2 settling */
		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter mAdapter;
	private OnPageChangeListener mListener;
	/** live pages: position -> the adapter's object */
	private final Map<Integer, Object> mItems = new HashMap<Integer, Object>();
	private int mCurItem;
	private int mPageMargin;
	private Drawable mMarginDrawable;
	private int mScrollState;
	private final int mTouchSlop;
	private float mDownX, mLastX = Float.NaN;
	private boolean mDragging;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(PagerAdapter adapter) {
		mAdapter = adapter;
		mCurItem = 0;
		populate();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setPageMargin(int marginPixels) {
		mPageMargin = marginPixels;
		requestLayout();
	}

	public void setPageMarginDrawable(Drawable d) {
		mMarginDrawable = d;
		setWillNotDraw(d == null);
		invalidate();
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/** goes to the page at once, smoothScroll or not */
	public void setCurrentItem(int item, boolean smoothScroll) {
		if (mAdapter == null || mAdapter.getCount() == 0) return;
		int pre = mCurItem;
		mCurItem = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
		populate();
		scrollTo(mCurItem * pageWidth(), 0);
		if (pre != mCurItem && mListener != null) mListener.onPageSelected(mCurItem, pre);
	}

	/** instantiates the current page and its neighbours, destroys the others */
	private void populate() {
		if (mAdapter == null) return;
		mAdapter.startUpdate(this);
		for (Iterator<Map.Entry<Integer, Object>> it = mItems.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Object> e = it.next();
			if (Math.abs(e.getKey() - mCurItem) > 1 || e.getKey() >= mAdapter.getCount()) {
				it.remove();
				mAdapter.destroyItem(this, e.getKey(), e.getValue());
			}
		}
		for (int i = Math.max(0, mCurItem - 1); i <= Math.min(mAdapter.getCount() - 1, mCurItem + 1); i++) {
			if (!mItems.containsKey(i)) mItems.put(i, mAdapter.instantiateItem(this, i));
		}
		mAdapter.finishUpdate(this);
		requestLayout();
	}

	private int pageWidth() {
		return getWidth() + mPageMargin;
	}

	private Integer positionOf(View child) {
		for (Map.Entry<Integer, Object> e : mItems.entrySet()) {
			if (mAdapter.isViewFromObject(child, e.getValue())) return e.getKey();
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec), h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			Integer position = positionOf(child);
			if (position == null) continue;
			int left = position * (width + mPageMargin);
			child.layout(left, 0, left + width, b - t);
		}
		if (!mDragging) scrollTo(mCurItem * (width + mPageMargin), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mMarginDrawable == null || mPageMargin <= 0 || mAdapter == null) return;
		for (int i = 0; i < mAdapter.getCount() - 1; i++) {
			int left = i * pageWidth() + getWidth();
			mMarginDrawable.setBounds(left, 0, left + mPageMargin, getHeight());
			mMarginDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mAdapter == null || mAdapter.getCount() == 0 || getWidth() == 0) return false;
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Float.isNaN(mLastX)) { // the down went elsewhere (the image was panning)
				mDownX = mLastX = x;
			}
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
				setScrollState(1);
			}
			if (mDragging) {
				int max = (mAdapter.getCount() - 1) * pageWidth();
				scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - x))), 0);
				dispatchScrolled();
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// a swipe over a quarter of the width turns the page that way
				float moved = mDownX - x;
				int target = mCurItem + (moved > getWidth() / 4 ? 1 : moved < -getWidth() / 4 ? -1 : 0);
				mDragging = false;
				setScrollState(2);
				setCurrentItem(target, false);
				dispatchScrolled();
				setScrollState(0);
			}
			mLastX = Float.NaN;
			break;
		}
		return true;
	}

	private void dispatchScrolled() {
		if (mListener == null) return;
		int pw = pageWidth(), x = getScrollX();
		mListener.onPageScrolled(x / pw, (x % pw) / (float) pw, x % pw);
	}

	private void setScrollState(int state) {
		if (mScrollState == state) return;
		mScrollState = state;
		if (mListener != null) mListener.onPageScrollStateChanged(state);
	}
}
