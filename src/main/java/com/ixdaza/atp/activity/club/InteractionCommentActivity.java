/*
 * Activity that shows the comments on one interaction, whose id arrives in the launching intent,
 * as a paged pull-to-refresh list. onCreate reads the extras, wires the list and adapter, and
 * calls refresh. refresh and onLoadMore set the static startId cursor and run LoadTask, which
 * fetches up to LIMIT comments for infoid and then replaces or extends listComments on the UI
 * thread.
 */
package com.ixdaza.atp.activity.club;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.CommentsAdapter;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * show the comments list of an interaction
 */
public class InteractionCommentActivity extends Activity implements
		XListView.IXListViewListener {

	private InteractionCommentActivity mySelf = this;
	private List<Map<String, Object>> listComments = new ArrayList<Map<String, Object>>();

	/**
	 * Static fields are shared by every instance of this activity; refresh resets startId whenever
	 * a screen is created.
	 */
	private static XListView commentsListView;
	private static String startId = "";
	private ProgressBar listViewPb;
	private CommentsAdapter commentsAdapter;

	private final static int LIMIT = 10;
	/**
	 * Sent as infoid with every page request; set once from the extras.
	 */
	private int infoid = 0;
	private String infoTitle = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comments);

		ImageView ib = (ImageView) findViewById(R.id.back_btn);
		if (ib != null)
			ib.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mySelf.finish();
				}
			});

		Bundle bundle = getIntent().getExtras();
		// Both extras must be present: a missing id or title throws here, and id must be a decimal
		// integer for parseInt.
		infoid = Integer.parseInt(bundle.get("id").toString());
		infoTitle = bundle.get("title").toString();

		commentsListView = (XListView) findViewById(R.id.comments_list);
		commentsListView.setXListViewListener(this);
		commentsListView.setVisibility(View.GONE);
		commentsListView.setPullLoadEnable(true);

		listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);

		commentsAdapter = new CommentsAdapter(mySelf, listComments,
				R.layout.inter_comments_list_item);
		commentsListView.setAdapter(commentsAdapter);

		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Session analytics expect matching onResume and onPause calls, so these two overrides go
		// together.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// initializing data and refreshing ListView
	private void refresh() {
		listViewPb.setVisibility(View.VISIBLE);
		startId = "";
		LoadTask task = new LoadTask();
		task.execute(0);
	}

	private void onLoad() {
		commentsListView.stopRefresh();
		commentsListView.stopLoadMore();
	}

	// ListView down slide operation
	@Override
	public void onRefresh() {
		refresh();
	}

	// ListView loadmore operation
	@Override
	public void onLoadMore() {
		// Load-more here shows the full progress bar, so the else branch has to hide it again when
		// there is nothing to page from.
		listViewPb.setVisibility(View.VISIBLE);
		if (listComments.size() > 0) {
			// Example: with comments whose last id is 57, the next request sends startid 57, limit
			// 10 and the same infoid, and the reply is appended.
			startId = listComments.get(listComments.size() - 1).get("id")
					.toString();
			LoadTask task = new LoadTask();
			task.execute(0);
		} else { onLoad(); listViewPb.setVisibility(View.GONE); }
	}

	/**
	 * Using AsyncTask to load data
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		List retList = null;

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(Integer... params) {
			String s = "1";

			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("comment", "");

			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("startid", startId);
			jl_params.put("limit", LIMIT + "");
			jl_params.put("infoid", infoid + "");

			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil
					.syncRequest(
							"http://club.example/atp/queryHDComments.aspx",
							jl_params, parser);

			if (xmlStr.get("result").toString().equals("1")) {
				retList = (List<Map<String, Object>>) xmlStr.get("list");
			} else {
				s = "0";
			}

			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// Any result other than 1 lands here; only the success branch makes the list visible,
			// so after a failed first load it stays hidden.
			if (result.equals("0")) {
				listViewPb.setVisibility(View.GONE);
				onLoad();
				Toast toast = Toast.makeText(mySelf, "暂无数据",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// A non-empty cursor means load-more, so rows are appended; an empty one means
				// refresh, so the old rows are dropped first.
				if (!startId.equals("")) {
					listComments.addAll(retList);
					commentsAdapter.notifyDataSetChanged();
					onLoad();
				} else {
					listComments.clear();
					listComments.addAll(retList);
					commentsAdapter.notifyDataSetChanged();
					onLoad();
				}
				commentsListView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
		}
	}

}
