/*
 * Supplies the fixed home grid. Each position shows the drawable at that index in mImageIds and
 * tags its tile with the matching row of mActivity. Each row of mActivity holds an Activity class
 * and optionally a string, for whoever handles the tile click to read. The two arrays are
 * parallel, and the count comes from mImageIds, so both must keep the same length and order.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixdaza.atp.AboutMainActivity;
import com.ixdaza.atp.MatchMainActivity;
import com.ixdaza.atp.PlayerActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.TransActivity;
import com.ixdaza.atp.WebNewActivity;
import com.ixdaza.atp.activity.club.ClubActivity;
import com.ixdaza.atp.activity.news.NewsMainActivity;
import com.ixdaza.atp.activity.ticket.TicketMainActivity;
import com.ixdaza.atp.activity.user.LoginActivity;

public class HomeAdapter extends BaseAdapter {
	private Context mContext;
	
	private Integer[] mImageIds = {
			R.drawable.main_img4,
			R.drawable.main_img2,
			R.drawable.main_img3,
			R.drawable.main_img1,
			R.drawable.main_img5, R.drawable.main_img6, R.drawable.main_img7, R.drawable.main_img8, R.drawable.main_img9, R.drawable.main_img10,
			};
	
	/**
	 * Row i belongs to mImageIds[i]. For example, position 4 shows main_img5 and is tagged
	 * {ClubActivity.class, "acitve"}. Two rows share WebNewActivity and differ only by their
	 * string.
	 */
	private Object[][] mActivity ={
			{AboutMainActivity.class},
			{PlayerActivity.class},
			{MatchMainActivity.class},
			{NewsMainActivity.class},
			{ClubActivity.class, "acitve"}, {TicketMainActivity.class}, {LoginActivity.class},
			{WebNewActivity.class, "jt"}, {WebNewActivity.class, "yh"}, {TransActivity.class},
			
	};
	
	public HomeAdapter(Context c) {
		mContext = c;
	}
	
	public int getCount() {
		return mImageIds.length;
	}
	
	public Object getItem(int position) {
		// The item is just the boxed position.
		return position;
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout home_gridviewitem ;
		View button = convertView;
		// A layout is inflated only when there is no view to recycle.
		if (button == null) {
			button = View.inflate(mContext, R.layout.home_gridviewitem, null);
			
		}
		home_gridviewitem = (LinearLayout) button.findViewById(R.id.home_gridviewitem);
		ImageView imageView = (ImageView) home_gridviewitem.findViewById(R.id.chooseImage);
		imageView.setImageResource(mImageIds[position]) ;
		
		home_gridviewitem.setTag(mActivity[position]);
		
		// Returns the view found by R.id.home_gridviewitem, which carries the tag, rather than the
		// inflated view. That returned view is what comes back as convertView on reuse.
		return home_gridviewitem;
	}
}
