/*
 * Loads one news item by id on a background LoadTask, builds an HTML fragment from its title, time
 * and content, and shows it in a WebView configured in onCreate. MyChromeViewClient handles
 * full-screen video: it moves the page's custom view into the videoWrap container and hides the
 * WebView. It also sets videoFullScreen, which onKeyDown reads so that Back leaves full screen
 * first. onDestroy detaches and destroys the WebView and sets mWebView to null, and LoadTask
 * checks that field before touching any views.
 */
package com.ixdaza.atp.activity.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.util.ATPUtil;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressLint("NewApi")
public class NewsVideoDetailActivity extends Activity implements
		View.OnClickListener {
	private NewsVideoDetailActivity mySelf = this;
	/**
	 * Both values are parsed from intent extras in onCreate; only newsId is passed to getData.
	 */
	private int newsId, type;
	/**
	 * Replaced by the background result; null signals that the request did not succeed.
	 */
	private Map<String, Object> newsDetailMap = new HashMap<String, Object>();
	private TextView titleTxt;
	private View newsDetailPanel;
	private ProgressBar loadingPb;
	/**
	 * Kept as a field so onKeyDown can call onHideCustomView on it.
	 */
	private WebChromeClient mChromeClient;

	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_video_details);
		MobclickAgent.setScenarioType(this,
				MobclickAgent.EScenarioType.E_UM_NORMAL);

		Button backBtn = (Button) findViewById(R.id.reback_btn);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (mySelf.isTaskRoot()) {
					}
					mySelf.finish();
				}
			});
		}

		Bundle bundle = getIntent().getExtras();
		// parseInt throws if the extra is missing or not numeric.
		newsId = Integer.parseInt(bundle.get("id").toString());
		type = Integer.parseInt(bundle.get("type").toString());
		titleTxt = (TextView) findViewById(R.id.title_txt);
		titleTxt.setText("缤纷视频");

		this.newsDetailPanel = findViewById(R.id.news_list_detail_panel);
		this.loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		this.mWebView = ((WebView) mySelf.findViewById(R.id.web_view));
		// Any exception during setup silently skips the remaining settings in this block.
		try {
			mChromeClient = new MyChromeViewClient();
			this.mWebView.setWebChromeClient(mChromeClient);
			this.mWebView.setWebViewClient(new MyWebViewClient());
			this.mWebView.getSettings().setRenderPriority(
					WebSettings.RenderPriority.HIGH);
			this.mWebView.getSettings().setJavaScriptEnabled(true);
			this.mWebView.getSettings().setDomStorageEnabled(true);
			this.mWebView.getSettings().setBuiltInZoomControls(true);
			this.mWebView.getSettings().setUseWideViewPort(true);
			this.mWebView.getSettings().setLoadWithOverviewMode(true);
			this.mWebView.getSettings().setSavePassword(false);
			this.mWebView.getSettings().setSaveFormData(false);
			this.mWebView.getSettings().setGeolocationEnabled(true);
			this.mWebView.getSettings()
					.setJavaScriptCanOpenWindowsAutomatically(true);
			this.mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			this.mWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			// UA末尾追加微信标识
			this.mWebView.getSettings().setUserAgentString(
					this.mWebView.getSettings().getUserAgentString()
							+ ";" + "MicroMessenger/5.0.351");

			// Gives the WebView focus on press and release; returning false lets the WebView still
			// handle the touch itself.
			this.mWebView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}
					return false;
				}
			});
		} catch (Exception ex) {
		}
		// Repeated outside the try so the background color is set even if setup threw early.
		this.mWebView.setBackgroundColor(Color.parseColor("#FFFFFF"));

		// The panel stays hidden and the spinner visible until LoadTask completes.
		this.newsDetailPanel.setVisibility(View.GONE);
		this.loadingPb.setVisibility(View.VISIBLE);
		LoadTask task = new LoadTask();
		task.execute(0);
	}

	/**
	 * True from onShowCustomView until onHideCustomView.
	 */
	boolean videoFullScreen = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// In full screen, Back closes the video view and returns false instead of passing the key
		// to the default handling.
		if (videoFullScreen && (keyCode == KeyEvent.KEYCODE_BACK)) {
			mChromeClient.onHideCustomView();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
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

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			((ViewGroup) this.mWebView.getParent()).removeView(this.mWebView);
			this.mWebView.stopLoading();

			this.mWebView.removeAllViews();

			this.mWebView.clearView();
			this.mWebView.destroy();
			// The null value tells a still-running LoadTask not to touch the released view.
			this.mWebView = null;

			finish();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	class LoadTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			String result = "0";
			// getData performs the network request synchronously on the background thread.
			NewsVideoDetailActivity.this.newsDetailMap = NewsVideoDetailActivity.this
					.getData(NewsVideoDetailActivity.this.newsId);
			if (NewsVideoDetailActivity.this.newsDetailMap != null) {
				result = "1";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// 加载中页面已关闭：onDestroy 已释放 WebView
			if (mWebView == null) {
				return;
			}
			// Either the failure marker or a null map leads to the error toast; the panel stays
			// hidden.
			if (result.equals("0") || NewsVideoDetailActivity.this.newsDetailMap == null) {
				NewsVideoDetailActivity.this.loadingPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mySelf, "网络连接失败，请检查一下网络设置",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// The "title" and "time" values are wrapped in styled divs, the raw "content" is
				// appended, and the whole string is passed through ATPUtil before loading; each
				// key must be present, or toString throws.
				String htmlData = "<div style='clear:both;'><div style='text-align:left;color:#000;font-weight:bold;font-size:20px;word-wrap:break-word;'>"
						+ NewsVideoDetailActivity.this.newsDetailMap.get("title").toString() + "</div>";
				htmlData += "<div style='text-align:left;color:#8C8C8C;font-size:11px;padding:0px 2px 0px 2px;margin-bottom:10px;'>"
						+ NewsVideoDetailActivity.this.newsDetailMap.get("time")
								.toString() + "</div></div>";
				htmlData += NewsVideoDetailActivity.this.newsDetailMap.get("content").toString();
				htmlData = ATPUtil.formatHtmlDataNewVideoDetails(htmlData);
				mWebView.clearView();
				// The content is loaded as an HTML string with an empty base URL and history URL.
				mWebView.loadDataWithBaseURL("", htmlData,
						"text/html", "utf-8", "");

				NewsVideoDetailActivity.this.newsDetailPanel.setVisibility(View.VISIBLE);
				NewsVideoDetailActivity.this.loadingPb.setVisibility(View.GONE);
			}
		}
	}

	
	class MyWebViewClient extends WebViewClient {
	}

	private WebView mWebView;

	class MyChromeViewClient extends WebChromeClient {
		/**
		 * Inflated on first request and reused on later calls.
		 */
		private View mVideoProgressView = null;
		private View myView = null;
		private CustomViewCallback myCallback = null;

		MyChromeViewClient() {
		}

		public View getVideoLoadingProgressView() {
			if (this.mVideoProgressView == null)
				this.mVideoProgressView = LayoutInflater.from(
						NewsVideoDetailActivity.this.mySelf).inflate(
						R.layout.video_loading_progress, null);
			return this.mVideoProgressView;
		}

		/**
		 * Notifies and drops the callback, removes the video view from its wrapper, then shows the
		 * WebView again and hides the wrapper.
		 */
		public void onHideCustomView() {
			Thread.currentThread().getId();
			videoFullScreen = false;

			if (this.myView != null) {
				if (this.myCallback != null) {
					this.myCallback.onCustomViewHidden();
					this.myCallback = null;
				}
				ViewGroup videoWrap = (ViewGroup) this.myView.getParent();
				videoWrap.removeView(this.myView);

				mWebView.setVisibility(View.VISIBLE);
				videoWrap.setVisibility(View.GONE);

				this.myView = null;
			}
		}

		public void onShowCustomView(View view,
				CustomViewCallback callback) {
			// If a callback is still held, this request only reports the previous view as hidden
			// and clears it; the new view is not shown.
			if (this.myCallback != null) {
				this.myCallback.onCustomViewHidden();
				this.myCallback = null;
				return;
			}
			videoFullScreen = true;
			Thread.currentThread().getId();
			ViewGroup videoWrap = (ViewGroup) NewsVideoDetailActivity.this.mySelf
					.findViewById(R.id.videoWrap);

			videoWrap.getClass().getName();
			mWebView.setVisibility(View.GONE);

			videoWrap.addView(view);
			videoWrap.setVisibility(View.VISIBLE);
			videoWrap.setOnClickListener(NewsVideoDetailActivity.this.mySelf);

			this.myView = view;
			this.myCallback = callback;

			// Points the activity field at this instance so onKeyDown hides the view through the
			// same client.
			mChromeClient = this;
		}
	}

	/**
	 * Sends a synchronous GetNewsDetail request with the id and returns the parsed "details" map
	 * when "result" equals "1", otherwise null.
	 */
	private Map<String, Object> getData(int id) {
		Map<String, Object> resultMap = null;
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("", "details");
		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("Method", "GetNewsDetail");
		jl_params.put("id", String.valueOf(id));
		Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest(
				"http://www.tennis-events.example/atpapp.ashx", jl_params, parser);
				
		Log.d(this.toString(), "....................result ===" + result);
		// The response map must contain a "result" key, and the comparison succeeds only for the
		// string "1".
		if (result.get("result").equals("1")) {
			resultMap = (Map<String, Object>) result.get("details");
		}
		return resultMap;
	}

	@Override
	public void onClick(View v) {
	}
}
