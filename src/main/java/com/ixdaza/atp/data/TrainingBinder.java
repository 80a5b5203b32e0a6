/*
 * Shows a training list for a selected time. A background task fetches the entries and refills the
 * list that the adapter displays. Bind sets up the views, connects the time picker so that a pick
 * starts a reload, and starts the first load. When no time has been chosen yet, the task first
 * calls initYear, which picks a day and stores it in seltime for later loads.
 */
package com.ixdaza.atp.data;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.SelectTime;
import com.ixdaza.atp.adapter.TrainingAdapter;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.ixdaza.atp.xml.QueryTrainingXmlParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrainingBinder {
	public View view;
	/**
	 * Passed to the adapter in Bind, so each load clears and refills this object instead of
	 * replacing it.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private TrainingAdapter trainingAdapter;
	private ProgressBar listViewPb;
	private Context context;
	private Button selectTimeBtn;
	SelectTime selectTime;
	private String Time = "";
	/**
	 * Empty until initYear or the picker sets it; a load that finds it empty runs initYear first.
	 */
	private String seltime = "";
	
	/**
	 * Must run before any load, because LoadTask uses the context, views and adapter set here.
	 */
	public void Bind(View view,Context context){
		this.view = view;
		this.context = context;
		listView = (ListView) view.findViewById(R.id.list_view);
		listViewPb = (ProgressBar) view.findViewById(R.id.list_view_pb);
		trainingAdapter = new TrainingAdapter(context, list, R.layout.training_list_item);
		listView.setAdapter(trainingAdapter);
		listView.setVisibility(View.GONE);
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
							// Only the text before the first '第' character becomes the new time.
							seltime=msg.getData().get("year").toString().split("第")[0];
							listView.setVisibility(View.GONE);
							listViewPb.setVisibility(View.VISIBLE);
							LoadTask task = new LoadTask();
							task.execute(0);
						}
					}
					
				});
				selectTime.showAtLocation((View) view.findViewById(R.id.training_root),Gravity.BOTTOM, 0, 0);
			}
		});
		LoadTask load = new LoadTask();
		load.execute(0);
	}
	
	/**
	 * A new instance is created for each load, because an AsyncTask can execute only once.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {

		List retList = null; 
		@Override
		protected String doInBackground(Integer... arg0) {
			// If initYear fails or lists no days, Time is empty and is sent that way, and seltime
			// stays empty so the next load tries again.
			if("".equals(seltime)){
				Time = initYear();
			}else{
				Time = seltime;
			}
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("Method", "GetTraining");
			jl_params.put("Time", Time);
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest("http://www.tennis-events.example/atpapp.ashx", jl_params, new QueryTrainingXmlParser());
			// Any result other than "1" leaves the list as it was and shows the failure notice.
			if(xmlStr.get("result").equals("1")){
				retList= (List) xmlStr.get("list");  
				return "1";
			}
			return "0";
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(result.equals("0")){
				Toast toast = Toast.makeText(context, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
				listViewPb.setVisibility(View.GONE);
			}else{
				// An empty list shows a notice, and the old rows are still cleared below.
				if(retList.size()<=0){
					Toast toast = Toast.makeText(context, "暂无数据", Toast.LENGTH_SHORT);
					toast.show();
				}
				list.clear();
				list.addAll(retList);
				trainingAdapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				// Every successful load, whether first, after a pick or repeated, scrolls back to
				// the first row.
				listView.setSelectionFromTop(0, 0);
				super.onPostExecute(result);
			}
		}

	}
	/**
	 * Uses the first cached year, or the current year, to fetch training days. It prefers the
	 * entry whose time contains today's yyyy-MM-dd date and falls back to the first entry. It sets
	 * seltime and returns an empty string if the request fails or lists no days.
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
			// Stops at the first match, so when several entries contain today's date, the earliest
			// one in the list is chosen.
			for(Map itemMap:list){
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
}
