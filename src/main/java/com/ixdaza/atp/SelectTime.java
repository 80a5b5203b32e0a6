/*
 * Shows a popup with a year wheel and a day wheel. Years come from the DiskCache list under
 * YEAR_CACHE_KEY, and the days for the chosen year are fetched over HTTP in a LoadTask. The
 * constructor picks the starting year from defaultDate and starts the first load. Each year change
 * stores selectyear and starts another load, which getMonthData reads on the background thread.
 * When a load succeeds, onPostExecute swaps the day wheel's contents and preselects the day
 * matching defaultDate; submit then posts the selected day string to the Handler as what 1.
 */
package com.ixdaza.atp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.example.widget.ArrayWheelAdapter;
import com.example.widget.OnWheelChangedListener;
import com.example.widget.WheelView;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class SelectTime extends PopupWindow implements
		android.view.View.OnClickListener {
	private SelectTime mySelf = this;

	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	private View mMenuView;

	private Button btn_submit, btn_cancel;

	private ViewFlipper viewfipper;

	private Activity mContext;

	private WheelView yearWheel;

	private WheelView dayWheel;

	private Handler messageHanlder;

	/**
	 * Starts as today's date in yyyy-MM-dd form and keeps that value until a load succeeds or the
	 * day wheel moves.
	 */
	private String selectedDay;

	/**
	 * Used twice: to choose the starting year, and to preselect a day after every successful load.
	 */
	private String defaultDate;

	/**
	 * Written on the main thread and read by getMonthData inside doInBackground.
	 */
	private String selectyear = "";

	private String[] years = null;
	private String[] days = null;

	DiskCache dc = DiskCache.getInstance();

	public SelectTime(final Activity context, String defaultDate,
			Handler messageHanlder) {
		super(context);
		this.mContext = context;
		this.messageHanlder = messageHanlder;

		selectedDay = df.format(new Date());
		this.defaultDate = defaultDate;

		String item = "";
		// A missing or empty cached list yields [""] after the split.
		List<String> list = (List<String>) dc.get("YEAR_CACHE_KEY");
		if (list != null && list.size() > 0) {
			for (String s : list) {
				item += (s + ",");
			}
		}
		years = item.split(",");

		// The first year that occurs as text inside defaultDate wins. For example, if defaultDate
		// contains years[2] but not years[0] or years[1], the wheel starts at index 2. With no
		// match or a null defaultDate, index 0 is used.
		int currentYearIndex = 0;
		selectyear = years[0];
		for (int i = 0; i < years.length; i++) {
			if (defaultDate != null && defaultDate.indexOf(years[i]) > -1) {
				selectyear = years[i];
				currentYearIndex = i;
				break;
			}
		}

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_time, null);

		viewfipper = new ViewFlipper(context);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		yearWheel = (WheelView) mMenuView.findViewById(R.id.year);
		dayWheel = (WheelView) mMenuView.findViewById(R.id.month);

		btn_submit = (Button) mMenuView.findViewById(R.id.submit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.cancel);

		// 设置监听
		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(cancelClick);

		// Each year change starts its own LoadTask; nothing cancels one that is already running.
		OnWheelChangedListener yearListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectyear = years[wheel.getCurrentItem()];

				LoadTask load = new LoadTask();
				load.execute(0);
			}
		};

		OnWheelChangedListener dayListener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays(dayWheel);
			}
		};

		// The day wheel gets no adapter here; its contents arrive in onPostExecute.
		dayWheel.addChangingListener(dayListener);

		yearWheel.setViewAdapter(new ArrayWheelAdapter<String>(context, years));
		// The year listener is attached after this call, so the starting index does not trigger a
		// load; the explicit load at the end of the constructor covers it.
		yearWheel.setCurrentItem(currentYearIndex);
		yearWheel.addChangingListener(yearListener);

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

		// 加载数据
		LoadTask load = new LoadTask();
		load.execute(0);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		viewfipper.startFlipping();
	}

	/**
	 * Cancel only dismisses; the handler hears nothing.
	 */
	View.OnClickListener cancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			mySelf.dismiss();
		}
	};

	/**
	 * Indexes days, so it assumes days matches the adapter currently on dayWheel.
	 */
	private void updateDays(WheelView dayWheel) {
		selectedDay = days[dayWheel.getCurrentItem()];

		Log.d(this.toString(), "............age = " + selectedDay);
	}

	public void onClick(View v) {
		if (messageHanlder != null) {
			Bundle bundle = new Bundle();
			// The selected day goes out under the key "year".
			bundle.putString("year", selectedDay);
			Message msg = new Message();
			msg.what = 1;
			msg.setData(bundle);
			messageHanlder.sendMessage(msg);
		}

		dismiss();
	}

	/**
	 * Fetches days off the main thread. "0" means getMonthData returned null; in that case the day
	 * wheel keeps its previous adapter. days is replaced only together with the wheel's adapter.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		String[] retDays = null;
		@Override
		protected String doInBackground(Integer... arg0) {
			retDays = getMonthData();
			// The returned string only carries success or failure into onPostExecute; the data
			// itself is passed through retDays.
			return retDays == null ? "0" : "1";
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mContext, "没有日期数据",
						Toast.LENGTH_SHORT);
				toast.show();

			} else {
				days = retDays;
				dayWheel.setViewAdapter(new ArrayWheelAdapter<String>(mContext,
						days));

				// The first day is the default. The loop below replaces it with the first entry
				// whose text contains defaultDate, and uses index to move the wheel to the same
				// position.
				selectedDay = days[0];
				dayWheel.setCurrentItem(0);

				if (defaultDate != null && !defaultDate.equals("")) {
					int index = 0;
					for (String day : days) {
						if (day.indexOf(defaultDate) > -1) {
							selectedDay = day;
							dayWheel.setCurrentItem(index);
							break;
						}

						index++;
					}
				}

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * Builds a request with Method GetTrainingDays and the current selectyear, and parses the
	 * reply with the "trainingtime" key. It returns null unless the parsed result is "1".
	 */
	public String[] getMonthData() {
		String[] s = null;

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		List<String> listString = new ArrayList<String>();

		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("trainingtime", "");

		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("Method", "GetTrainingDays");

		jl_params.put("year", selectyear);

		Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil
				.syncRequest("http://atp-event.example/atpapp.ashx", jl_params, parser);

		Log.d(this.toString(), "............xml date = " + xmlStr);

		if (xmlStr.get("result").equals("1")) {
			list = (List<Map<String, Object>>) xmlStr.get("list");

			for (Map<String, Object> map : list) {
				// Each entry is the time value followed directly by the day value, with no
				// separator between them.
				listString.add(map.get("time").toString()
						+ map.get("day").toString());
			}

			String item = "";
			for (String str : listString)
				item += (str + ",");

			// An empty list gives one empty string here rather than null. The load therefore
			// counts as a success, and the wheel shows one blank item.
			s = item.split(",");
		}

		return s;
	}
}
