/*
 * A player list screen that fetches players from a web service by type and year, filters them by
 * search text and shows them in a ListView. The fields type, year and search are shared state: the
 * UI listeners set them, and getData reads them on a background thread. Each trigger (startup,
 * either tab, the year picker, the clear button, the Enter key) sets that state and starts a new
 * LoadTask. The task's onPostExecute copies the result into listPlayers and refreshes the adapter.
 * The start year comes from the disk cache, or else from the current calendar year.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.adapter.PlayersAdapter;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.ixdaza.atp.xml.QueryPlayerXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayerActivity extends Activity {
	private PlayerActivity mySelf = this;
	/**
	 * The type is 1 or 2 and is sent as a request parameter. Type 1 is parsed with
	 * OneKeyAndListXmlParser and filtered on "name"; any other type uses QueryPlayerXmlParser and
	 * filters on its nested "maps" entries.
	 */
	private int type = 1;
	/**
	 * An empty string means no filter. Otherwise getData keeps only rows whose name contains this
	 * text, matching case-sensitively through indexOf.
	 */
	private String search = "";
	/**
	 * The adapter's backing list. It is only changed in onPostExecute through clear and addAll, so
	 * the adapter keeps the same list reference.
	 */
	private List<Map<String, Object>> listPlayers = new ArrayList<Map<String, Object>>();
	private static ListView listView;
	private ProgressBar listViewPb;
	private PlayersAdapter playerAdapter;
	
	private TextView twoNavTxt1;
	private TextView twoNavTxt2;
	private LinearLayout twoNav1;
	private LinearLayout twoNav2;
	
	private static TextView yearTips;
	private RelativeLayout select_year;
	SelectYear selectYear;
	public static int year = 0;
	private ImageView searchClearIv;
	private EditText search_player;
	
	DiskCache dc = DiskCache.getInstance();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		
		Button ib=(Button)findViewById(R.id.reback_btn);
		if (ib!=null) {
			ib.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		
		// Uses the first cached string as the year, and the current year when the key is missing
		// or the list is empty. That first entry must be numeric text, or parseInt throws.
		if (dc.get("YEAR_CACHE_KEY")!=null) {
			List<String> list=(List<String>)dc.get("YEAR_CACHE_KEY");
			if (list.size()>0) {
				year = Integer.parseInt(list.get(0));
			} else {
				year = cal.get(Calendar.YEAR);
			}
		} else {
			year = cal.get(Calendar.YEAR);
		}
		
		listViewPb = (ProgressBar)findViewById(R.id.list_view_pb);
		listView = (ListView)findViewById(R.id.player_list);
		playerAdapter = new PlayersAdapter(mySelf, listPlayers, R.layout.player_list_item);
		listView.setAdapter(playerAdapter);
		// The list stays hidden until a load finishes; onPostExecute makes it visible again.
		listView.setVisibility(View.GONE);

		// Colours are resolved once and captured by the tab listeners, which is why they are
		// final; checkSelected resolves them again for itself.
		final int color_on = mySelf.getResources().getColor(R.color.two_nav_selector_font_color);
		final int color = mySelf.getResources().getColor(R.color.two_nav_font_color);
		
		twoNavTxt1 = (TextView)findViewById(R.id.two_nav_txt_1);
		twoNavTxt2 = (TextView)findViewById(R.id.two_nav_txt_2);
		twoNav1 = (LinearLayout)findViewById(R.id.twoNav1);
		twoNav2 = (LinearLayout)findViewById(R.id.twoNav2);
		
		yearTips = (TextView)findViewById(R.id.year_tips);
		yearTips.setText(year+"");
		
		twoNav1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				twoNavTxt1.setTextColor(color_on);
				twoNav1.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt2.setTextColor(color);
				twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
				// Only the search variable is reset here, so the new load returns the whole list
				// for this type.
				type = 1;
				search="";
				LoadTask load = new LoadTask();
				load.execute(0);
			}
		});
		
		twoNav2.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				twoNavTxt2.setTextColor(color_on);
				twoNav2.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt1.setTextColor(color);
				twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
				type = 2;
				search="";
				LoadTask load = new LoadTask();
				load.execute(0);
			}
		});
		
		select_year = (RelativeLayout)findViewById(R.id.select_year);
		select_year.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// A new popup and Handler are made on each tap. Only a message with what == 1 and
				// a "year" bundle entry triggers a reload. Unlike the other triggers, this path
				// hides the list and shows the spinner before loading.
				selectYear = new SelectYear(mySelf, new Handler(){
					public void handleMessage(Message msg) {
						if (msg.what==1) {
							year = Integer.parseInt(msg.getData().get("year").toString());
							yearTips.setText(year+"");
							listView.setVisibility(View.GONE);
							listViewPb.setVisibility(View.VISIBLE);
							LoadTask task = new LoadTask();
							task.execute(0);
						}
					}
				});
				selectYear.showAtLocation((View) mySelf.findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
			}
		});
		
		searchClearIv = (ImageView)findViewById(R.id.search_clear);
		searchClearIv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// search is cleared before the task starts, so getData returns the unfiltered
				// list.
				search = "";
				search_player.setText("");
				search_player.clearFocus();
				LoadTask load = new LoadTask();
				load.execute(0);
			}
		});
		
		search_player = (EditText)findViewById(R.id.search_player);
		search_player.setOnKeyListener(onKey);
		search_player.setText("");
		search_player.clearFocus();
		
		// The first load uses type 1 and an empty search.
		LoadTask load = new LoadTask();
		load.execute(0);
	}
	
	/**
	 * Reapplies the tab highlight from type after each successful load, so the highlighted tab
	 * matches the data shown.
	 */
	private void checkSelected(){
		int color_on = mySelf.getResources().getColor(R.color.two_nav_selector_font_color);
		int color = mySelf.getResources().getColor(R.color.two_nav_font_color);
		if (type==1) {
			twoNavTxt1.setTextColor(color_on);
			twoNav1.setBackgroundResource(R.color.tital_color_new);
			twoNavTxt2.setTextColor(color);
			twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
		} else {
			twoNavTxt2.setTextColor(color_on);
			twoNav2.setBackgroundResource(R.color.tital_color_new);
			twoNavTxt1.setTextColor(color);
			twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
		}
	}
	/**
	 * Returns "1" for any list, even an empty one ("暂无数据"). A failed load gives a null list,
	 * which shows the network-failure toast and leaves listPlayers unchanged.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String>{
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker thread's
		 * writes visible to the UI-thread callback.
		 */
		List retList = null;
		protected String doInBackground(Integer... params) {
			retList = getData();
			if (retList!=null) {
				return "1";
			} else {
				return "0";
			}
		}

		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
				listViewPb.setVisibility(View.GONE);
			} else {
				// An empty list still replaces the rows, so a search with no match clears the old
				// results instead of leaving them shown.
				if(retList.size()<=0){
					Toast toast = Toast.makeText(mySelf, "暂无数据", Toast.LENGTH_SHORT);
					toast.show();
				}
				checkSelected();
				listPlayers.clear();
				listPlayers.addAll(retList);
				playerAdapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				// Scrolls back to the top, so a new result doesn't open at the old scroll
				// position.
				listView.setSelectionFromTop(0, 0);
				super.onPostExecute(result);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> getData(){
		List<Map<String, Object>> dcList=null;
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("player", "");
		final LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("Method", "GetPlayers");
		jl_params.put("type", type+"");
		jl_params.put("year", year+"");
		if (type==1) {
			Map<String, Object> xmlStr = (Map<String, Object>)HttpUtil.syncRequest("http://www.tennis-app.example/atpapp.ashx", jl_params, parser);
			if (xmlStr.get("result").equals("1")) {
				dcList=(List<Map<String, Object>>)xmlStr.get("list");
			}
		} else {
			Map<String, Object> xmlStr = (Map<String, Object>)HttpUtil.syncRequest("http://www.tennis-app.example/atpapp.ashx", jl_params, new QueryPlayerXmlParser());
			if (xmlStr.get("result").equals("1")) {
				dcList=(List<Map<String, Object>>)xmlStr.get("list");
			}
		}
		if (dcList == null) {
			return null;
		}
		// Positions are numbered from 1 across the full unfiltered list, before filtering. A
		// matching row therefore keeps its rank: if only the third of five players matches, it
		// still shows position "3".
		int index = 1;
		for (Map<String,Object> map : dcList) {
			map.put("position", index+"");
			index++;
		}
		List<Map<String, Object>> list ;
		// For type 2, each entry holds a "maps" list, and the row matches when the name in either
		// of its first two maps contains the search text.
		if (!search.equals("")) {
			list = new ArrayList<Map<String,Object>>();
			for (Map map : dcList) {
				if (type==1) {
					if (map.get("name").toString().indexOf(search)>-1) {
						list.add(map);
					}
				} else {
					List<Map<String,Object>> list2=(List<Map<String,Object>>)map.get("maps");
					if (list2.size()>0) {
						Map<String,Object> m1=list2.get(0);
						if (list2.get(1).get("name").toString().indexOf(search)>-1 || m1.get("name").toString().indexOf(search)>-1) {
							list.add(map);
						}
					}
				}
			}
		} else {
			// With no search text, the parsed list itself is returned, not a copy.
			list = dcList;
		}
		return list;
	}
	
	View.OnKeyListener onKey = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result=false;
			// Returning true consumes the Enter key; all other keys pass through.
			if (keyCode==KeyEvent.KEYCODE_ENTER) {
				//隐藏软键盘   
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
				if (imm.isActive()) {   
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);   
				}
				// The filter text is read only when Enter is pressed, so typing alone doesn't
				// reload the list.
				search = search_player.getText().toString();
				listViewPb.setVisibility(View.VISIBLE);
				LoadTask load = new LoadTask();
				load.execute(0);
				result = true;
			}
			return result;
		}
	}; 
	
	public void onResume() {
		super.onResume();
		// Analytics session hooks; onResume and onPause are called as a pair.
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
