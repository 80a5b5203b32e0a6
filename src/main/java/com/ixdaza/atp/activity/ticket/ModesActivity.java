/*
 * Lets the user pick a delivery mode for a ticket. On create, a background task posts the ticket
 * id and member cookie to a remote endpoint and parses the XML reply into a list of maps. The list
 * stays hidden behind a progress bar until that task finishes. Tapping a row copies its values
 * into static fields of BuyTicketDetailActivity and finishes, so that screen reads the choice from
 * those fields instead of a result intent. Analytics sessions follow onResume and onPause.
 */
package com.ixdaza.atp.activity.ticket;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.ModesAdapter;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModesActivity extends Activity {
	private ModesActivity mySelf = this;
	private ModesAdapter modesAdapter;
	/**
	 * Static, so it is shared by every instance, and each onCreate rebinds it to the newest
	 * layout's list.
	 */
	private static ListView listView;
	private List<Map<String, Object>> listModes = new ArrayList<Map<String, Object>>();
	private ProgressBar listViewPb;
	Global g = Global.getInstance();
	private String ticketId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modes_main);

		Button backButton = (Button) findViewById(R.id.modes_back);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}
		
		// Requires the launching intent to carry extras with a "ticketId" entry, since the extras
		// bundle is used without a null check.
		Bundle extras = this.getIntent().getExtras();
		ticketId = extras.getString("ticketId");

		// ListView
		listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);
		listView = (ListView) findViewById(R.id.list_view);
		modesAdapter = new ModesAdapter(mySelf, listModes,
				R.layout.modes_list_item);
		listView.setAdapter(modesAdapter);
		listView.setVisibility(View.GONE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {
				// The row position indexes listModes directly, because the adapter shows that same
				// list in order. Each map needs "id" (parsed as an integer), "title", "money" and
				// "lingktoarea"; a missing key or a non-numeric id throws here.
				Map<String, Object> map = listModes.get(arg2);
				BuyTicketDetailActivity.modes_id = Integer.parseInt(map.get("id").toString());
				BuyTicketDetailActivity.modes_title = map.get("title").toString();
				BuyTicketDetailActivity.modes_price = map.get("money").toString();
				BuyTicketDetailActivity.modes_linkToArea = map.get("lingktoarea").toString();
				mySelf.finish();
			}
		});

		// 获取配送方式列表
		LoadTask load = new LoadTask();
		// The argument 0 is never read by doInBackground.
		load.execute(0);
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

	class LoadTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Written on the background thread and read in onPostExecute only when the returned status
		 * is "1".
		 */
		List retList = null;
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("delivery", "");
			// LinkedHashMap keeps the parameters in insertion order.
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("id", ticketId);
			jl_params.put("ispost", "true");
			@SuppressWarnings("unchecked")
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(
					"https://tickets.example/api/queryModes.aspx", jl_params, parser);
			Log.d(this.toString(), "..................xmlStr:" + xmlStr.toString());
			String status = "0";
			// Only a result of "1" counts as success, and every other value yields status "0". A
			// reply without a "result" key throws here.
			if (xmlStr.get("result").toString().equals("1")) {
				retList = (List) xmlStr.get("list");
				status = "1";
			}
			return status;
		}

		protected void onPostExecute(String result) {
			// On "0" the no-data toast shows and the progress bar hides, but the list stays
			// hidden.
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, "暂无数据", Toast.LENGTH_SHORT);
				toast.show();
				listViewPb.setVisibility(View.GONE);
			} else {
				// Refills the same list object the adapter holds, so notifyDataSetChanged redraws
				// with the new rows.
				listModes.clear();
				listModes.addAll(retList);
				modesAdapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
		}
	}
}
