/*
 * Shows a schedule list for one selected time and one of two tab types, and can add technical
 * statistics to the rows of one game. Bind connects the two tabs and the time picker to LoadTask,
 * and it also starts a first load itself. LoadTask reads the shared fields seltime, type and
 * gameId on a worker thread and fetches the list. Back on the UI thread it refills listSchedule in
 * place, so the adapter sees the new rows. refreshView either reloads to get statistics when
 * gameId is nonzero, or removes statistics from the current rows without a request.
 */
package com.ixdaza.atp.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.SelectTime;
import com.ixdaza.atp.adapter.ScheduleAdapter;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.ixdaza.atp.xml.QueryScheduleDetailsXmlParser;
import com.ixdaza.atp.xml.QueryScheduleXmlParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScheduleBinder {
	public View view;
	/**
	 * Passed to the adapter in Bind, so each load clears and refills this same object instead of
	 * assigning a new list.
	 */
	private List<Map<String, Object>> listSchedule = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private ScheduleAdapter scheduleAdapter;
	private ProgressBar listViewPb;
	private Context context;
	private TextView twoNavTxt1;
	private TextView twoNavTxt2;
	private LinearLayout twoNav1;
	private LinearLayout twoNav2;
	/**
	 * Tab type sent as the type parameter of both the list request and the statistics request: 1
	 * for the first tab, 2 for the second.
	 */
	private int type =1;
	private Button selectTimeBtn;
	SelectTime selectTime;
	/**
	 * Time used by the latest load; it is written on the worker thread.
	 */
	private String Time="";
	/**
	 * Time chosen for loading; it stays empty until initYear or the picker sets it, and it is kept
	 * across loads and tab switches.
	 */
	private String seltime="";
	/**
	 * Reference to this binder, handed to the adapter in Bind.
	 */
	ScheduleBinder mySelf = this;
	private boolean istop = false;//是否刷新后需要将listview置于顶部
	/**
	 * When nonzero, loads fetch statistics and attach them to rows whose gameid equals it; it is
	 * public and read by refreshView and LoadTask.
	 */
	public int gameId = 0;
	
	/**
	 * Must run before any load or refreshView, because it sets the context, views and adapter that
	 * LoadTask and refreshView use.
	 */
	public void Bind(View view,Context context){
		this.view = view;
		this.context = context;
		listView = (ListView) view.findViewById(R.id.list_view);
		listViewPb = (ProgressBar) view.findViewById(R.id.list_view_pb);
		scheduleAdapter = new ScheduleAdapter(context, listSchedule, R.layout.schedule_list_item,mySelf);
		listView.setAdapter(scheduleAdapter);
		listView.setVisibility(View.GONE);
		
		// Resolved once here and captured by both tab listeners.
		final int color_on = context.getResources().getColor(R.color.two_nav_selector_font_color);
		final int color = context.getResources().getColor(R.color.two_nav_font_color);
		
		twoNavTxt1 = (TextView) view.findViewById(R.id.two_nav_txt_1);
		twoNavTxt2 = (TextView) view.findViewById(R.id.two_nav_txt_2);
		twoNav1 = (LinearLayout) view.findViewById(R.id.twoNav1);
		twoNav2 = (LinearLayout) view.findViewById(R.id.twoNav2);
		
		twoNav1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				twoNavTxt1.setTextColor(color_on);
				twoNav1.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt2.setTextColor(color);
				twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
				listView.setVisibility(View.GONE);
				listViewPb.setVisibility(View.VISIBLE);
				type=1;
				// Switching tabs scrolls the refreshed list back to the first row; picking a time
				// leaves istop unchanged.
				istop=true;
				LoadTask load = new LoadTask();
				load.execute(0);
			}
		});
		twoNav2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				twoNavTxt2.setTextColor(color_on);
				twoNav2.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt1.setTextColor(color);
				twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
				type=2;
				listView.setVisibility(View.GONE);
				listViewPb.setVisibility(View.VISIBLE);
				istop=true;
				LoadTask load = new LoadTask();
				load.execute(0);
			}
		});
		selectTimeBtn = (Button) view.findViewById(R.id.select_time);
		selectTimeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new picker is built on each click and seeded with the current seltime; only a
				// message with what==1 triggers a reload.
				selectTime = new SelectTime((Activity)context,seltime,new Handler(){
					@Override
					public void handleMessage(Message msg) {
						if(msg.what==1){
							// Only the text before the first '第' character of the year value
							// becomes the new time.
							seltime=msg.getData().get("year").toString().split("第")[0];
							listView.setVisibility(View.GONE);
							listViewPb.setVisibility(View.VISIBLE);
							LoadTask task = new LoadTask();
							task.execute(0);
						}
					}
					
				});
				selectTime.showAtLocation((View) view.findViewById(R.id.schedule_root),Gravity.BOTTOM, 0, 0);
			}
		});
		
		// First load; seltime is still empty here, so this load runs initYear before fetching the
		// list.
		LoadTask task = new LoadTask();
		task.execute(0);
	}
	
	public void refreshView(){
		if(this.gameId != 0){//显示响应赛事的统计数据
			LoadTask task = new LoadTask();
			task.execute(0);
		}else{//取消统计数据的显示
			// No request is made: statistics attached by an earlier load are removed from every
			// row of every group, and then the list redraws.
			for(int i =0;i<listSchedule.size();i++){
				List<Map<String, Object>> itemsList = (List<Map<String, Object>>)listSchedule.get(i).get("items");
				for(Map<String, Object> map:itemsList){
					map.remove("detailsMap");
				}
			}
			scheduleAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * A new instance is created for each load, because an AsyncTask can execute only once.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Filled on the worker thread and read in onPostExecute only when the result is "1".
		 */
		List<Map<String, Object>> retList = null; 
		@Override
		protected String doInBackground(Integer... arg0) {
			// An empty seltime means no time has been chosen yet. initYear then picks one and
			// stores it in seltime, so later loads skip this lookup. If that request fails or lists
			// no days, seltime stays empty and the next load tries again.
			if("".equals(seltime)){
				Time = initYear();
			}else{
				Time = seltime;
			}
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("Method", "GetGame");
			jl_params.put("Time", Time);
			// type is sent as text, so 2 becomes "2".
			jl_params.put("type", type+"");
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest("http://www.tennis-events.example/atpapp.ashx", jl_params, new QueryScheduleXmlParser());
			// Any result other than "1" makes the task return "0" and leaves listSchedule as it
			// was.
			if(xmlStr.get("result").equals("1")){
				Log.e("sdsdsd", xmlStr.get("list") + "...");
				retList= (List<Map<String, Object>>) xmlStr.get("list");
				if(gameId != 0 && retList.size()>0){//取响应赛事的统计数据
					// Time must be in yyyy-MM-dd form here, and only its year goes to the
					// statistics call: "2015-03-10" gives "2015". If the text fails to parse,
					// statistics are skipped but the load still succeeds.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					Calendar cal = Calendar.getInstance();
					try {
						cal.setTime(df.parse(Time));
						// One request per load. The same map object is attached to every row whose
						// gameid matches, and only when the server gave the statistics.
						Map<String, Object> detailsMap = getDetails(cal.get(Calendar.YEAR)+"",gameId+"");
						for(Map<String, Object> map:retList){
							List<Map<String, Object>> itemsList = (List<Map<String, Object>>)map.get("items");
							for(Map<String, Object> itemMap:itemsList){
								// Rows of other games lose statistics left by earlier loads, and
								// matching rows lose them too when the statistics result is not
								// "1".
								if(Integer.parseInt(itemMap.get("gameid").toString()) == gameId && detailsMap.get("result").equals("1")){
									itemMap.put("detailsMap", detailsMap);
								}else{
									itemMap.remove("detailsMap");
								}
							}
						}
					} catch (ParseException e) {
						Log.e(this.toString(), e.toString());
					}
				}
				// Reached on success even when the list is empty or the statistics request failed.
				return "1";
			}
			return "0";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Re-applies the tab colors from type after every load, whatever the outcome.
			checkSelected();
			if(result.equals("0")){
				Toast toast = Toast.makeText(context, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
				// On failure only the progress bar is hidden; listSchedule keeps its old rows.
				listViewPb.setVisibility(View.GONE);
			}else{
				// An empty result shows a notice, and the old rows are still cleared below.
				if(retList.size()<=0){
					Toast toast = Toast.makeText(context, "暂无数据", Toast.LENGTH_SHORT);
					toast.show();
				}
				listSchedule.clear();
				listSchedule.addAll(retList);
				scheduleAdapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				// The scroll reset happens once and then the flag is cleared, so later loads keep
				// the scroll position until the next tab switch.
				if(istop){
					listView.setSelectionFromTop(0, 0);
					istop = false;
				}
				super.onPostExecute(result);
			}
		}

	}
	
	/**
	 * Asks for training days using the first cached year, or the current year if the cache list is
	 * absent or empty. It picks the entry whose time contains today's date in yyyy-MM-dd form,
	 * otherwise the first entry. It sets seltime as a side effect and returns an empty string when
	 * the request fails or lists no days.
	 */
	public String initYear(){
		DiskCache dc = DiskCache.getInstance();
		String selectYears="";
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		List<String> listyear = (List<String>) dc.get("YEAR_CACHE_KEY");
		String year ="";
		if(listyear!=null && listyear.size()>0){
			year = listyear.get(0);
		}else{
			year = cal.get(Calendar.YEAR)+"";
		}
		List<Map<String, Object>> datalist = new ArrayList<Map<String, Object>>();
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("trainingtime","");
		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("Method", "GetTrainingDays");
		jl_params.put("year", year);
		Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest("http://www.tennis-events.example/atpapp.ashx", jl_params, parser);
		List<Map<String, Object>> list = (List<Map<String, Object>>) xmlStr.get("list");
		if(xmlStr.get("result").equals("1") && list.size()>0){
			Map<String, Object> map = list.get(0);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String today = sdf.format(new Date());
			for(Map itemMap:list){
				// Stops at the first match, so when several entries contain today's date, the
				// earliest one in the list is chosen.
				if(itemMap.get("time").toString().indexOf(today)>-1){
					map=itemMap;
					break;
				}
			}
			selectYears = map.get("time").toString();
			seltime=selectYears;
		}
		return selectYears;
	}
	/**
	 * Highlights the first tab when type is 1 and the second tab for any other value.
	 */
	private void checkSelected(){
		int color_on = context.getResources().getColor(R.color.two_nav_selector_font_color);
		int color= context.getResources().getColor(R.color.two_nav_font_color);
		if(type==1){
			twoNavTxt1.setTextColor(color_on);
			twoNav1.setBackgroundResource(R.color.tital_color_new);
			twoNavTxt2.setTextColor(color);
			twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
		}else{
			twoNavTxt2.setTextColor(color_on);
			twoNav2.setBackgroundResource(R.color.tital_color_new);
			twoNavTxt1.setTextColor(color);
			twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
		}
	}
	/**
	 * Sends the current type with the trimmed year and id. It is called from doInBackground, and
	 * the caller checks the returned result before attaching the map.
	 */
	public Map<String, Object> getDetails(String year,String id){
		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("Method", "GetTechnicalStatistics");
		jl_params.put("year", year.trim());
		jl_params.put("type",  type + "");
		jl_params.put("id",  id.trim());
		return (Map<String, Object>) HttpUtil.syncRequest("http://www.tennis-events.example/atpapp.ashx", jl_params, new QueryScheduleDetailsXmlParser());
	}
}
