/*
 * Turns each schedule entry (a map with "address", "time", "starttime" and an "items" list of
 * games) into a list row: header texts plus a vertical container holding one child view per game.
 * Game views are inflated only when a row needs more than it already has, and are kept across
 * recycling; any the current entry doesn't use are hidden. Each game view shows either a singles
 * layout or a doubles layout, chosen by whether player1's name contains "|", plus winner markers
 * and an expanded details block when the game map has "detailsMap". Tapping a game's button writes
 * its game id (or 0) into the shared ScheduleBinder and calls refreshView, so the binder decides
 * which game is expanded.
 */
package com.ixdaza.atp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdaza.atp.R;
import com.ixdaza.atp.data.ScheduleBinder;
import com.ixdaza.atp.util.ImageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<HashMap> data;
	private int listItemLayout;
	
	/**
	 * Shared with the click listeners: they set its gameId and ask it to refresh.
	 */
	ScheduleBinder sb ;

	/**
	 * The raw list is stored unchecked as List<HashMap>, so any element that is not a HashMap only
	 * fails when getView reads it.
	 */
	public ScheduleAdapter(Context c, List data, int listItemLayout, ScheduleBinder sb) {
		mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
		this.sb = sb;
		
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
		// The position doubles as the id, so ids are not stable if the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap map = data.get(position);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		ViewHolder vh = null;
		// Row views and their holder are built once; recycled rows reuse the holder from the tag.
		if (convertView == null) {

			convertView = View.inflate(mContext, listItemLayout, null);
			vh = new ViewHolder();

			vh.addressView = (TextView) convertView.findViewById(R.id.schedule_address);
			vh.startTimeView = (TextView) convertView.findViewById(R.id.start_time);
			vh.startDayView = (TextView) convertView.findViewById(R.id.start_day);
			vh.scheduleListLin = (LinearLayout) convertView.findViewById(R.id.schedule_list_lin);
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Each entry must carry an "items" list, or the size check below throws a
		// NullPointerException.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("items");
		
		// The container only grows. Example: a recycled row with 3 game views bound to an entry
		// with 5 items gives distance 2, so two are inflated, making 5. With 2 items nothing is
		// inflated, and the extra views are hidden below.
		if(list.size() > vh.scheduleListLin.getChildCount())
		{
			int distance = list.size() - vh.scheduleListLin.getChildCount();
			
			for (int i = 0; i < distance; i++) {
				// Inflated with a null root, so the root layout attributes in the XML are not
				// applied. The child is attached with addView below.
				View itemView = inflater.inflate(R.layout.schedule_item, null);
				ViewItemHolder viewItemHolder = new ViewItemHolder();
				viewItemHolder.type1Layout = (LinearLayout) itemView.findViewById(R.id.type_1_rela);
				viewItemHolder.type2Layout = (RelativeLayout) itemView.findViewById(R.id.type_2_rela);
				viewItemHolder.detailsItem = (LinearLayout) itemView.findViewById(R.id.details_item);
				viewItemHolder.ScoreRelaNotNull = (RelativeLayout) itemView.findViewById(R.id.score_rela_not_null);
				viewItemHolder.ScoreRelaNull = (RelativeLayout) itemView.findViewById(R.id.score_rela_null);
				viewItemHolder.showDetailsView = (RelativeLayout) itemView.findViewById(R.id.schedule_manager_btn);

				viewItemHolder.headImageView1 = (ImageView) itemView.findViewById(R.id.head_img1);
				viewItemHolder.headWinnerView1 = (ImageView) itemView.findViewById(R.id.head_img1_winner);
				viewItemHolder.headName1 = (TextView) itemView.findViewById(R.id.head_name1);

				viewItemHolder.headImageView2 = (ImageView) itemView.findViewById(R.id.head_img2);
				viewItemHolder.headWinnerView2 = (ImageView) itemView.findViewById(R.id.head_img2_winner);
				viewItemHolder.headName2 = (TextView) itemView.findViewById(R.id.head_name2);

				viewItemHolder.headImageView3 = (ImageView) itemView.findViewById(R.id.head_img3);
				viewItemHolder.headWinnerView3 = (ImageView) itemView.findViewById(R.id.head_img3_winner);
				viewItemHolder.headName3 = (TextView) itemView.findViewById(R.id.head_name3);

				viewItemHolder.headImageView4 = (ImageView) itemView.findViewById(R.id.head_img4);
				viewItemHolder.headWinnerView4 = (ImageView) itemView.findViewById(R.id.head_img4_winner);
				viewItemHolder.headName4 = (TextView) itemView.findViewById(R.id.head_name4);
				
				viewItemHolder.type2GameVs = (TextView) itemView.findViewById(R.id.type_2_game_vs);
				
				viewItemHolder.p1HeadView = (ImageView) itemView.findViewById(R.id.player1_head_img);
				viewItemHolder.p1NameView = (TextView) itemView.findViewById(R.id.player1_name);
				viewItemHolder.p1WinnerView = (ImageView) itemView.findViewById(R.id.player1_winner);

				viewItemHolder.p2HeadView = (ImageView) itemView.findViewById(R.id.player2_head_img);
				viewItemHolder.p2NameView = (TextView) itemView.findViewById(R.id.player2_name);
				viewItemHolder.p2WinnerView = (ImageView) itemView.findViewById(R.id.player2_winner);

				viewItemHolder.type1GameVs = (TextView) itemView.findViewById(R.id.type_1_game_vs);
				
				// The per-game holder rides on the game view's tag so later bindings can fetch it
				// by child index.
				itemView.setTag(viewItemHolder);
				vh.scheduleListLin.addView(itemView);
			}
		}
		
		
		// A missing key here throws a NullPointerException from toString.
		String address = map.get("address").toString();
		String startDay = map.get("time").toString();
		String startTime = map.get("starttime").toString();
		vh.addressView.setText(address);
		vh.startDayView.setText(startDay);
		vh.startTimeView.setText("开赛时间："+startTime);
		
		// Hides every game view first. The loop below makes visible only the first list.size() of
		// them, so leftovers from a longer earlier entry stay hidden.
		for (int i = 0; i < vh.scheduleListLin.getChildCount(); i++) 
		{
			vh.scheduleListLin.getChildAt(i).setVisibility(View.GONE);
		}
		if(list.size()> 0)
		{
			int bg_color = mContext.getResources().getColor(
					R.color.white);
			int cl_bg_color = mContext.getResources().getColor(
					R.color.train_lin);
			// index pairs the n-th game in the list with the n-th child view. Growth above
			// guarantees that child exists.
			int index = 0;
			for (Map maps : list) {
				// gameid must parse as an int, or binding throws a NumberFormatException.
				final int gameId  = Integer.parseInt(maps.get("gameid").toString());
				String score = maps.get("score").toString();
				Map<String, Object> map1 = (Map<String, Object>) maps.get("player1");
				Map<String, Object> map2 = (Map<String, Object>) maps.get("player2");
				
				String player1Name = map1.get("name").toString();
				// The pipe is escaped because split takes a regex. "A" or "A|" gives one part
				// (trailing empties are dropped), which means singles. "A|B" gives two, which
				// means doubles.
				final String[] player1NameParts = player1Name.split("\\|");
				
				View itemView = vh.scheduleListLin.getChildAt(index);
				itemView.setVisibility(View.VISIBLE);
				index ++;
				final ViewItemHolder itemHolder = (ViewItemHolder) itemView.getTag();
				
				// Captured at bind time: 1 means this game is already showing details. A click
				// then sets gameId to 0 (collapse); otherwise it selects this game. Each bind
				// replaces the previous listener.
				final int flag = maps.containsKey("detailsMap") == true?1:0;
						
				itemHolder.showDetailsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						if(flag == 0)
						{
							sb.gameId = gameId;
							sb.refreshView();
						}
						else
						{
							sb.gameId = 0;
							sb.refreshView();
						}
					}
				});
				
				TextView detailsScore = (TextView) itemView.findViewById(R.id.details_score);
				if(maps.containsKey("detailsMap")== true)
				{
					int schedule_bg_color = mContext.getResources().getColor(
							R.color.schedule_bg_color);
					int white = mContext.getResources().getColor(R.color.white);
					
					// Clears detail rows from an earlier binding so rebinding does not stack
					// duplicates.
					itemHolder.detailsItem.removeAllViews();
					itemHolder.detailsItem.setVisibility(View.VISIBLE);
					detailsScore.setVisibility(View.VISIBLE);
					itemHolder.ScoreRelaNotNull.setVisibility(View.VISIBLE);
					itemHolder.ScoreRelaNull.setVisibility(View.GONE);
					
					Map<String, Object> detailsListMap = (Map<String, Object>) maps.get("detailsMap");
					Map<String, Object> detailsMap = (Map<String, Object>) detailsListMap.get("details");
					// Commas in the score become five spaces, e.g. "6-4,7-5" shows as "6-4
					// 7-5".
					detailsScore.setText("比分："+detailsMap.get("score").toString().replace(",", "     "));
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> detailsList = (List<Map<String, Object>>) detailsListMap.get("list");
					
					// The counter starts at 1, so the first detail row gets bg1 and the second
					// bg2, alternating after that.
					int i=1;
					for (Map<String, Object> details : detailsList) {
						View detailsView = inflater.inflate(R.layout.schedule_item_details, null);
						LinearLayout playerDetailsLayout =(LinearLayout) detailsView.findViewById(R.id.player_details_layout);
						TextView p1DetailsInfo = (TextView) detailsView.findViewById(R.id.p1_details_info);
						TextView p2DetailsInfo = (TextView) detailsView.findViewById(R.id.p2_details_info);
						TextView playerTips = (TextView) detailsView.findViewById(R.id.player_tips);
						
						if(i%2 == 0)
						{
							playerDetailsLayout.setBackgroundResource(R.drawable.schedule_details_bg2);
						}
						else
						{
							playerDetailsLayout.setBackgroundResource(R.drawable.schedule_details_bg1);
						}
						p1DetailsInfo.setText(details.get("p1").toString());
						p2DetailsInfo.setText(details.get("p2").toString());
						playerTips.setText(details.get("name").toString());
						itemHolder.detailsItem.addView(detailsView);
						i++;
					}
					
				}
				else
				{
					itemHolder.detailsItem.setVisibility(View.GONE);
					detailsScore.setVisibility(View.GONE);
					itemHolder.ScoreRelaNotNull.setVisibility(View.GONE);
					itemHolder.ScoreRelaNull.setVisibility(View.VISIBLE);
				}
				
				if(player1NameParts.length == 1)
				{
					itemHolder.type2Layout.setVisibility(View.GONE);
					itemHolder.type1Layout.setVisibility(View.VISIBLE);
					
					// Clears the image left by a previous binding before ImageUtil sets this
					// player's head.
					itemHolder.p1HeadView.setImageResource(R.drawable.trans);
					itemHolder.p2HeadView.setImageResource(R.drawable.trans);
					ImageUtil.setImageSource(itemHolder.p1HeadView, map1.get("head").toString());
					ImageUtil.setImageSource(itemHolder.p2HeadView, map2.get("head").toString());
					itemHolder.p1NameView.setText(map1.get("name").toString());
					itemHolder.p2NameView.setText(map2.get("name").toString());
					itemHolder.type1GameVs.setText(score);
					
					// Only a results value of 1 shows a winner marker. Both markers are hidden
					// first so a recycled view cannot keep an old one.
					int results = Integer.parseInt(map1.get("results").toString());
					itemHolder.p1WinnerView.setVisibility(View.GONE);
					itemHolder.p2WinnerView.setVisibility(View.GONE);
					if(results == 1)
					{
						itemHolder.p1WinnerView.setVisibility(View.VISIBLE);
					}
					results = Integer.parseInt(map2.get("results").toString());
					if(results == 1)
					{
						itemHolder.p2WinnerView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					itemHolder.type1Layout.setVisibility(View.GONE);
					itemHolder.type2Layout.setVisibility(View.VISIBLE);
					// Doubles: each side's names and heads split on "|". Player1's side fills
					// slots 1–2 and player2's side fills slots 3–4.
					String[] name12 = map1.get("name").toString().split("\\|");
					String[] head12 = map1.get("head").toString().split("\\|");
					
					String[] name34 = map2.get("name").toString().split("\\|");
					String[] head34 = map2.get("head").toString().split("\\|");
					
					itemHolder.headWinnerView1.setVisibility(View.GONE);
					itemHolder.headWinnerView2.setVisibility(View.GONE);
					itemHolder.headWinnerView3.setVisibility(View.GONE);
					itemHolder.headWinnerView4.setVisibility(View.GONE);
					
					// A winning side lights the markers of both partners.
					int result = Integer.parseInt(map1.get("results").toString());
					
					if(result == 1)
					{
						itemHolder.headWinnerView1.setVisibility(View.VISIBLE);
						itemHolder.headWinnerView2.setVisibility(View.VISIBLE);
					}
					
					result = Integer.parseInt(map2.get("results").toString());
					if(result == 1)
					{
						itemHolder.headWinnerView3.setVisibility(View.VISIBLE);
						itemHolder.headWinnerView4.setVisibility(View.VISIBLE);
					}
					
					itemHolder.headImageView1.setImageResource(R.drawable.trans);
					itemHolder.headImageView2.setImageResource(R.drawable.trans);
					itemHolder.headImageView3.setImageResource(R.drawable.trans);
					itemHolder.headImageView4.setImageResource(R.drawable.trans);
					
					// Slots are filled only as far as the split arrays reach. A slot with no entry
					// keeps the transparent image set above.
					if(head12.length > 0)
					{
						itemHolder.headName1.setText(name12[0]);
						ImageUtil.setImageSource(itemHolder.headImageView1, head12[0]);
					}
					if(head12.length > 1)
					{
						itemHolder.headName2.setText(name12[1]);
						ImageUtil.setImageSource(itemHolder.headImageView2, head12[1]);
					}
					
					
					if(name34.length > 0)
					{
						itemHolder.headName3.setText(name34[0]);
						ImageUtil.setImageSource(itemHolder.headImageView3, head34[0]);
					}
					
					if(head34.length > 1)
					{
						itemHolder.headName4.setText(name34[1]);
						ImageUtil.setImageSource(itemHolder.headImageView4, head34[1]);
					}
					
					itemHolder.type2GameVs.setText(score);
				}
				
			}
			
		}
		return convertView;
	}

	/**
	 * Row-level views: header texts and the container that holds the game views.
	 */
	class ViewHolder {
		public TextView addressView;
		public TextView startTimeView;
		public TextView startDayView;
		public LinearLayout scheduleListLin;
	}

	/**
	 * Per-game views. Holds both the singles (type1) and doubles (type2) widgets, because a
	 * recycled game view may switch between them.
	 */
	class ViewItemHolder {
		public RelativeLayout showDetailsView;
		
		public LinearLayout type1Layout;
		public RelativeLayout type2Layout;

		public ImageView headImageView1;
		public ImageView headWinnerView1;
		public TextView headName1;

		public ImageView headImageView2;
		public ImageView headWinnerView2;
		public TextView headName2;

		public ImageView headImageView3;
		public ImageView headWinnerView3;
		public TextView headName3;

		public ImageView headImageView4;
		public ImageView headWinnerView4;
		public TextView headName4;

		public TextView type2GameVs;
		
		
		public ImageView p1HeadView;
		public TextView p1NameView;
		public ImageView p1WinnerView;
		
		public ImageView p2HeadView;
		public TextView p2NameView;
		public ImageView p2WinnerView;
		
		public TextView type1GameVs;
		
		
		public LinearLayout detailsItem;
		public RelativeLayout ScoreRelaNotNull;
		public RelativeLayout ScoreRelaNull;
	}
}
