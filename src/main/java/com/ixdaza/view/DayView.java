/*
 * Draws one square calendar cell: a day number on a grey background, or on a blue gradient with
 * white text once selected. CalendarView's adapter builds one cell per grid position and calls
 * setDiffMode on days of the neighbouring months. Its click handler then reads mFlag to choose
 * between selecting the cell and changing the month.
 */
package com.ixdaza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

public class DayView extends View {
	private int			mWidth = 0;
	private int			mHeight = 0;
	private int			mDayNumber = 0;
	private int			mFrontSize = 0;
	private int			mColor = 0;
	private GradientDrawable	mGrad = null;
	private	int			mFrontColor = 0;
	private int 		mLineColor = 0;
	/**
	 * Stays 0 for a day of the shown month and is changed only through setDiffMode.
	 */
	public	int			mFlag = 0;//the flag which indicate whether this date which month belongs to
	//1 -previous month, 2 -next month
	
	public DayView(Context context, int day){
		super(context);
		mDayNumber = day;
		// initColor must run before noFocus, because noFocus paints mColor, which is 0 until then.
		initColor();
		
		noFocus();
	}
	
	public DayView(Context context, AttributeSet attrs, int day){
		super(context, attrs);
		mDayNumber = day;
		initColor();
		
		noFocus();
	}
	
	public DayView(Context context, AttributeSet attrs, int defStyle, int day){
		super(context, attrs, defStyle);
		mDayNumber = day;
		initColor();
		
		noFocus();
	}
	
	public void setDiffMode(int flag) {
		mFlag = flag;
		// Greys the text; a later yesFocus or noFocus overwrites this colour.
		mFrontColor = 0xffa9acb4;
	}
	
	public void lossFocus() {
		noFocus();
		
		invalidate();
	}
	
	public void getFocus() {
		yesFocus();
		
		invalidate();
	}
	
	private void yesFocus() {
		setBackgroundDrawable(mGrad);
		mFrontColor = Color.WHITE;
	}
	
	private void noFocus() {
		setBackgroundColor(mColor);
		mFrontColor = 0xff1d2832;
	}
	
	private void initColor() {
		mColor = 0xffe3e3e5;
		mGrad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
        		new int[] {0xff0072e2,0xff3a6ea5 });
		
		mLineColor = 0xfff2f2f4;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		
		paint.setColor(mLineColor);
		// A top line and a 1 px stripe at the right edge, both in mLineColor.
		canvas.drawLine(0, 0, mWidth, 0, paint);
		canvas.drawRect(mWidth - 1, 0, mWidth, mHeight, paint);
		
		paint.setColor(mFrontColor);
		paint.setTextSize(mFrontSize);
		float strWidth = paint.measureText(String.valueOf(mDayNumber));
		// Centred horizontally, with its baseline at h/3 + h/9; for example, a height of 66 px
		// gives 22 + 7 = 29.
		canvas.drawText(String.valueOf(mDayNumber), (mWidth - strWidth)/2, mHeight/3 + mHeight/9, paint);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mWidth = w;
		mHeight = h;
		
		// The text size is a third of the width, so 66 px gives 22; it stays 0 until the first
		// size change.
		mFrontSize = w/3;
	}
}
