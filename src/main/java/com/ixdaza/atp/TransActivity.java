/*
 * Shows two tabs of event information in a WebView, loading from the server in a LoadTask once on
 * start and again each time a tab is tapped. The type field records the active tab, 1 or 2.
 * LoadTask passes type to getData on a background thread and stores the result in detailMap. On
 * success it builds HTML for the WebView and swaps the progress bar for the content panel;
 * otherwise it shows a network error toast. onResume and onPause report the activity to the
 * analytics library.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.util.ATPUtil;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class TransActivity extends Activity {
	private TransActivity mySelf = this;
	private LinearLayout twoNav1;
	private TextView twoNavTxt1;

	private TextView twoNavTxt2;
	private LinearLayout twoNav2;

	/**
	 * Read again in onPostExecute rather than captured by the task, so the HTML follows the tab
	 * that is active when the load finishes.
	 */
	private int type = 1;

	private View newsDetailPanel;
	private WebView webView;
	private ProgressBar loadingPb;

	// 活动内容
	private Map<String, Object> detailMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trans);
		

		Button ib = (Button) findViewById(R.id.reback_btn);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mySelf.isTaskRoot()) {

					}
					mySelf.finish();
				}
			});
		}

		// Both colors are captured by the tab listeners, which swap them so the tapped tab gets
		// color_on and the selected background.
		int color_on = mySelf.getResources().getColor(
				R.color.two_nav_selector_font_color);
		int color = mySelf.getResources()
				.getColor(R.color.two_nav_font_color);

		twoNavTxt1 = (TextView) this.findViewById(R.id.two_nav_txt_1);
		twoNavTxt2 = (TextView) this.findViewById(R.id.two_nav_txt_2);
		twoNav1 = (LinearLayout) this.findViewById(R.id.twoNav1);
		twoNav2 = (LinearLayout) this.findViewById(R.id.twoNav2);

		// Tapping a tab restyles both tabs and reloads, even if that tab was already selected.
		twoNav1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				twoNavTxt1.setTextColor(color_on);
				twoNav1.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt2.setTextColor(color);
				twoNav2.setBackgroundResource(R.drawable.two_nav_bg);

				type = 1;

				LoadTask load = new LoadTask();
				load.execute(0);
			}
		});

		twoNav2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				twoNavTxt2.setTextColor(color_on);
				twoNav2.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt1.setTextColor(color);
				twoNav1.setBackgroundResource(R.drawable.two_nav_bg);

				type = 2;

				LoadTask load = new LoadTask();
				load.execute(0);
			}
		});

		newsDetailPanel = findViewById(R.id.about_panel);
		loadingPb = (ProgressBar) this.findViewById(R.id.loading_pb);

		webView = (WebView) mySelf.findViewById(R.id.web_view);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setBackgroundColor(Color.parseColor("#EEEEEE"));

		// Content stays hidden until the first successful load; a failed first load leaves the
		// progress bar showing.
		newsDetailPanel.setVisibility(View.GONE);
		loadingPb.setVisibility(View.VISIBLE);

		// 加载数据
		LoadTask load = new LoadTask();
		load.execute(0);
	}

	class LoadTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... arg0) {
			detailMap = getData(type);
			return detailMap == null ? "0" : "1";
		}

		@Override
		protected void onPostExecute(String result) {
			// Toast appears when getData yields null, i.e. the result was not "1".
			if (!result.equals("0") && detailMap != null) {
				String content = "";

				// Only type 2 gets the link; type 1 renders the wrapper with empty content.
				if (type != 1) {
					// 交通信息
					content = "<a href='bdapp://map/line?coordtype=&zoom=&region=\u4e0a\u6d77&name=28&src=yourCompanyName|yourAppName'>\u7ebf\u8def\u67e5\u8be2</a>";
				}

				content = ATPUtil
						.formatHtmlData("<div class='content-wrap'><div class='content'>"
								+ content + "</div></div>");

				// Clears the previous tab's page before the new HTML is loaded.
				webView.clearView();
				webView.loadDataWithBaseURL("", content, "text/html", "utf-8",
						"");

				newsDetailPanel.setVisibility(View.VISIBLE);
				loadingPb.setVisibility(View.GONE);
			} else {
				Toast toast = Toast.makeText(mySelf,
						"网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
			}

		}
	}

	/**
	 * 
	 * 方法描述：活动安排和交通信息内容
	 * 
	 */
	private Map<String, Object> getData(int type) {
		// null when result is not "1", so the failure toast shows.
		Map<String, Object> resultMap = null;

		// The parser is keyed on "details"; a reply whose result is "1" yields that map, which is
		// returned as it is.
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("", "details");

		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		// The tab number is sent as the "type" parameter.
		jl_params.put("type", String.valueOf(type));

		Map<String, Object> result = (Map<String, Object>) HttpUtil
				.syncRequest("http://atp-club.example/atp/queryActiveDetails.aspx", jl_params, parser);

		if (result.get("result").equals("1")) {
			resultMap = (Map<String, Object>) result.get("details");
		}

		return resultMap;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library sees each period the activity is in front.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
