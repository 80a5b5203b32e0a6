/*
 * Shows a paged list of news items of one category, fetched ten at a time over HTTP into listNews,
 * which backs a NewsAdapter on an XListView. The type intent extra picks the title and is sent
 * with every request. startId is the paging cursor: refresh resets it to "", so the result
 * replaces the list, and onLoadMore sets it to the last item's id, so the result is appended.
 * Tapping a row opens NewsListDetailActivity with the type and the item id.
 */
package com.ixdaza.atp.activity.news;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.NewsAdapter;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * 新闻列表页面
 */
public class NewsListActivity extends Activity implements XListView.IXListViewListener {
	
	/**
	 * Page size, sent as the "limit" parameter.
	 */
	private static final int LIMIT = 10;
	private int type = 1;   // type=1:赛场风云 2 焦点  3 声音  4赛况  其他 网球斗.乐
	private TextView titleTxt;

	private XListView newsRacesListView;
	private ProgressBar listViewPb;
	
	private List<Map<String, Object>> listNews= new ArrayList<Map<String, Object>>();
	private NewsListActivity mySelf = this;
	
	private NewsAdapter newsRacesAdapter;
	
	/**
	 * An empty startId means a fresh load that replaces the list, any other value appends.
	 */
	private String startId = ""; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		ImageView ib = (ImageView) findViewById(R.id.back_btn);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}
		
		// Throws if the "type" extra is missing or not numeric.
		type = Integer.parseInt(this.getIntent().getExtras().get("type").toString());

		this.titleTxt = (TextView)findViewById(R.id.title_txt);
		if (type == 1)
			titleTxt.setText("赛场风云");
		else if (type == 2)
			titleTxt.setText("焦点");
		else if (type == 3)
			titleTxt.setText("声音");
		else if (type == 4)
			titleTxt.setText("赛况");
		else
			titleTxt.setText("网球斗.乐");

		newsRacesListView = (XListView) findViewById(R.id.news_races_list);
		newsRacesListView.setXListViewListener(this);
		newsRacesListView.setVisibility(View.GONE);
		// Enables the footer that triggers onLoadMore.
		newsRacesListView.setPullLoadEnable(true);
		listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);

		newsRacesAdapter = new NewsAdapter(mySelf, listNews, R.layout.news_list_item);
		newsRacesListView.setAdapter(newsRacesAdapter);

		newsRacesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// 列表第一行是下拉刷新的头部，所以位置减一
				int id = Integer.parseInt(listNews.get(position - 1).get("id").toString());

				Intent intent = new Intent(getApplication(), NewsListDetailActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", type);
				bundel.putInt("id", id);
				intent.putExtras(bundel);
				startActivity(intent);
			}
		});

		refresh();
	}

	/**
	 * startId must be reset before the task runs, because doInBackground sends it and
	 * onPostExecute reads it to choose between replacing and appending.
	 */
	private void refresh() {
		listViewPb.setVisibility(View.VISIBLE);

		startId = ""; 

		LoadTask task = new LoadTask();
		task.execute(0);
	}

	/**
	 * Stops both the pull-refresh header and the load-more footer.
	 */
	private void onLoad() {
		newsRacesListView.stopRefresh();
		newsRacesListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads the list from the start, also after a failed or empty load.
		refresh();
	}

	@Override
	public void onLoadMore() {
		listViewPb.setVisibility(View.VISIBLE);

		// An empty list has no last id to page from, so the indicators are just stopped.
		if (listNews.size() > 0) {
			// E.g. if the last item has id 57, the next request asks for items from startId 57.
			startId = listNews.get(listNews.size() - 1).get("id").toString();

			LoadTask task = new LoadTask();
			task.execute(0);
		} else {
			onLoad();
			listViewPb.setVisibility(View.GONE);
		}

	}
	
	/* 装载数据列表 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Set only on success; onPostExecute reads it only when the result is "1".
		 */
		private List retList = null;

		@Override
		protected String doInBackground(Integer... params) {
			String ret = "0";

			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("new", "");
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("Method", "GetNewsList");			
			jl_params.put("type", ""+ type);
			jl_params.put("startId", startId);
			jl_params.put("limit", ""+ NewsListActivity.LIMIT);
			
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(
					"http://api.tournament.example/atpapp.ashx", 
					jl_params, parser);
			
			if (xmlStr.get("result").toString().equals("1")) {
				retList = (List) xmlStr.get("list");
				ret = "1";
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			// On failure the spinners stop and the list is shown, so that a pull can retry.
			if (result.equals("0")) {
				onLoad();
				newsRacesListView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mySelf.getApplicationContext(), "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				
				// An empty page still goes on, so a fresh load with no data clears the list.
				if (retList.size() <= 0) {
					Toast toast = Toast.makeText(mySelf.getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT);
					toast.show();
				}

				// A non-empty startId means this was a load-more request, so the rows are
				// appended.
				if (!startId.equals("")) {
					listNews.addAll(retList);
					newsRacesAdapter.notifyDataSetChanged();

					onLoad();
				} else {
					listNews.clear();
					listNews.addAll(retList);
					newsRacesAdapter.notifyDataSetChanged();

					onLoad();
				}
				
				newsRacesListView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				
				super.onPostExecute(result);
			}
		}

	}
	
	
}
