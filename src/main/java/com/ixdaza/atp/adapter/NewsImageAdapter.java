/*
 * Lays out a list of image news items two per row: row n shows items 2n and 2n+1. The second slot
 * is hidden when the list has an odd count and this is the last row. Each visible title, image and
 * date is clickable and opens NewsImageDetailActivity with type 6, the item's id and its title.
 * Titles longer than 13 characters are cut to 13 plus an ellipsis, and that shortened title is
 * also what the detail screen receives.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.news.NewsImageDetailActivity;
import com.ixdaza.atp.util.ImageUtil;

import java.util.HashMap;
import java.util.List;

public class NewsImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<HashMap> data;
	private int listItemLayout;

	public NewsImageAdapter(Context c, List data, int listItemLayout) {
		this.mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
	}

	// each row shows two items
	@Override
	public int getCount() {
		if(data.size()==0){
			return 0;
		}
		if(data.size()%2==0){
			return data.size()/2;
		}else{
			return data.size()/2+1;
		}
		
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
		// The second item exists only when its index is still inside the list. For 5 items at
		// position 2, the first item is index 4 and index 5 is not below 5, so map1 is null.
		final HashMap map = data.get(position*2);
		HashMap map1;
		if(data.size()>position*2+1){
			 map1 = data.get(position*2+1);
		}else{
			map1 =null;
		}
		
		ViewHolder vh;
		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);
			vh = new ViewHolder();
			vh.imgUrlView1 = (ImageView) convertView
					.findViewById(R.id.imgs_url1);
			vh.newTitleView1 = (TextView) convertView
					.findViewById(R.id.news_title1);
			vh.newsDateView1 = (TextView) convertView
					.findViewById(R.id.news_date1);
			vh.imgUrlView2 = (ImageView) convertView
					.findViewById(R.id.imgs_url2);
			vh.newTitleView2 = (TextView) convertView
					.findViewById(R.id.news_title2);
			vh.newsDateView2 = (TextView) convertView
					.findViewById(R.id.news_date2);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		
		// The title stays empty when the key is absent. It is copied into a final variable so the
		// click listeners can capture it.
		String title="";
		final String detailTitle1;
		if (map.containsKey("title")) {
			title = map.get("title").toString();
			// For example, a 20-character title becomes its first 13 characters plus "...", which
			// is 16 characters.
			if(title.length()>13){
				title = title.substring(0, 13)+"...";
			}
		}
		detailTitle1 = title;

		// A listener is attached only when its key is present. The id is parsed at click time, so
		// a missing or non-numeric id fails on the click rather than during binding.
		if (map.containsKey("title")) {
			vh.newTitleView1.setText(title);
			vh.newTitleView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(map.get("id").toString());
					Intent intent = new Intent(mContext,
							NewsImageDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("type", 6);
					bundel.putInt("id", id);
					bundel.putString("title", detailTitle1);
					intent.putExtras(bundel);
					mContext.startActivity(intent);
				}
			});
		}

		if (map.containsKey("img")) {
			vh.imgUrlView1.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			ImageUtil.setImageSource(vh.imgUrlView1, map.get("img").toString());
			vh.imgUrlView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(map.get("id").toString());
					Intent intent = new Intent(mContext,
							NewsImageDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("type", 6);
					bundel.putInt("id", id);
					bundel.putString("title", detailTitle1);
					intent.putExtras(bundel);
					mContext.startActivity(intent);
				}
			});
		}

		if (map.containsKey("time")) {
			vh.newsDateView1.setText(map.get("time").toString());
			vh.newsDateView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(map.get("id").toString());
					Intent intent = new Intent(mContext,
							NewsImageDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("type", 6);
					bundel.putInt("id", id);
					bundel.putString("title", detailTitle1);
					intent.putExtras(bundel);
					mContext.startActivity(intent);
				}
			});
		}

		// The three views of the second slot are made visible again because a recycled row may
		// have hidden them while showing a last row with an odd item.
		if (map1 != null) {
			vh.imgUrlView2.setVisibility(View.VISIBLE);
			vh.newTitleView2.setVisibility(View.VISIBLE);
			vh.newsDateView2.setVisibility(View.VISIBLE);
			// The title variable is reused for the second item and is shortened by the same
			// 13-character rule.
			title="";
			final String detailTitle2;
			if (map1.containsKey("title")) {
				title = map1.get("title").toString();
				if(title.length()>13){
					title = title.substring(0, 13)+"...";
				}
			}
			detailTitle2 = title;
			
			// This final copy exists because map1 is assigned in two branches, which keeps it from
			// being effectively final, so the anonymous listeners cannot capture it directly.
			final HashMap map12= map1;
			vh.imgUrlView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(map12.get("id").toString());
					Intent intent = new Intent(mContext,
							NewsImageDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("type", 6);
					bundel.putInt("id", id);
					bundel.putString("title", detailTitle2);
					intent.putExtras(bundel);
					mContext.startActivity(intent);
				}
			});
			vh.newTitleView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(map12.get("id").toString());
					Intent intent = new Intent(mContext,
							NewsImageDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("type", 6);
					bundel.putInt("id", id);
					bundel.putString("title", detailTitle2);
					intent.putExtras(bundel);
					mContext.startActivity(intent);
				}
			});
			vh.newsDateView2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = Integer.parseInt(map12.get("id").toString());
					Intent intent = new Intent(mContext,
							NewsImageDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("type", 6);
					bundel.putInt("id", id);
					bundel.putString("title", detailTitle2);
					intent.putExtras(bundel);
					mContext.startActivity(intent);
				}
			});
			vh.newTitleView2.setText(title);

			if (map1.containsKey("img")) {
				vh.imgUrlView2.setScaleType(ImageView.ScaleType.CENTER_CROP); 

				ImageUtil.setImageSource(vh.imgUrlView2,
						map1.get("img").toString());
			}
			if (map1.containsKey("time")) {
				vh.newsDateView2.setText(map1.get("time").toString());
			}
		} else {
			// With no second item, its slot is hidden so the row shows only one item.
			vh.imgUrlView2.setVisibility(View.GONE);
			vh.newTitleView2.setVisibility(View.GONE);
			vh.newsDateView2.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds the image, title and date views of both slots in a row, found once when the row is
	 * inflated.
	 */
	class ViewHolder {
		public ImageView imgUrlView1;
		public TextView newTitleView1;
		public TextView newsDateView1;

		public ImageView imgUrlView2;
		public TextView newTitleView2;
		public TextView newsDateView2;
	}
}
