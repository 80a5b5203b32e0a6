/*
 * Binds a list of news maps to rows showing title, description and time, with rows alternating
 * between two background colours by position. Each row is inflated once and its children are
 * cached in a holder stored as the view's tag.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;

import java.util.HashMap;
import java.util.List;

public class NewsAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Values are read through toString, so any stored type is shown as text. None of the three
	 * keys is required.
	 */
	private List<HashMap> data;
	private int listItemLayout;

	public NewsAdapter(Context c, List data, int listItemLayout) {
		this.mContext = c;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap map = data.get(position);
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);
			vh = new ViewHolder();
			vh.newsItemLin = (LinearLayout) convertView
			.findViewById(R.id.news_item_lin);
			vh.newTitleView = (TextView) convertView
					.findViewById(R.id.news_title);
			vh.newsDateView = (TextView) convertView
					.findViewById(R.id.news_date);

			vh.newsDescView = (TextView) convertView
					.findViewById(R.id.news_desc);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The background is set on every bind because a recycled row may come from a position of
		// the other parity. Positions 0 and 2 get races_bg_1, and position 1 gets races_bg_2.
		if(position%2==0){
			vh.newsItemLin.setBackgroundResource(R.color.races_bg_1);
		}else{		
			vh.newsItemLin.setBackgroundResource(R.color.races_bg_2);
		}

		// When a key is absent, the field is cleared, so a reused view shows nothing of its last item.
		if (map.containsKey("title")) {
			String title = map.get("title").toString();

			vh.newTitleView.setText(title);
		} else {
			vh.newTitleView.setText("");
		}

		if (map.containsKey("desc")) {
			String desc = map.get("desc").toString();
			vh.newsDescView.setText(desc);
		} else {
			vh.newsDescView.setText("");
		}

		if (map.containsKey("time")) {
			vh.newsDateView.setText(map.get("time").toString());
		} else {
			vh.newsDateView.setText("");
		}

		return convertView;
	}

	/**
	 * Holds one row's child views so they are found only once per inflated row.
	 */
	class ViewHolder {
		public LinearLayout newsItemLin;
		public ImageView imgsUrlView;
		public TextView newTitleView;
		public TextView newsDateView;
		public TextView newsDescView;
	}
}
