/*
 * Binds a list of HashMap rows to comment list items, reusing inflated rows through a ViewHolder
 * kept in each row view's tag. Every row gets an alternating background by position parity,
 * optional city, name and content text, and a time converted from "yyyy/MM/dd HH:mm:ss" to "MM/dd
 * HH:mm:ss". When the row has a non-empty "img", the avatar is hidden and a per-row Handler is
 * passed to ImageUtil.setImageSource. When that Handler receives any message, it shows the rounded
 * bitmap that ImageMemoryCache holds for the url. Rows without an image show only the default
 * head-image background.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.util.ImageMemoryCache;
import com.ixdaza.atp.util.ImageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class CommentsAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Each row is a HashMap keyed by strings such as "city", "name", "time", "content" and "img".
	 * The list is the caller's own, assigned without copying, so the caller's changes show up on
	 * the next redraw.
	 */
	private List<HashMap> data;
	private int listItemLayout;

	SimpleDateFormat df = new SimpleDateFormat("MM/dd");

	public CommentsAdapter(Context c, List data, int listItemLayout) {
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
		// The id is simply the row's current position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final HashMap map = data.get(position);
		ViewHolder vh = null;

		// Inflation and the findViewById lookups happen only for a new row. A recycled row reuses
		// the holder from its tag, so everything below is applied again on each bind.
		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);

			vh = new ViewHolder();
			vh.commentItemLin = (RelativeLayout) convertView
					.findViewById(R.id.commment_item_lin);
			vh.nameView = (TextView) convertView.findViewById(R.id.name);
			vh.timeView = (TextView) convertView.findViewById(R.id.time);
			vh.contentView = (TextView) convertView.findViewById(R.id.content);
			vh.headImgView = (ImageView) convertView.findViewById(R.id.img_url);
			vh.cityView = (TextView) convertView.findViewById(R.id.city);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Even positions get races_bg_1 and odd positions get races_bg_2, so rows 0, 2, 4 share
		// one color and rows 1, 3 share the other.
		if (position % 2 == 0) {
			vh.commentItemLin.setBackgroundResource(R.color.races_bg_1);
		} else
			vh.commentItemLin.setBackgroundResource(R.color.races_bg_2);

		if (map.containsKey("city"))
			vh.cityView.setText(map.get("city").toString());

		// The name is shown with a trailing colon, so "x" is displayed as "x:".
		if (map.containsKey("name"))
			vh.nameView.setText(map.get("name").toString() + ":");

		if (map.containsKey("time")) {
			// The stored time is parsed with the full pattern and reformatted without the year. A
			// value that does not match the pattern throws ParseException, which is logged and
			// leaves the time view as it was.
			SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss");
			try {

				vh.timeView.setText(sdf.format(sd.parse(map.get("time")
						.toString())));

			} catch (ParseException e) {
				Log.e(this.toString(), e.toString());

			}
		}
		if (map.containsKey("content")) {
			vh.contentView.setText(map.get("content").toString());

		}
		// Both a missing "img" key and an empty string fall through to the default avatar branch.
		if(map.containsKey("img") && !map.get("img").toString().equals("")){
			
			final String url = map.get("img").toString();
			final ViewHolder holder = vh;
			// A new Handler is created on each bind and captures this row's holder and url as
			// finals. It ignores the message contents and always reads the bitmap for url from
			// ImageMemoryCache.
			Handler hanlder = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					holder.headImgView.setImageBitmap(ImageUtil
							.toRoundBitmap(ImageMemoryCache.getInstance()
									.getBitmapFromCache(url)));
					holder.headImgView.setVisibility(View.VISIBLE);
				}
			};
			vh.headImgView.setBackgroundResource(R.drawable.default_headimg_bg);
			// The avatar stays hidden until the Handler receives a message and makes it visible.
			vh.headImgView.setVisibility(View.GONE);
			ImageUtil.setImageSource(vh.headImgView,url, hanlder);
			
		}else{
			// With no image url, the avatar view is forced visible with only the default
			// background, because a recycled row may have been hidden by the other branch.
			vh.headImgView.setVisibility(View.VISIBLE);
			vh.headImgView.setBackgroundResource(R.drawable.default_headimg_bg);
		}
	
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	class ViewHolder {
		public RelativeLayout commentItemLin;
		public TextView nameView;
		public TextView timeView;
		public TextView contentView;
		public ImageView headImgView;
		public TextView cityView;

	}
}
