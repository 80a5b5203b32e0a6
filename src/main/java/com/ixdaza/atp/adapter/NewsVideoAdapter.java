/*
 * Shows a list of video news items two to a row. The row count is the item count halved and
 * rounded up, and row p draws items 2p and 2p+1 of the shared list into the left and right slots
 * of one inflated layout. Each item is a HashMap read by the keys "title", "img", "time" and "id".
 * Tapping the picture, title or date of a slot starts NewsVideoDetailActivity with that item's
 * "id" and a "type" of 7 in the extras. Row views are recycled through a ViewHolder kept in the
 * view tag, so each call must overwrite what a previous row left in the view.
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
import com.ixdaza.atp.activity.news.NewsVideoDetailActivity;
import com.ixdaza.atp.util.ImageUtil;

import java.util.HashMap;
import java.util.List;

public class NewsVideoAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Items as maps; the field is assigned the caller's list itself, so later changes the caller
     * makes to that list show up in the next getCount and getView calls.
     */
    private List<HashMap> data;
    private int listItemLayout;

    /**
     * The context is used both to inflate rows and to start the detail activity, and the layout
     * resource must contain every view id looked up in getView.
     */
    public NewsVideoAdapter(Context context, List data, int itemLayoutResource) {
        this.mContext = context;
        this.data = data;
        this.listItemLayout = itemLayoutResource;
    }

    @Override
    public int getCount() {
        // Rounds the item count up to whole rows of two: 4 items give 2 rows, 5 items give 5/2 + 1
        // = 3 rows with the last row half filled, and an empty list gives 0.
        return data.size() == 0 ? 0 : data.size() % 2 == 0
                ? data.size() / 2 : (data.size() / 2) + 1;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the six child views of one row so findViewById runs only when a row view is first
     * inflated; fields ending in 1 belong to the left slot and those ending in 2 to the right.
     */
    final class ViewHolder {
        public ImageView imgUrlView1;
        public TextView newTitleView1;
        public TextView newsDateView1;
        public ImageView imgUrlView2;
        public TextView newTitleView2;
        public TextView newsDateView2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The left item always exists for a counted row, but the right one only if the list
        // reaches index 2p+1: with 5 items, row 2 reads item 4, finds no item 5 and leaves map2
        // null.
        final HashMap map = data.get(position*2);
        HashMap map2;
        if (data.size() > (position*2+1)){
            map2 = data.get(position*2+1);
        }else{
            map2 = null;
        }
        ViewHolder holder = null;
        // A null convertView means there is nothing to recycle, so the row is inflated, its
        // children are looked up once and the holder is stored as the tag that later calls read
        // back.
        if (convertView == null) {
            convertView = View.inflate(mContext, listItemLayout, null);
            holder = new ViewHolder();
            holder.imgUrlView1 = (ImageView) convertView.findViewById(R.id.imgs_url1);
            holder.newTitleView1 = (TextView) convertView.findViewById(R.id.news_title1);
            holder.newsDateView1 = (TextView) convertView.findViewById(R.id.news_date1);
            holder.imgUrlView2 = (ImageView) convertView.findViewById(R.id.imgs_url2);
            holder.newTitleView2 = (TextView) convertView.findViewById(R.id.news_title2);
            holder.newsDateView2 = (TextView) convertView.findViewById(R.id.news_date2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //video1
        if(map.containsKey("title")){
            String strTitle = map.get("title").toString();
            // Titles longer than 13 characters are cut to their first 13 and followed by "...", so
            // a 20-character title shows as 16 characters.
            if (strTitle.length() > 13) {
                strTitle = strTitle.substring(0, 13) + "...";
            }
            holder.newTitleView1.setText(strTitle);
            // The listener reads "id" from the captured map only when tapped and parses it with
            // Integer.parseInt, so a missing or non-numeric id fails at tap time rather than while
            // the row is bound.
            holder.newTitleView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(map.get("id").toString());
                    Intent intent = new Intent(mContext, NewsVideoDetailActivity.class);
                    Bundle bundel = new Bundle();
                    bundel.putInt("type", 7);
                    bundel.putInt("id", id);
                    intent.putExtras(bundel);
                    mContext.startActivity(intent);
                }
            });
        }
        if(map.containsKey("img")){
            // CENTER_CROP fills the slot and trims the overflow before ImageUtil is given the
            // "img" string as the source.
            holder.imgUrlView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageUtil.setImageSource(holder.imgUrlView1, map.get("img").toString());
            holder.imgUrlView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(map.get("id").toString());
                    Intent intent = new Intent(mContext, NewsVideoDetailActivity.class);
                    Bundle bundel = new Bundle();
                    bundel.putInt("type", 7);
                    bundel.putInt("id", id);
                    intent.putExtras(bundel);
                    mContext.startActivity(intent);
                }
            });
        }
        if(map.containsKey("time")){
            holder.newsDateView1.setText(map.get("time").toString());
            holder.newsDateView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(map.get("id").toString());
                    Intent intent = new Intent(mContext, NewsVideoDetailActivity.class);
                    Bundle bundel = new Bundle();
                    bundel.putInt("type", 7);
                    bundel.putInt("id", id);
                    intent.putExtras(bundel);
                    mContext.startActivity(intent);
                }
            });
        }
        //video2
        if(map2 != null){
            // The right-slot views are made visible again because a recycled view may come from a
            // half-filled last row where they were hidden.
            holder.imgUrlView2.setVisibility(View.VISIBLE);
            holder.newTitleView2.setVisibility(View.VISIBLE);
            holder.newsDateView2.setVisibility(View.VISIBLE);
            // All three right-slot listeners are attached before the key checks below, so the slot
            // responds to taps even when its title, image or date key is absent.
            holder.imgUrlView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(map2.get("id").toString());
                    Intent intent = new Intent(mContext, NewsVideoDetailActivity.class);
                    Bundle bundel = new Bundle();
                    bundel.putInt("type", 7);
                    bundel.putInt("id", id);
                    intent.putExtras(bundel);
                    mContext.startActivity(intent);
                }
            });
            holder.newTitleView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(map2.get("id").toString());
                    Intent intent = new Intent(mContext, NewsVideoDetailActivity.class);
                    Bundle bundel = new Bundle();
                    bundel.putInt("type", 7);
                    bundel.putInt("id", id);
                    intent.putExtras(bundel);
                    mContext.startActivity(intent);
                }
            });
            holder.newsDateView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(map2.get("id").toString());
                    Intent intent = new Intent(mContext, NewsVideoDetailActivity.class);
                    Bundle bundel = new Bundle();
                    bundel.putInt("type", 7);
                    bundel.putInt("id", id);
                    intent.putExtras(bundel);
                    mContext.startActivity(intent);
                }
            });
            if(map2.containsKey("title")){
                String strTitle = map2.get("title").toString();
                if (strTitle.length() > 13) {
                    strTitle = strTitle.substring(0, 13) + "...";
                }
                holder.newTitleView2.setText(strTitle);
            }
            if(map2.containsKey("img")){
                holder.imgUrlView2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageUtil.setImageSource(holder.imgUrlView2, map2.get("img").toString());
            }
            if(map2.containsKey("time")){
                holder.newsDateView2.setText(map2.get("time").toString());
            }
        }else{
            // GONE rather than INVISIBLE, so the hidden right-slot views take no space in the row.
            holder.imgUrlView2.setVisibility(View.GONE);
            holder.newTitleView2.setVisibility(View.GONE);
            holder.newsDateView2.setVisibility(View.GONE);
        }
        // The same view is returned whether inflated or recycled; its tag keeps the holder for the
        // next reuse.
        return convertView;
    }


}
