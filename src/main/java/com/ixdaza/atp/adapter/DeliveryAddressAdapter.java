/*
 * Renders delivery address rows from HashMaps. The top line joins "contact", "provice", "city" and
 * "country" with single spaces, and the address goes on the line below. The integer "default" flag
 * decides whether the marker image is visible and which text colors are used. The deliveryLin view
 * is hidden only on the last row. Child views are cached in a ViewHolder stored in the row's tag.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;

import java.util.HashMap;
import java.util.List;

public class DeliveryAddressAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap> data;
	private int listItemLayout;

	public DeliveryAddressAdapter(Context c, List data, int listItemLayout) {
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
		
			vh.nameView = (TextView) convertView
					.findViewById(R.id.delivery_name);
			vh.addressView = (TextView) convertView
					.findViewById(R.id.delivery_address);

			vh.defalutImageView = (ImageView) convertView
					.findViewById(R.id.is_defalut_img);

			vh.deliveryLin = (LinearLayout) convertView
					.findViewById(R.id.delivery_lin);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		Log.d(this.toString(), "............position -  - " + position);
		Log.d(this.toString(), "............getCount -  - " + getCount());
		
		// Only the last position hides deliveryLin, so with 3 rows only position 2 hides it. Every
		// other row sets it visible again, because a recycled view may come from a former last
		// row.
		if (getCount() - 1 == position) {	
			vh.deliveryLin.setVisibility(View.GONE);
		} else {
			vh.deliveryLin.setVisibility(View.VISIBLE);
		}

		// All of these keys must be present. A missing key makes get return null, and the toString
		// call then throws.
		vh.nameView.setText(map.get("contact").toString() + " "
				+ map.get("provice").toString() + " "
				+ map.get("city").toString() + " "
				+ map.get("country").toString());
		vh.addressView.setText(map.get("address").toString());

		// "default" must parse as an int, otherwise NumberFormatException is thrown. Only 0 counts
		// as non-default; any other value, for example 2 or -1, takes the default styling.
		int isDefault = Integer.parseInt(map.get("default").toString());
		int defaultColor = mContext.getResources().getColor(
				R.color.delivery_default_color);
		int no_default_name_Color = mContext.getResources().getColor(
				R.color.delivery_no_default_name_color);
		int no_default_address_Color = mContext.getResources().getColor(
				R.color.delivery_no_default_address_color);
		if (isDefault == 0) {
			// INVISIBLE, unlike GONE, keeps the marker's space in the layout.
			vh.defalutImageView.setVisibility(View.INVISIBLE);

			vh.nameView.setTextColor(no_default_name_Color);

			vh.addressView.setTextColor(no_default_address_Color);
		} else {
			vh.defalutImageView.setVisibility(View.VISIBLE);
			vh.nameView.setTextColor(defaultColor);

			vh.addressView.setTextColor(defaultColor);
		}

		return convertView;
	}

	/**
	 * Holds the row's child views so lookups run only when a row is inflated.
	 */
	class ViewHolder {
	
		public TextView nameView;
		public TextView addressView;
		public ImageView defalutImageView;
		public LinearLayout deliveryLin;
	}
}
