/*
 * Draws the calendar header: a centred month-and-year label, weekday names from Mon to Sun, and a
 * left and a right arrow. CalendarView creates it with the starting month and gives it a height
 * equal to one column's width. It calls updateDate after each month change and handles the touches
 * on this view itself. Every position comes from onSizeChanged, so nothing is placed correctly
 * before the first layout.
 */
package com.ixdaza.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixdaza.atp.R;

public class SelectMonthView extends View {
	/** the data display view width */
	private float		mWidth = 0;
	/** the data display view height  */
	private float		mHeight = 0;
	/** the current display month */
	private int			mMonth = 0;
	/** the current display year */
	private int 		mYear = 0;
	/** the date display in string format*/
	private String		mDateStr = "";
	
	public SelectMonthView(Context context, int month, int year){
		super(context);
		setDate(month,year);
	}
	
	public SelectMonthView(Context context, AttributeSet attrs, int month, int year){
		super(context, attrs);
		setDate(month,year);
	}
	
	public SelectMonthView(Context context, AttributeSet attrs, int defStyle, int month, int year){
		super(context, attrs, defStyle);
		setDate(month,year);
	}
	
	private void setDate(int month, int year) {
		// Months 1 to 12 map to a fixed label plus the year. Any other value leaves mDateStr
		// unchanged, so the previous label keeps showing.
		switch (month) {
		case 1:
			mDateStr = "一月" + " " + String.valueOf(year);
			break;
		case 2:
			mDateStr = "二月" + " " + String.valueOf(year);
			break;
		case 3:
			mDateStr = "三月" + " " + String.valueOf(year);
			break;
		case 4:
			mDateStr = "四月" + " " + String.valueOf(year);
			break;
		case 5:
			mDateStr = "五月" + " " + String.valueOf(year);
			break;
		case 6:
			mDateStr = "六月" + " " + String.valueOf(year);
			break;
		case 7:
			mDateStr = "七月" + " " + String.valueOf(year);
			break;
		case 8:
			mDateStr = "八月" + " " + String.valueOf(year);
			break;
		case 9:
			mDateStr = "九月" + " " + String.valueOf(year);
			break;
		case 10:
			mDateStr = "十月" + " " + String.valueOf(year);
			break;
		case 11:
			mDateStr = "十一月" + " " + String.valueOf(year);
			break;
		case 12:
			mDateStr = "十二月" + " " + String.valueOf(year);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		
		paint.setColor(0xff1d2832);
		paint.setTextSize(20);
		float strWidth = paint.measureText(mDateStr);
		// With a 68 px header, the month baseline is at 43 and the weekday baseline below it is at
		// 63.
		canvas.drawText(mDateStr, (mWidth - strWidth)/2, mHeight - 25, paint);//leave room below for the week day names
		
		paint.setTextSize(10);
		// Seven equal columns with Monday first, matching the grid, where Sunday is the seventh
		// column.
		float singleWeekWidth = mWidth/7;
		strWidth = paint.measureText("Mon");
		canvas.drawText("Mon", 0*singleWeekWidth + (singleWeekWidth - strWidth)/2, mHeight - 5, paint);
		strWidth = paint.measureText("Tue");
		canvas.drawText("Tue", 1*singleWeekWidth + (singleWeekWidth - strWidth)/2, mHeight - 5, paint);
		strWidth = paint.measureText("Wed");
		canvas.drawText("Wed", 2*singleWeekWidth + (singleWeekWidth - strWidth)/2, mHeight - 5, paint);
		strWidth = paint.measureText("Thu");
		canvas.drawText("Thu", 3*singleWeekWidth + (singleWeekWidth - strWidth)/2, mHeight - 5, paint);
		strWidth = paint.measureText("Fri");
		canvas.drawText("Fri", 4*singleWeekWidth + (singleWeekWidth - strWidth)/2, mHeight - 5, paint);
		strWidth = paint.measureText("Sat");
		canvas.drawText("Sat", 5*singleWeekWidth + (singleWeekWidth - strWidth)/2, mHeight - 5, paint);
		strWidth = paint.measureText("Sun");
		canvas.drawText("Sun", 6*singleWeekWidth + (singleWeekWidth - strWidth)/2, mHeight - 5, paint);
		
		// CalendarView's touch listener treats x below 50 as the previous month and x above width
		// minus 50 as the next one. The left arrow starts at x 20 and the right one at width minus
		// 40, so both start inside those zones, with their tops at mHeight - 45.
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left)
				, 20, mHeight-25 - 20, paint);
		
		canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right)
				, mWidth - 20 - 20, mHeight-25 - 20, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mWidth = w;
		mHeight = h;
	}
	
	/**
	 * updates the displayed month and year and redraws the view
	 * @param month
	 * @param year
	 */
	public void updateDate(int month, int year) {
		setDate(month, year);
		// The redraw is needed because onDraw reads mDateStr; setDate alone leaves the old label
		// on screen.
		invalidate();
	}
}
