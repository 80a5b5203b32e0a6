/*
 * Activity that shows one interaction's details in a WebView and offers sharing, viewing comments
 * and writing a comment. onCreate configures the WebView and wires the two comment buttons.
 * onResume runs LoadTask every time the screen comes back, so the page reloads after the user
 * returns from another screen. getData fills interactionDetailMap or error on the worker thread,
 * and onPostExecute turns the map into one HTML page. The share and comment actions check that the
 * map holds a title, which is how they tell that the details have loaded.
 */
package com.ixdaza.atp.activity.club;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.ATPUtil;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * view the details of one interaction.
 */
public class InteractionDetailActivity extends Activity {

	private InteractionDetailActivity mySelf = this;
	private int id;
	private WebView webView;
	/**
	 * Starts empty, so get("title") is null until a successful load; the button handlers rely on
	 * that to ignore taps before then.
	 */
	private Map<String, Object> interactionDetailMap = new HashMap<String, Object>();

	Global g = Global.getInstance();
	private ProgressBar loadingPb;

	/**
	 * Default toast text for a failed load; getData replaces it with the server's msg when the
	 * reply is not a success.
	 */
	private String error = "网络连接失败，请检查一下网络设置";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interaction_details);

		Button ib = (Button) findViewById(R.id.reback_btn);
		if (ib != null)
			ib.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mySelf.isTaskRoot()) {
					}
					mySelf.finish();
				}
			});

		// 取出Activitis_Id
		id = Integer.parseInt(getIntent().getExtras().get("id").toString());

		loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		webView = (WebView) mySelf.findViewById(R.id.web_view);

		WebSettings webSetting = webView.getSettings();
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setBackgroundColor(Color.parseColor("#EEEEEE"));

		loadingPb.setVisibility(View.VISIBLE);

		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptEnabled(true);// 设置支持javascript脚本             
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置让图片自适应屏幕大小             
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);// 缩放至屏幕的大小
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕大小
		// An initial scale of 100 means 100 percent; together with overview mode and the wide
		// viewport, the page is fitted to the screen width.
		webView.setInitialScale(100);

		initCheckComments();
		initDoComments();
	}

	public void btnShare(View v) {

		try {
			if (interactionDetailMap != null
					&& interactionDetailMap.get("title") != null) {
				// The shared link points at the server page for the same infoid, e.g. id 7 gives a
				// link ending in infoid=7.
				String shareUrl = "http://club.example/atp/HDInfo.aspx?infoid="
						+ id;
				Log.e("Activitis_id", id + "...");

				// The share SDK is initialized on each tap, before the OnekeyShare is built.
				MobSDK.init(this);

				OnekeyShare oks = new OnekeyShare();
				// 关闭sso授权
				oks.disableSSOWhenAuthorize();
				// title标题，微信、QQ和QQ空间等平台使用
				oks.setTitle(interactionDetailMap.get("title").toString());
				// titleUrl QQ和QQ空间跳转链接
				oks.setTitleUrl(shareUrl);
				// text是分享文本，所有平台都需要这个字段
				oks.setText(interactionDetailMap.get("description")
						.toString()
						+ shareUrl
						+ " http://www.event.example");
				// url在微信、微博，Facebook等平台中使用
				oks.setUrl(shareUrl);

				oks.setImageUrl("file:///android_asset/icon.jpg");

				// The cached icon file is attached only when it exists on disk; otherwise only the
				// image URL set above is used.
				File file = DiskCache.getInstance().getFile("ATP_ICON.JPG");
				if (file != null && file.exists()) {
					oks.setImagePath(file.getAbsolutePath());// 确保SDcard下面存在此张图片
				}

				oks.setSiteUrl("http://www.event-site.example/");
				
				oks.setSilent(false);
				// 启动分享GUI
				oks.show(this);
			}
		} catch (Exception e) {
			// Any failure while building or showing the share dialog is only logged, and the user
			// sees nothing.
			e.printStackTrace();
		}
	}

	public void initCheckComments() {
		ImageView check_comments = (ImageView) findViewById(R.id.check_comments);
		check_comments.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (interactionDetailMap != null
						&& interactionDetailMap.get("title") != null) {
					Intent intent = new Intent(getApplication(),
							InteractionCommentActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("id", id);
					bundel.putString("title", interactionDetailMap
							.get("title").toString());
					intent.putExtras(bundel);
					startActivity(intent);
				}

			}
		});
	}

	public void initDoComments() {
		ImageView commentsTxt = (ImageView) findViewById(R.id.comments_et);

		commentsTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (interactionDetailMap != null
						&& interactionDetailMap.get("title") != null) {
					// An empty member cookie means the user is not logged in: they are sent to
					// LoginActivity, with isClose set first, instead of to the comment editor.
					if (g.getCookiemeber().equals("")) {
						Toast toast = Toast.makeText(mySelf, "您还未登陆，请先登陆",
								Toast.LENGTH_SHORT);
						toast.show();
						Intent intent = new Intent(mySelf,
								LoginActivity.class);
						LoginActivity.isClose = true;
						mySelf.startActivity(intent);
					} else {
						// The comment editor is given only the id; unlike the comments list, it
						// takes no title.
						Intent intent = new Intent(getApplication(),
								PublishInterCommentActivity.class);
						Bundle bundel = new Bundle();
						bundel.putInt("id", id);
						intent.putExtras(bundel);
						startActivity(intent);
					}
				}

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loading here rather than in onCreate refreshes the content each time the screen returns
		// to the foreground, such as after posting a comment.
		LoadTask task = new LoadTask();
		task.execute(0);
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressWarnings("unchecked")
	private String getData(int id) {
		String s = "1";
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		// The detail reply has no repeating key; its fields arrive as one map under details.
		parser.setKey("", "details");

		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("infoid", String.valueOf(id));
		Map<String, Object> result = (Map<String, Object>) HttpUtil
				.syncRequest(
						"http://club.example/atp/queryMemHDDetails.aspx",
						jl_params, parser);

		// The reply must contain result. A success yields the details map, and a failure must
		// carry msg, which becomes the toast text.
		if (result.get("result").equals("1")) {
			interactionDetailMap = (Map<String, Object>) result
					.get("details");
		} else {
			s = "0";
			error = result.get("msg").toString();
		}

		return s;
	}

	/**
	 * Load data using AsyncTask
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			return getData(id);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, error,
						Toast.LENGTH_SHORT);
				toast.show();

			} else {
				// Title and time are HTML-escaped before being wrapped in styled divs, while
				// content is appended as it is and rendered as markup.
				String title = "<div style='clear:both; border-bottom:1px solid #e5e6eb; padding-bottom:15px;'><div style='text-align:left;color:#3e3e3e;font-weight:bold;font-size:20px;word-wrap:break-word;'>"
						+ TextUtils.htmlEncode(interactionDetailMap.get("title")
								.toString()) + "</div>";

				String createDt = "<div style='text-align:left;color:#7d7d7d;font-size:11px;padding:0px 2px 0px 2px;margin-bottom:10px;'>"
						+ TextUtils.htmlEncode(interactionDetailMap.get("time").toString())
						+ "</div></div>";
				String contents = title
						+ createDt
						+ interactionDetailMap.get("content");

				// The old page is cleared before the rebuilt HTML is loaded with an empty base
				// URL.
				webView.clearView();
				webView.loadDataWithBaseURL("",
						ATPUtil.formatInteractionHtmlData(contents),
						"text/html", "utf-8", "");

				loadingPb.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
		}
	}

}
