package com.ixdaza.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Month header on top and a 7-column day grid below; touching the header's left or right edge, or
 * tapping a day from a neighbouring month, switches the month.
 */
public class CalendarView extends LinearLayout implements View.OnTouchListener{
	private SelectMonthView mSelectMonthView = null;//the upper display month and year
	private GridView		mCalendarDayView = null;//the down display date view, with 6 rows, each row with 7 columns
	private	Context			mContext = null;
	private int				mWidth = 0;//entire view width
	private int				mHeight = 0;//entire view height
	private int				mDayViewWidth = 0;
	private int				mDaysOfWeek = 7;
	private	int				mMonth = 0;
	private int				mYear = 0;
	private DayView			mHasFocusView = null;
	private int				mDayOfPreMonth = 0;
	private int				mDayOfCurMonth = 0;
	private int				mCurDay = 0;
	/**
	 * mFlag: 0 while cells still show the previous month, 1 once the current month has started.
	 * flag is the mode for the next cell: 0 current, 1 previous, 2 next month.
	 */
	private int				mFlag = 0;
	private int				flag = 0;
	private int				mRows = 6;
	
	
	/**
     * go back to the previous month
     */
    private void backwardDate() {
    	//update month
        if (mMonth == 1) {
        	mMonth = 12;
        	mYear --;
        } else {
        	mMonth --;
        }
        
        mSelectMonthView.updateDate(mMonth, mYear);
        // A new adapter rebuilds every cell from position 0, which recomputes the grid's starting
        // day.
        mCalendarDayView.setAdapter(new DayViewAdapter());
    }
    
    /*
     * go forward to the next month
     */
    private void forwardDate() {
    	//update month
        if (mMonth == 12) {
        	mMonth = 1;
        	mYear ++;
        } else {
        	mMonth ++;
        }
        
        mSelectMonthView.updateDate(mMonth, mYear);
        mCalendarDayView.setAdapter(new DayViewAdapter());
    }

	/**
	 * Only touches within 50 px of either edge switch the month. Returning false lets the event go
	 * on to other handlers.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		
		if (event.getX() < 50) {//left edge goes to the previous month
        	backwardDate();
        } else if (event.getX() > (mWidth - 50)) {//right edge goes to the next month
        	forwardDate();
        }
		
		return false;
	}
	
	public CalendarView(Context context){
		super(context);
		mContext = context;
	}
	
	public CalendarView(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		mWidth = w;
		mHeight = h;
		// One column's width also serves as the row height. For example, 480 px gives 68 px, so
		// the header is 68 px high and the grid is 68*6 = 408 px.
		mDayViewWidth = mWidth/mDaysOfWeek;
		// The header and grid are built once; a later size change must not add another pair.
		if (mSelectMonthView != null) {
			return;
		}
		
		GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
        		new int[] {0xffd3d2d8,0xfff0f0f0 });
		
		mMonth = 9;
		mYear = 2011;
		mSelectMonthView = new SelectMonthView(mContext, mMonth, mYear);
		mSelectMonthView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, mDayViewWidth));//adjust to make the day view height equal to it's width
		mSelectMonthView.setBackgroundDrawable(grad);
		addView(mSelectMonthView);
		
		mSelectMonthView.setOnTouchListener(this);
		
		mCalendarDayView = new GridView(mContext);
		mCalendarDayView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, mDayViewWidth*mRows));//adjust to make the day view height equal to it's width
		mCalendarDayView.setBackgroundColor(0xffd0d0d2);
		// Six 2 px gaps separate seven columns. At 480 px each column is (480 - 12) / 7 = 66 px.
		mCalendarDayView.setColumnWidth((mWidth - (mDaysOfWeek - 1)*2)/mDaysOfWeek);//2 is the space between two cells
		mCalendarDayView.setNumColumns(mDaysOfWeek);
		mCalendarDayView.setHorizontalSpacing(2);
		mCalendarDayView.setVerticalSpacing(2);
		mCalendarDayView.setScrollbarFadingEnabled(true);
		mCalendarDayView.setAdapter(new DayViewAdapter());
		
		addView(mCalendarDayView);
	}
	
	public class DayViewAdapter extends BaseAdapter {

		/**
		 * 6 rows of 7 cells is 42 cells. That covers the leading days, the whole month and the
		 * trailing days, also for a 31-day month that starts on a Saturday.
		 */
		public int getCount() {
			return 7*mRows
					;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Day numbers are carried from call to call in mCurDay, mFlag and flag. Cells must
		 * therefore be requested in ascending order, and position 0 resets that state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if (0 == position) {
				String inDate = "" + mYear + "-" + mMonth + "-" + 1;
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		        Date date = null;
		        try {
		            date = sdf.parse(inDate);
		        } catch (ParseException e) {
		        }
		        
		        java.sql.Date sqlDate = new java.sql.Date(date.getTime());
		        
		        //get the first day is what day of the week
		        int firstDayOfWeek = sqlDate.getDay();
		        //getDay() gives 0 for Sunday, which is the last column here
		        if (0 == firstDayOfWeek) {
		        	// Columns start on Monday, so Monday is 1 and Sunday, which getDay() returns
		        	// as 0, becomes 7.
		        	firstDayOfWeek = 7;
		        }
		        //get the max day, of current month (day 1, so today's day of month cannot roll it over)
		        Calendar calendar = Calendar.getInstance();
		        calendar.set(mYear, mMonth - 1, 1);  // 月,必须减1，因为Calender中的月份是从0（一月）~11（十二月）。  
		        mDayOfCurMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		        if (1 != firstDayOfWeek) {
		        	System.out.println(mYear + "  " + (mMonth - 1) + "  " + mDayOfCurMonth);
		        	
		        	int pYear = mYear;
		        	int pMonth = mMonth;
		        	if (mMonth == 1) {//previous month is last year's december
		        		pMonth = 12;
		        		pYear --;
		        	} else {//previous month
		        		pMonth--;
		        	}
		        	
		        	//get the max day, of previous month
		        	calendar.set(pYear, pMonth - 1, 1);
		        	mDayOfPreMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		        	// First shown day of the previous month. If the month starts on a Wednesday
		        	// (3) and the previous month has 30 days, this is 30 - 2 + 1 = 29, so the row
		        	// starts 29, 30, 1.
		        	mCurDay = mDayOfPreMonth - (firstDayOfWeek - 1) + 1;
		        	mFlag = 0;
		        	flag = 1;
		        } else {
		        	mCurDay = 1;
		        	mFlag = 1;
		        	flag = 0;
		        }
		        
			} else {
				if (0 == mFlag) {//the case which need previous month
			        // When the previous month's last day is reached, counting moves on to day 1 of
			        // the current month.
			        if (mCurDay < mDayOfPreMonth) {
			        	mCurDay++;
			        } else {//begin of current month
			        	mCurDay = 1;
			        	mFlag = 1;
			        	flag = 0;
			        }
				} else {//normal current month
					if (mCurDay < mDayOfCurMonth) {
						mCurDay++;
					} else {
						mCurDay = 1;
						// After the current month's last day, the remaining cells count up from 1
						// and are marked as next month.
						flag = 2;
					}
				}
			}
			
			DayView dayView = new DayView(mContext, mCurDay);
			if (0 != flag) {//to differentiate the days of other months
				dayView.setDiffMode(flag);
			}
			
			// Always the new cell: a recycled convertView would keep its old day number and mode.
			dayView.setMinimumWidth((mWidth - (mDaysOfWeek - 1)*2)/mDaysOfWeek);
			dayView.setMinimumHeight((mWidth - (mDaysOfWeek - 1)*2)/mDaysOfWeek);
			
			// Only one day is highlighted at a time, so the previously touched day is cleared
			// first. Tapping a previous-month day goes back a month, and a next-month day goes
			// forward.
			dayView.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					if (null != mHasFocusView) {
						mHasFocusView.lossFocus();
					}
					DayView dayView = (DayView)v;
					if (dayView.mFlag == 0) {
						dayView.getFocus();
					} else if (dayView.mFlag == 1) {
						backwardDate();
					} else if (dayView.mFlag == 2) {
						forwardDate();
					}
					
					mHasFocusView = (DayView)v;
				}
			});
			
			return dayView;
		}
		
	}
}
