/*
 * Binds a list of court maps to the given layout, with each block showing the court's address and
 * time followed by one TextView per entry in its "items" list. Blocks are reused through
 * convertView, and the rows are striped with white and train_lin backgrounds.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;

import java.util.List;
import java.util.Map;

/**
 * One block per training court of the day ("address", "time"), with one row per training item
 * ("starttime", "endtime", "name") from its "items" list.
 */
public class TrainingAdapter extends BaseAdapter {

	private Context mContext;
	private List<Map<String, Object>> data;
	private int listItemLayout;

	public TrainingAdapter(Context c, List<Map<String, Object>> data, int listItemLayout) {
		mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = data.get(position);
		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);
		}
		TextView addressView = (TextView) convertView.findViewById(R.id.train_address);
		TextView timeView = (TextView) convertView.findViewById(R.id.train_time);
		LinearLayout itemsView = (LinearLayout) convertView.findViewById(R.id.train_items);
		// Every map must hold address and time, because a missing key makes toString throw.
		addressView.setText(map.get("address").toString());
		timeView.setText(map.get("time").toString());

		// Rows are rebuilt on every bind, so a recycled block never keeps another court's items.
		itemsView.removeAllViews();
		List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("items");
		// A court with no items list keeps an empty block after the removal above.
		if (items == null) {
			return convertView;
		}
		int white = mContext.getResources().getColor(R.color.white);
		int lin = mContext.getResources().getColor(R.color.train_lin);
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> item = items.get(i);
			TextView row = new TextView(mContext);
			row.setPadding(10, 8, 10, 8);
			row.setTextColor(0xff1d2832);
			// Even rows are white and odd rows use train_lin: rows 0, 2 and 4 are white, rows 1
			// and 3 are striped.
			row.setBackgroundColor(i % 2 == 0 ? white : lin);
			// Row text is start-end, four spaces, then the name, as in "09:00-10:30    Serve
			// drills"; a missing value prints as "null".
			row.setText(item.get("starttime") + "-" + item.get("endtime") + "    " + item.get("name"));
			itemsView.addView(row);
		}
		return convertView;
	}
}
