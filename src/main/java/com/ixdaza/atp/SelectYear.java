/*
 * Shows a popup with a single year wheel filled from the DiskCache list under YEAR_CACHE_KEY, and
 * reports the year to the caller's Handler. The wheel listener keeps selectedYear in step with the
 * wheel through updateYear. Submit posts the year as what 1 and cancel posts it as what 2; both
 * then dismiss the popup.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import com.example.widget.ArrayWheelAdapter;
import com.example.widget.OnWheelChangedListener;
import com.example.widget.WheelView;
import com.ixdaza.atp.util.DiskCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SelectYear extends PopupWindow implements
		android.view.View.OnClickListener {
	private SelectYear mySelf = this;

	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	private View mMenuView;

	private Button btn_submit, btn_cancel;

	private ViewFlipper viewfipper;

	private WheelView year;

	private String[] items = null;

	private String[] dateType;

	DiskCache dc = DiskCache.getInstance();

	private Activity mContext;

	private Handler messageHanlder;

	/**
	 * Holds the value that both buttons send.
	 */
	private String selectedYear;

	public SelectYear(final Activity context, Handler messageHanlder) {
		super(context);
		this.mContext = context;
		this.messageHanlder = messageHanlder;

		// Replaced by items[0] when updateYear runs later in the constructor, so today's date is
		// never sent.
		selectedYear = df.format(new Date());

		// The comma join and split drop the trailing empty piece, so n cached years give n wheel
		// items; an empty list gives a single empty item.
		String item = "";
		List<String> list = (List<String>) dc.get("YEAR_CACHE_KEY");
		if (list.size() > 0) {
			for (String s : list) {
				item += (s + ",");
			}
		}
		items = item.split(",");

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_year, null);

		viewfipper = new ViewFlipper(context);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		year = (WheelView) mMenuView.findViewById(R.id.year);

		btn_submit = (Button) mMenuView.findViewById(R.id.submit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.cancel);

		// 设置监听
		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(cancelClick);

		// Every wheel move rewrites selectedYear, so the buttons always send the year currently
		// shown.
		OnWheelChangedListener listener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateYear(year);
			}
		};

		year.setViewAdapter(new ArrayWheelAdapter<String>(context, items));
		year.setCurrentItem(0);
		// Added after setCurrentItem(0), so the initial position is not reported. The explicit
		// updateYear call below covers it.
		year.addChangingListener(listener);

		updateYear(year);

		viewfipper.addView(mMenuView);
		viewfipper.setFlipInterval(6000000);

		// 设置View(mMenuView 对象相当于一个View对象)
		this.setContentView(viewfipper);
		// 设置窗口的宽
		this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		// 设置窗口的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置窗口可获取焦点
		this.setFocusable(true);
		// 设置窗口的背景
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		this.setBackgroundDrawable(dw);
		this.update();
	}

	/**
	 * Flipping starts only after the popup is on screen.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		viewfipper.startFlipping();
	}

	/**
	 * Unlike submit, cancel also carries the current year, so the receiver must tell the two apart
	 * by what. For example, with the wheel on items[1], both buttons send items[1] under "year"
	 * and differ only in what 1 or 2.
	 */
	View.OnClickListener cancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (messageHanlder != null) {
				Bundle bundle = new Bundle();
				bundle.putString("year", selectedYear);

				Message msg = new Message();
				msg.what = 2;
				msg.setData(bundle);
				messageHanlder.sendMessage(msg);
			}

			mySelf.dismiss();
		}
	};

	/**
	 * items is the same array given to the wheel's adapter, so the current index maps straight to
	 * the text shown.
	 */
	private void updateYear(WheelView year) {
		selectedYear = items[year.getCurrentItem()];

		Log.d(this.toString(), "............age = " + selectedYear);
	}

	/**
	 * With a null handler the popup just closes.
	 */
	public void onClick(View v) {
		if (messageHanlder != null) {
			Bundle bundle = new Bundle();
			bundle.putString("year", selectedYear);
			Message msg = new Message();
			msg.what = 1;
			msg.setData(bundle);
			messageHanlder.sendMessage(msg);
		}

		dismiss();
	}
}
