/*
 * Shows a popup with three linked wheels for province, city and area, filled from DBManager
 * queries, and posts the chosen names to the caller's Handler. The constructor loads the first
 * province's cities and the first city's areas, so all three wheels start in step at index 0. The
 * province and city listeners then reload the wheels below them and call select() to refresh the
 * three selection strings. Submit sends what 1 with those strings, cancel sends what 2, and both
 * dismiss the popup.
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
import com.ixdaza.atp.db.DBManager;

import java.util.List;

public class SelectArea extends PopupWindow implements
		android.view.View.OnClickListener {
	/**
	 * Lets the anonymous cancel listener dismiss this popup without qualifying the outer this.
	 */
	private SelectArea mySelf = this;

	private View mMenuView;

	private Button btn_submit, btn_cancel;

	private ViewFlipper viewfipper;

	private WheelView province, city, area;

	/**
	 * Each array must stay the same one passed to its wheel's adapter, because select() indexes it
	 * with that wheel's current item.
	 */
	private String[] provinces = null;
	private String[] citys = null;
	private String[] areas = null;

	DBManager db = null;

	private Activity mContext;

	private Handler messageHanlder;

	/**
	 * Kept current by select(); these are the values submit sends.
	 */
	private String selProvinces = "";
	private String selCity = "";
	private String selArea = "";

	public SelectArea(final Activity context, Handler messageHanlder) {
		super(context);
		this.mContext = context;
		this.messageHanlder = messageHanlder;

		db = new DBManager(context);

		// Joining with commas and then splitting drops the trailing empty piece, so three names
		// give three entries. An empty query result gives one empty string, which keeps
		// provinces[0] valid for the next query.
		String proincesitem = "";
		List<String> listProinces = db.queryProvince();
		if (listProinces.size() > 0) {
			for (String s : listProinces) {
				proincesitem += (s + ",");
			}
		}
		provinces = proincesitem.split(",");

		String cityItem = "";
		// Cities and areas are loaded for index 0 so they match the province and city wheels,
		// which are set to item 0 below.
		List<String> listCity = db.queryCity(provinces[0]);
		if (listCity.size() > 0) {
			for (String s : listCity) {
				cityItem += (s + ",");
			}
		}
		citys = cityItem.split(",");

		String areaItem = "";
		List<String> listAreas = db.queryArea(citys[0]);
		if (listAreas.size() > 0) {
			for (String s : listAreas) {
				areaItem += (s + ",");
			}
		}
		areas = areaItem.split(",");

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.select_area, null);

		viewfipper = new ViewFlipper(context);
		viewfipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		province = (WheelView) mMenuView.findViewById(R.id.province);
		city = (WheelView) mMenuView.findViewById(R.id.city);
		area = (WheelView) mMenuView.findViewById(R.id.area);

		btn_submit = (Button) mMenuView.findViewById(R.id.submit);
		btn_cancel = (Button) mMenuView.findViewById(R.id.cancel);

		// 设置按钮监听
		btn_submit.setOnClickListener(this);
		btn_cancel.setOnClickListener(cancelClick);

		// A province change rebuilds both lower wheels: first the cities of the new province, then
		// the areas of that list's first city. Each wheel is reset to item 0 before select() reads
		// it.
		OnWheelChangedListener provincelistener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String cityItem = "";
				List<String> listCity = db.queryCity(provinces[newValue]);
				if (listCity.size() > 0) {
					for (String s : listCity) {
						cityItem += (s + ",");
					}
				}
				citys = cityItem.split(",");

				city.setViewAdapter(new ArrayWheelAdapter<String>(context,
						citys));
				city.setCurrentItem(0);

				String areaItem = "";
				List<String> listAreas = db.queryArea(citys[0]);
				if (listAreas.size() > 0) {
					for (String s : listAreas) {
						areaItem += (s + ",");
					}
				}
				areas = areaItem.split(",");

				area.setViewAdapter(new ArrayWheelAdapter<String>(context,
						areas));
				area.setCurrentItem(0);

				select();
			}
		};

		// A city change rebuilds only the area wheel; the province wheel and citys are left as
		// they are.
		OnWheelChangedListener citylistener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String areaItem = "";
				List<String> listAreas = db.queryArea(citys[newValue]);
				if (listAreas.size() > 0) {
					for (String s : listAreas) {
						areaItem += (s + ",");
					}
				}
				areas = areaItem.split(",");

				area.setViewAdapter(new ArrayWheelAdapter<String>(context,
						areas));
				area.setCurrentItem(0);

				select();
			}
		};

		OnWheelChangedListener arealistener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				select();
			}
		};

		// Each listener is attached after setCurrentItem(0), so the starting positions trigger no
		// queries; the selection strings are set directly just below instead.
		area.setViewAdapter(new ArrayWheelAdapter<String>(context, areas));
		area.setCurrentItem(0);
		area.addChangingListener(arealistener);

		city.setViewAdapter(new ArrayWheelAdapter<String>(context, citys));
		city.setCurrentItem(0);
		city.addChangingListener(citylistener);

		province
				.setViewAdapter(new ArrayWheelAdapter<String>(context, provinces));
		province.setCurrentItem(0);
		province.addChangingListener(provincelistener);

		selProvinces = provinces[province.getCurrentItem()];
		selCity = citys[city.getCurrentItem()];
		selArea = areas[area.getCurrentItem()];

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
	 * Flipping starts only once the popup is on screen.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		viewfipper.startFlipping();
	}

	/**
	 * Cancel reports what 2 with an empty bundle, so the receiver gets no names. The popup is
	 * dismissed whether or not a handler was given.
	 */
	View.OnClickListener cancelClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (messageHanlder != null) {
				Bundle bundle = new Bundle();

				Message msg = new Message();
				msg.what = 2;
				msg.setData(bundle);
				messageHanlder.sendMessage(msg);
			}
			
			mySelf.dismiss();
		}
	};

	/**
	 * Example: with the wheels at 1, 0 and 2, the strings become provinces[1], citys[0] and
	 * areas[2].
	 */
	private void select() {
		selProvinces = provinces[province.getCurrentItem()];
		selCity = citys[city.getCurrentItem()];
		selArea = areas[area.getCurrentItem()];

		Log.d(this.toString(), " province = " + selProvinces + " ; city = "
				+ selCity + " ; area = " + selArea);
	}

	/**
	 * Submit posts what 1 with the keys province, city and area; with a null handler it only
	 * dismisses.
	 */
	public void onClick(View v) {
		if (messageHanlder != null) {
			Bundle bundle = new Bundle();

			bundle.putString("province", selProvinces);
			bundle.putString("city", selCity);
			bundle.putString("area", selArea);

			Message msg = new Message();
			msg.what = 1;
			msg.setData(bundle);
			messageHanlder.sendMessage(msg);
		}

		dismiss();
	}

}
