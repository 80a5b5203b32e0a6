/*
 * Arranges children in wrapping rows. onMeasure measures each visible child within the inner
 * width, then runs place without positioning anything to get the total size. onLayout then runs
 * place again with the final width to position the children. Both passes use the same wrap rule
 * and skip GONE children.
 */
package com.ixdaza.atp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right at their own size and starts a new line when the next one
 * does not fit. A child's FlowLayout.LayoutParams give the space kept after it and below its line.
 */
public class FlowLayout extends ViewGroup {

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int horizontalSpacing;
		public int verticalSpacing;

		public LayoutParams(int horizontalSpacing, int verticalSpacing) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.horizontalSpacing = horizontalSpacing;
			this.verticalSpacing = verticalSpacing;
		}
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
		int inner = unbounded ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// With no width limit, the row width is unbounded and everything stays on one
				// unwrapped row; a negative inner width caused by large padding is clamped to
				// zero.
				child.measure(MeasureSpec.makeMeasureSpec(unbounded ? 0 : Math.max(inner, 0),
						unbounded ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			}
		}
		int[] size = place(inner, false);
		setMeasuredDimension(resolveSize(size[0], widthMeasureSpec),
				resolveSize(size[1] + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l - getPaddingLeft() - getPaddingRight(), true);
	}

	/** goes through the children line by line; lays them out if asked; returns the used width and height */
	private int[] place(int width, boolean layout) {
		int x = 0, y = 0, lineHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int hSpace = 0, vSpace = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				hSpace = ((LayoutParams) child.getLayoutParams()).horizontalSpacing;
				vSpace = ((LayoutParams) child.getLayoutParams()).verticalSpacing;
			}
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			// The x > 0 test keeps a child wider than the row alone on its own row. Example with
			// width 100, children 40 wide and spacing 10: the first two end at 40 and 90, and the
			// third would end at 140, so it wraps.
			if (x > 0 && x + cw > width) {
				x = 0;
				y += lineHeight;
				lineHeight = 0;
			}
			if (layout) {
				int left = getPaddingLeft() + x, top = getPaddingTop() + y;
				child.layout(left, top, left + cw, top + ch);
			}
			// This is taken before the spacing is added, so the gap after the last child on a row
			// never widens the result.
			usedWidth = Math.max(usedWidth, x + cw);
			x += cw + hSpace;
			// Row height includes the vertical spacing, so the last row's spacing counts in the
			// total height.
			lineHeight = Math.max(lineHeight, ch + vSpace);
		}
		return new int[] { usedWidth + getPaddingLeft() + getPaddingRight(), y + lineHeight };
	}
}
