/*
 * Shows mode rows with a title, an amount prefixed by "￥：" and a description, all taken from
 * required HashMap keys. deliveryLin is hidden only on the last row. Child views are cached in a
 * ViewHolder kept in the row's tag.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;

import java.util.HashMap;
import java.util.List;

public class ModesAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap> data;
	private int listItemLayout;

	public ModesAdapter(Context c, List data, int listItemLayout) {
		this.mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap map = data.get(position);
		ViewHolder vh = null;

		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);

			vh = new ViewHolder();
			vh.titleView = (TextView) convertView.findViewById(R.id.modes_title);
			vh.moneyView = (TextView) convertView.findViewById(R.id.modes_money);
			vh.descView = (TextView) convertView.findViewById(R.id.modes_desc);

			vh.deliveryLin = (LinearLayout) convertView
					.findViewById(R.id.delivery_lin);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		
		
		// With 4 rows only position 3 hides deliveryLin. Other rows set it visible again, because
		// a recycled view may have been the last row before.
		if (getCount() - 1 == position) {	
			vh.deliveryLin.setVisibility(View.GONE);
		} else {
			vh.deliveryLin.setVisibility(View.VISIBLE);
		}
		
		// "title", "money" and "desc" must all be present, or toString on the null value throws.
		vh.titleView.setText(map.get("title").toString());
		// A money value of "12" is displayed as "￥：12".
		vh.moneyView.setText("￥："+map.get("money").toString());
		vh.descView.setText(map.get("desc").toString());

		return convertView;
	}

	/**
	 * Holds the row's child views for reuse.
	 */
	class ViewHolder {
	
		public TextView titleView;
		public TextView moneyView;
		public TextView descView;
	
		public LinearLayout deliveryLin;
	}
}
