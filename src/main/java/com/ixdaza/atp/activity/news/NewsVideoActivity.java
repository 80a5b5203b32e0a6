/*
 * Shows a paged list of news entries of one type fetched from the server. onCreate builds the list
 * and triggers the first load; refresh() and onLoadMore() both start a LoadTask that reads the
 * shared type and startId fields. When the task finishes, it either replaces or extends listNews
 * and then notifies the adapter. startId acts as the paging cursor: empty means start from the
 * top, otherwise it holds the id of the last loaded entry. Every completion path stops the
 * XListView indicators and hides the progress bar.
 */
package com.ixdaza.atp.activity.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.NewsVideoAdapter;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * @describe 锦标赛新闻列表界面
 */
public class NewsVideoActivity extends Activity implements XListView.IXListViewListener {
	private NewsVideoActivity mySelf = this;
	/**
	 * Page size, sent to the server as the "limit" parameter.
	 */
	private static final int LIMIT = 10;
	private XListView newsListView;
	private NewsVideoAdapter newsAdapter;
	private List<Map<String, Object>> listNews = new ArrayList<Map<String, Object>>();
	private ProgressBar listViewPb;
	/**
	 * The background request reads this field, and onPostExecute reads it again to decide between
	 * replacing and appending, so it must not change while a task is running.
	 */
	private String startId = "";
	/**
	 * The default is overwritten in onCreate by the "type" intent extra.
	 */
	private int type = 7;
	private TextView titleTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list);
		ImageView backBtn = (ImageView) findViewById(R.id.back_btn);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mySelf.isTaskRoot()) {
					}
					mySelf.finish();
				}
			});
		}

		// Throws if the extras or the "type" key are absent; a value such as "3" is parsed to 3
		// and later sent as the "type" parameter.
		type = Integer.parseInt(getIntent().getExtras().get("type").toString());
		titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("缤纷视频");
		newsListView = (XListView) findViewById(R.id.news_races_list);
		newsListView.setXListViewListener(this);
		// Kept hidden until a load finishes, so only the progress bar is visible at first.
		newsListView.setVisibility(View.GONE);
		newsListView.setPullLoadEnable(true);
		listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);

		newsAdapter = new NewsVideoAdapter(mySelf, listNews,
				R.layout.news_image_and_video_item);
		newsListView.setAdapter(newsAdapter);
		// 首次加载列表
		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 首次加载数据
	 */
	private void refresh() {
		listViewPb.setVisibility(View.VISIBLE);
		// Clearing the cursor makes onPostExecute clear listNews instead of appending to it.
		startId = "";
		LoadTask task = new LoadTask();
		task.execute(0);
	}

	/**
	 * Stops both indicators, because either the pull-down or the load-more gesture may have
	 * started the task.
	 */
	private void onLoad() {
		newsListView.stopRefresh();
		newsListView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		// 下拉刷新从头重新加载，首次加载失败或为空后也可重试
		refresh();
	}

	@Override
	public void onLoadMore() {
		listViewPb.setVisibility(View.VISIBLE);
		// With ten entries loaded, the "id" of the tenth entry becomes startId for the next
		// request.
		if (listNews.size() > 0) {
			startId = listNews.get(listNews.size() - 1).get("id").toString();

			LoadTask task = new LoadTask();
			task.execute(0);
		} else {
			// With no entries there is no cursor to page from, so the indicators are simply
			// stopped.
			onLoad();
			listViewPb.setVisibility(View.GONE);
		}
	}

	class LoadTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Assigned only when the server reports success; otherwise it stays null.
		 */
		List retList = null;

		@Override
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("new", "");
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("Method", "GetNewsList");
			jl_params.put("type", "" + type);
			jl_params.put("startId", startId);
			jl_params.put("limit", "" + LIMIT);

			// "0" marks failure unless the response proves otherwise.
			String result = "0";

			Map<String, Object> response = (Map<String, Object>) HttpUtil
					.syncRequest("http://www.tennis-events.example/atpapp.ashx", jl_params, parser);

			// A "result" of "1" means the parsed "list" entry holds the page of items.
			if (response.get("result").toString().equals("1")) {
				retList = (List<Map<String, Object>>) response.get("list");
				result = "1";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// On failure listNews is left unchanged.
			if (result.equals("0")) {
				onLoad();
				// 显示列表，以便下拉重试
				newsListView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mySelf.getApplicationContext(),
						"网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				if (retList.size() <= 0) {
					Toast toast = Toast.makeText(
							mySelf.getApplicationContext(), "暂无数据",
							Toast.LENGTH_SHORT);
					toast.show();
				}
				// A non-empty cursor means this was a load-more request, so the page is appended;
				// an empty one replaces the whole list.
				if (!startId.equals("")) {
					listNews.addAll(retList);
					newsAdapter.notifyDataSetChanged();
					onLoad();
				} else {
					listNews.clear();
					listNews.addAll(retList);
					newsAdapter.notifyDataSetChanged();
					onLoad();
				}

				newsListView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
		}
	}
}
