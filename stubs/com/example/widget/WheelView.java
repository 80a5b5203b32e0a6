// Small working replacement for the picker-wheel library: a View that shows VISIBLE_ITEMS rows of its
// adapter around the current item (drawn in the middle band) and scrolls by dragging. Each change of the
// current item, by a drag or by setCurrentItem, is told to the changing listeners at once.
package com.example.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
	/**
	 * Always five rows; the picker-wheel library's wheel also starts at five but lets
	 * setVisibleItems change the count, which this one has no way to do.
	 */
	private static final int VISIBLE_ITEMS = 5;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final int itemHeight;
	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private float lastY;
	private float offset; // dragged distance not yet turned into a change of item

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		itemHeight = (int) (36 * density);
		textPaint.setTextSize(16 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(Color.BLACK);
		bandPaint.setColor(0x3333B5E5);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		offset = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index (within the items) and tells the changing listeners if it changed. */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0)
			return;
		// An index outside the items is clamped to the first or last item here, whereas the
		// picker-wheel library ignores such a call on a wheel that is not cyclic.
		index = Math.max(0, Math.min(index, count - 1));
		offset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners))
				l.onChanged(this, old, index);
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) textPaint.measureText("00000000") + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float middle = getHeight() / 2f;
		canvas.drawRect(0, middle - itemHeight / 2f, getWidth(), middle + itemHeight / 2f, bandPaint);
		if (adapter == null)
			return;
		float baseline = -(textPaint.ascent() + textPaint.descent()) / 2f;
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			CharSequence text = adapter.getItemText(currentItem + i);
			if (text != null) {
				textPaint.setAlpha(i == 0 ? 255 : 128);
				canvas.drawText(text.toString(), getWidth() / 2f, middle + i * itemHeight + offset + baseline, textPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null || !isEnabled())
			return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			int steps = (int) (offset / itemHeight);
			if (steps != 0) {
				float rest = offset - steps * itemHeight;
				setCurrentItem(currentItem - steps);
				offset = rest;
			}
			int last = adapter.getItemsCount() - 1;
			if ((currentItem == 0 && offset > 0) || (currentItem == last && offset < 0))
				offset = 0;
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release snaps straight to the nearest item, with no fling and no animated settle as
			// in the picker-wheel library.
			if (Math.abs(offset) > itemHeight / 2f)
				setCurrentItem(currentItem - (int) Math.signum(offset));
			offset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
