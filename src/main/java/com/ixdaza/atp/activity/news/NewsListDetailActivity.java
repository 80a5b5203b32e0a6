/*
 * Shows one news item. onCreate reads the item id and category type from the launching intent,
 * sets the header title, configures the WebView and starts LoadTask. LoadTask runs getData on a
 * background thread, which requests the item detail through HttpUtil with an XML parser and stores
 * either the detail map or the server message in fields. onPostExecute then either shows that
 * message as a toast or renders the title, time and body as HTML. The share handler reads the same
 * detail map, so it does nothing until a load has succeeded.
 */
package com.ixdaza.atp.activity.news;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.ixdaza.atp.R;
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

public class NewsListDetailActivity extends Activity
{
	private int newsId, type;
	private WebView webView;
	private TextView titleTxt;
	private NewsListDetailActivity mySelf = this;
	@SuppressWarnings("unchecked")
	private Map<String,Object> newsDetailMap = new HashMap<String,Object>();
	private ProgressBar loadingPb;
	
	/**
	 * Default toast text; getData replaces it with the server's msg when the result is not "1".
	 */
	private String error = "网络连接失败，请检查一下网络设置";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_list_details);
		Button rebackBtn=(Button)findViewById(R.id.reback_btn);
		if(rebackBtn != null)
		{
			rebackBtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v)
				{
					if(mySelf.isTaskRoot())
					{
					}
					mySelf.finish();
				}
			});
		}

		// 获取新闻 ID
		Bundle bundle = getIntent().getExtras();
		// Both extras are required: a missing extra or a non-numeric value throws here and
		// onCreate fails.
		newsId = Integer.parseInt(bundle.get("id").toString());
		type = Integer.parseInt(bundle.get("type").toString());

		titleTxt = (TextView) findViewById(R.id.title_txt);
		String navTitleTxt = bundle.getString("navTitle");
		// An explicit navTitle wins; otherwise types 1 to 6 get fixed section names, and any other
		// value, e.g. 0 or 7, falls to the last branch.
		if (navTitleTxt == null) {
			// 设置资讯导航
			if (type == 1) {
				titleTxt.setText("赛场风云");
			} else if (type == 2) {
				titleTxt.setText("焦点");
			} else if (type == 3) {
				titleTxt.setText("声音");
			} else if (type == 4) {
				titleTxt.setText("赛况");
			} else if (type == 5) {
				titleTxt.setText("网球斗.乐");
			} else if (type == 6) {
				titleTxt.setText("网坛瞬间");
			} else {
				titleTxt.setText("缤纷视频");
			}
		} else {
			titleTxt.setText(navTitleTxt);
		}

		loadingPb = (ProgressBar) findViewById(R.id.loading_pb);

		webView = (WebView) mySelf.findViewById(R.id.web_view);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		// Stays visible until onPostExecute hides it on either branch.
		loadingPb.setVisibility(View.VISIBLE);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		WebSettings webSettings = webView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setUseWideViewPort(true);

		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setInitialScale(100);

		// Started last so the WebView and progress bar exist before onPostExecute touches them.
		LoadTask task = new LoadTask();
		task.execute(0);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with the onPause call so the Umeng agent can time the page session.
	    MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	/**
	 * Builds a ShareSDK one-key share of the loaded item. Any exception, such as a null
	 * description, is printed and no share dialog appears.
	 */
	public void btnNewsDetailsright(View v)
	{
		try {
			
			if(newsDetailMap!= null&&newsDetailMap.get("title")!=null)
			{
				// The link carries newsId so recipients open the same item.
				String shareUrl="http://www.event-site.example/news_for_atp.aspx?id="+newsId;
				Log.e("Activitis_id",newsId+"...");
				MobSDK.init(this);
				OnekeyShare oks = new OnekeyShare();
				oks.disableSSOWhenAuthorize();
				oks.setTitle(newsDetailMap.get("title").toString());
				oks.setTitleUrl(shareUrl); // 标题的超链接
				oks.setUrl(shareUrl); // 网友点击信息后跳转页面
				oks.setText(newsDetailMap.get("description").toString());
				oks.setImageUrl("file:///android_asset/icon.jpg");
				// When the cached icon file exists, its local path is set as well as the asset
				// image URL.
				File file = DiskCache.getInstance().getFile("ATP_ICON.JPG");
				if(file != null && file.exists())
				{
					oks.setImagePath(file.getAbsolutePath());
				}
				oks.setSiteUrl("http://www.event-site.example/");
				
				oks.setSilent(false);
				// 启动分享
				oks.show(this);
			}
		}
		catch(Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Returns "1" on success and "0" otherwise; the result matters mostly through the fields it
	 * sets for onPostExecute.
	 */
	private String getData(int id)
	{
		String status = "0";
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();

		// The "details" key matches the entry read back from the result map below.
		parser.setKey("", "details");

		// LinkedHashMap keeps the parameters in insertion order, Method before id.
		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("Method", "GetNewsDetail");
		jl_params.put("id", String.valueOf(id));
		
		Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("http://www.event-site.example/atpapp.ashx", jl_params, parser);
		if (result.get("result").equals("1"))
		{
			newsDetailMap = ( Map<String,Object>)result.get("details");
			status = "1";
		}
		else
		{
			error = result.get("msg").toString();
		}

		return status;
	}

	class LoadTask extends AsyncTask<Integer,Integer,String>
	{
		@Override
		protected String doInBackground(Integer... values)
		{
			return getData(newsId);
		}
	
		@Override
		protected void onPostExecute(String result)
		{
			// "0" means getData did not get result "1", so the message in error is shown and the
			// WebView is left empty.
			if(result.equals("0"))
			{
				loadingPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mySelf, error, Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				// Title and time are HTML-escaped, e.g. "A&B" becomes "A&amp;B", while content is
				// appended as-is because it is already markup.
				String title = "<div style='clear:both;'><div style='text-align:left;color:#000;font-weight:bold;font-size:20px;word-wrap:break-word;'>" + TextUtils.htmlEncode(newsDetailMap.get("title").toString()) + "</div>";
				String createDt = "<div style='text-align:left;color:#8C8C8C;font-size:11px;padding:0px 2px 0px 2px;margin-bottom:10px;'>" + TextUtils.htmlEncode(newsDetailMap.get("time").toString()) + "</div></div>";
				String contents = title + createDt + newsDetailMap.get("content").toString();
				
				webView.clearView();
				// ATPUtil formats the assembled markup before it is loaded as UTF-8 HTML.
				webView.loadDataWithBaseURL("", ATPUtil.formatHtmlDataForNews(contents), "text/html", "utf-8", "");
				loadingPb.setVisibility(View.GONE);
			}
		}
	}
}
