/*
 * Binds a list of ticket maps to rows whose single layout holds two sections: a normal ticket
 * section and a points ticket section with original price, price after points, and points used.
 * The adapter-wide isScore flag picks which section every row shows. The other section is hidden.
 * setIsScore only stores the flag, so rows already on screen keep their section until the list
 * binds them again.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.util.Util;

import java.util.HashMap;
import java.util.List;

public class TicketMainAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<HashMap> data;
	private int listItemLayout;
	
	/**
	 * 0 selects the normal section. Any other value selects the points section.
	 */
	private int isScore = 0;
	
	/**
	 * Data must hold HashMap elements carrying the keys read in getView. A missing key throws a
	 * NullPointerException from toString.
	 */
	public TicketMainAdapter(Context c, List data, int listItemLayout){
		mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
	}	
	
	public int getIsScore() {
		return isScore;
	}

	public void setIsScore(int isScore) {
		this.isScore = isScore;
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
		// The position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		HashMap map = data.get(position);
		
		ViewHolder vh = null;
		// Views are looked up once per row and then reused through the holder stored in the tag.
		if(convertView == null){
			
			convertView = View.inflate(mContext, listItemLayout, null);
			vh = new ViewHolder();
			
			/*正常票样式*/
            vh.ticket_name_1 = (TextView)convertView.findViewById(R.id.ticket_name_1);
            vh.ticket_price_1 = (TextView)convertView.findViewById(R.id.ticket_price_1);
            vh.ticket_address_1 = (TextView)convertView.findViewById(R.id.ticket_address_1);
            vh.ticket_time_1 = (TextView)convertView.findViewById(R.id.ticket_time_1);
            /*积分票样式*/
            vh.ticket_name_2 = (TextView)convertView.findViewById(R.id.ticket_name_2);
            vh.ticket_price_2 = (TextView)convertView.findViewById(R.id.ticket_price_2);
            vh.origin_price_2 = (TextView)convertView.findViewById(R.id.origin_price_2);
            // Set once when the row is built. The holder keeps this view, so every later binding
            // shows the original price struck through.
            vh.origin_price_2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);//中间横线
            vh.score_price_2 = (TextView)convertView.findViewById(R.id.score_price_2);
            vh.score_2 = (TextView)convertView.findViewById(R.id.score_2);
            vh.ticket_img = (ImageView)convertView.findViewById(R.id.ticket_img);
            
            vh.normal_ticket_wrap = (LinearLayout)convertView.findViewById(R.id.normal_ticket_wrap);
            vh.score_ticket_wrap = (LinearLayout)convertView.findViewById(R.id.score_ticket_wrap);
            
            convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		
		//设置img
		ImageUtil.setImageSource(vh.ticket_img, String.valueOf(R.drawable.ticket_default_img));
        // Sets the default ticket image through ImageUtil first, then the entry's own "img" value,
        // so each binding starts from the default.
        ImageUtil.setImageSource(vh.ticket_img, map.get("img").toString());
        
        // Every row takes the same branch, since isScore belongs to the adapter and not to each
        // entry.
        if(isScore == 0){
        	//正常票
        	vh.normal_ticket_wrap.setVisibility(View.VISIBLE);
            vh.score_ticket_wrap.setVisibility(View.GONE);
        	//票名称
            vh.ticket_name_1.setText(Util.filterChineseWord(map.get("name").toString()));
            vh.ticket_price_1.setText(map.get("price").toString());
            vh.ticket_address_1.setText("地点:"+map.get("address").toString());
            vh.ticket_time_1.setText("时间:"+map.get("time").toString());
        }else{
        	//积分票
        	vh.normal_ticket_wrap.setVisibility(View.GONE);
            vh.score_ticket_wrap.setVisibility(View.VISIBLE);
        	
            vh.ticket_name_2.setText(Util.filterChineseWord(map.get("name").toString()));
            vh.ticket_price_2.setText(map.get("price").toString());
            vh.origin_price_2.setText("原价:"+map.get("primeprice").toString());
            vh.score_price_2.setText(map.get("lastprice").toString());
            vh.score_2.setText("积分抵用:"+map.get("usescore").toString());
        }
		return convertView;
	}
	
	/**
	 * Holds both sections' views so one row layout serves both modes.
	 */
	class ViewHolder{
		/*正常样式的文字展示*/
		public TextView ticket_name_1;//票名
		public TextView ticket_price_1;//票价
		public TextView ticket_address_1;//地点
		public TextView ticket_time_1;//时间
		
		/*积分票样式的文字展示*/
		public TextView ticket_name_2;
		public TextView ticket_price_2;//价格
		public TextView origin_price_2;//原始价格
		public TextView score_price_2;//积分抵用后的价格
		public TextView score_2;//积分
		
		/*图片展示*/
		public ImageView ticket_img;
		
		/*正常ticket样式*/
		public LinearLayout normal_ticket_wrap;
		/*积分ticket样式*/
		public LinearLayout score_ticket_wrap;
	}
}
