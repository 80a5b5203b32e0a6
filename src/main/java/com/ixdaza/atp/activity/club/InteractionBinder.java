/*
 * Binds a pull-to-refresh list of interactions to an existing view and loads it in pages of LIMIT
 * items from the server. Bind wires the list, adapter and click handling, then calls refresh;
 * refresh and onLoadMore set the shared startId cursor and start a LoadTask. The task's background
 * step fetches one page, and its UI-thread step either replaces the rows (startId empty) or
 * appends to them. Tapping a row opens the detail screen for that row's id.
 */
package com.ixdaza.atp.activity.club;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.InteractionAdapter;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

public class InteractionBinder implements XListView.IXListViewListener {

	/**
	 * Static, so every binder instance shares one list view; the most recent Bind call decides
	 * which view the tasks update.
	 */
	private static XListView listView;
	private Context context;
	/**
	 * Paging cursor that LoadTask reads on its worker thread; static and shared. Its initial value
	 * is never sent, because Bind always calls refresh, which clears it first.
	 */
	private static String startId = "10";

	private final static int LIMIT = 10;
	private List<Map<String, Object>> listInteractions = new ArrayList<Map<String, Object>>();
	private InteractionAdapter interactionAdapter;

	InteractionBinder mySelf = this;

	private ProgressBar listViewPb;
	public View view;

	public void Bind(View view, Context context) {

		this.view = view;
		this.context = context;
		listView = (XListView) view.findViewById(R.id.club_list);
		listView.setXListViewListener(this);
		listView.setVisibility(View.GONE);
		listView.setPullLoadEnable(true);

		listViewPb = (ProgressBar) view.findViewById(R.id.list_view_pb);

		interactionAdapter = new InteractionAdapter(context,
				listInteractions, R.layout.interaction_list_item);
		listView.setAdapter(interactionAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// position is offset by one because of the list header
				int id = Integer.parseInt(listInteractions.get(position - 1)
						.get("id").toString());

				Intent intent = new Intent(context,
						InteractionDetailActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("id", id);
				intent.putExtras(bundel);
				context.startActivity(intent);
			}
		});
		refresh();

	}

	private void refresh() {
		listViewPb.setVisibility(View.VISIBLE);
		// An empty startId marks a first page: the request carries no cursor, and onPostExecute
		// replaces the rows instead of appending.
		startId = "";
		LoadTask task = new LoadTask();
		task.execute(0);
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		// The cursor is the id of the last loaded row, e.g. rows ending with id 42 give startId
		// "42", and the next page is appended after them; with nothing loaded there is no cursor,
		// so only the footer spinner is stopped.
		if (listInteractions.size() > 0) {
			startId = listInteractions.get(listInteractions.size() - 1)
					.get("id").toString();
			LoadTask task = new LoadTask();
			task.execute(0);
		} else onLoad();
	}

	/**
	 * Loads a page of interactions starting after startId.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		List retList = null;

		@Override
		protected String doInBackground(Integer... params) {
			String s = "1";

			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("acthd", "");

			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("startid", startId);
			jl_params.put("limit", LIMIT + "");
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil
					.syncRequest("http://club.example/atp/queryMemHD.aspx",
							jl_params, parser);

			// The parser's map holds result, where 1 means success and the rows are under list;
			// any other value sends onPostExecute into the failure branch.
			if (xmlStr.get("result").toString().equals("1")) {
				retList = (List<Map<String, Object>>) xmlStr.get("list");

			} else {
				s = "0";
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// Failure still shows the list and hides the progress bar, so the screen does not stay
			// in its loading state.
			if (result.equals("0")) {
				onLoad();
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(context.getApplicationContext(),
						"网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// An empty page only adds a toast; the branches below still run, so a refresh that
				// returns no rows clears the list.
				if (retList.size() <= 0) {
					Toast toast = Toast.makeText(context.getApplicationContext(), "暂无数据",
							Toast.LENGTH_SHORT);
					toast.show();
				}
				if (!startId.equals("")) {
					listInteractions.addAll(retList);
					interactionAdapter.notifyDataSetChanged();
					onLoad();
				} else {
					listInteractions.clear();
					listInteractions.addAll(retList);
					interactionAdapter.notifyDataSetChanged();
					onLoad();
				}
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
		}

	}

}
