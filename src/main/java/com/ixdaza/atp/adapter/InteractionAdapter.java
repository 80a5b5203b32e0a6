/*
 * Binds interaction rows: an optional title, a required description and a background that
 * alternates by position parity. Each row also has an image whose click starts
 * InteractionDetailActivity with the row's integer "id" in a Bundle. Child views are cached in a
 * ViewHolder stored in the row's tag.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.club.InteractionDetailActivity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class InteractionAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap> data;
	private int listItemLayout;

	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	public InteractionAdapter(Context c, List data, int listItemLayout) {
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

		final HashMap map = data.get(position);
		ViewHolder vh = null;

		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);

			vh = new ViewHolder();
			vh.ItemLin = (LinearLayout) convertView
					.findViewById(R.id.activites_item_lin);
			vh.titleView = (TextView) convertView
					.findViewById(R.id.activites_title);
			vh.descView = (TextView) convertView
					.findViewById(R.id.activites_desc);
			vh.interactionImgView = (ImageView) convertView
					.findViewById(R.id.do_interaction);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Even rows use races_bg_1 and odd rows use races_bg_2.
		if (position % 2 == 0) {
			vh.ItemLin.setBackgroundResource(R.color.races_bg_1);
		} else
			vh.ItemLin.setBackgroundResource(R.color.races_bg_2);

		if (map.containsKey("title"))
			vh.titleView.setText(map.get("title").toString());

		// "description" is required. If it is absent, get returns null and toString throws.
		vh.descView.setText(map.get("description").toString());

		// The id is parsed on every bind, so a non-numeric "id" throws NumberFormatException
		// inside getView. The final copy is what the click listener captures.
		final int id = Integer.parseInt(map.get("id").toString());
		// A fresh listener replaces the old one on each bind, so a recycled row always opens the
		// id of the row it now shows.
		vh.interactionImgView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(mContext,
						InteractionDetailActivity.class);

				Bundle bundel = new Bundle();
				bundel.putInt("id", id);
				intent.putExtras(bundel);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's child views for reuse.
	 */
	class ViewHolder {
		public LinearLayout ItemLin;
		public TextView titleView;
		public TextView descView;
		public ImageView interactionImgView;

	}
}
