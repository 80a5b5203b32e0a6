/*
 * Builds a bottom popup of three wheels whose selection indexes map straight onto arrays, so year
 * index i means FIRST_YEAR + i and month index m means calendar month m + 1. The constructor fills
 * the arrays, seeds the wheels with today and wires year and month changes to updateDays, which
 * rebuilds the day wheel. onClick turns the three chosen indexes into text, posts it to the
 * caller's handler and dismisses.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.example.widget.ArrayWheelAdapter;
import com.example.widget.OnWheelChangedListener;
import com.example.widget.WheelView;

import java.util.Calendar;

/**
 * Date popup with year, month and day wheels, starting on today. Submit sends what=1 with the
 * date as "yyyy-MM-dd" under "age"; cancel only closes it. The years run from 1940 to ten years
 * ahead, so it serves birthdays as well as card expiry dates.
 */
public class SelectBirthday extends PopupWindow implements
		android.view.View.OnClickListener {
	private SelectBirthday mySelf = this;

	private static final int FIRST_YEAR = 1940;

	private View mMenuView;

	private WheelView year, month, day;

	private String[] years, months;

	private Activity mContext;

	private Handler messageHanlder;

	private String age;

	public SelectBirthday(final Activity context, Handler messageHanlder) {
		super(context);
		this.mContext = context;
		this.messageHanlder = messageHanlder;

		Calendar today = Calendar.getInstance();
		// With today in year Y the array holds Y + 10 - 1940 + 1 entries, one per year from 1940
		// to Y + 10 inclusive.
		years = new String[today.get(Calendar.YEAR) + 10 - FIRST_YEAR + 1];
		for (int i = 0; i < years.length; i++) {
			years[i] = (FIRST_YEAR + i) + "";
		}
		months = new String[12];
		for (int i = 0; i < months.length; i++) {
			// Zero-padded "01" to "12", so the submitted text always has two-digit months.
			months[i] = String.format("%02d", i + 1);
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_birthday, null);

		year = (WheelView) mMenuView.findViewById(R.id.year);
		month = (WheelView) mMenuView.findViewById(R.id.month);
		day = (WheelView) mMenuView.findViewById(R.id.day);

		Button btn_submit = (Button) mMenuView.findViewById(R.id.submit);
		Button btn_cancel = (Button) mMenuView.findViewById(R.id.cancel);
		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mySelf.dismiss();
			}
		});

		year.setViewAdapter(new ArrayWheelAdapter<String>(context, years));
		// The year index is the year minus FIRST_YEAR, and Calendar.MONTH is already zero-based,
		// so it can be used directly as the months index.
		year.setCurrentItem(today.get(Calendar.YEAR) - FIRST_YEAR);
		month.setViewAdapter(new ArrayWheelAdapter<String>(context, months));
		month.setCurrentItem(today.get(Calendar.MONTH));
		// updateDays must run before the day is selected, because the day wheel gets its adapter
		// and its month length only there.
		updateDays();
		day.setCurrentItem(today.get(Calendar.DAY_OF_MONTH) - 1);

		// The day wheel follows the month's length whenever the year or month changes.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		year.addChangingListener(listener);
		month.addChangingListener(listener);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		this.update();
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() drops the current time fields, so only the chosen year and month, on day 1,
		// define the date whose month length is measured.
		c.set(FIRST_YEAR + year.getCurrentItem(), month.getCurrentItem(), 1);
		String[] days = new String[c.getActualMaximum(Calendar.DAY_OF_MONTH)];
		for (int i = 0; i < days.length; i++) {
			days[i] = String.format("%02d", i + 1);
		}
		// Clamps the old selection into the new length: with the 31st selected (index 30),
		// switching to a 30-day month keeps index 29, the 30th.
		int current = Math.min(day.getCurrentItem(), days.length - 1);
		day.setViewAdapter(new ArrayWheelAdapter<String>(mContext, days));
		day.setCurrentItem(current);
	}

	public void onClick(View v) {
		// Indexes become text here: year index 50, month index 2 and day index 4 give
		// "1990-03-05".
		age = years[year.getCurrentItem()] + "-" + months[month.getCurrentItem()] + "-"
				+ String.format("%02d", day.getCurrentItem() + 1);
		// With no handler the date is only kept in age, and the popup still closes.
		if (messageHanlder != null) {
			Bundle bundle = new Bundle();
			bundle.putString("age", age);
			Message msg = new Message();
			msg.what = 1;
			msg.setData(bundle);
			messageHanlder.sendMessage(msg);
		}

		dismiss();
	}
}
