/*
 * Shows a page under the title from the "navTitle" extra, with JavaScript on and navigation kept
 * inside the view by a plain WebViewClient. The back button finishes the activity, and onDestroy
 * releases the WebView.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * 网页：标题栏显示navTitle；有content时直接显示该内容，否则加载url
 */
public class WebUrlActivity extends Activity {
	private WebUrlActivity mySelf = this;
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_new);

		((TextView) findViewById(R.id.title_txt)).setText(getIntent().getStringExtra("navTitle"));
		Button reback = (Button) findViewById(R.id.reback_btn);
		reback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mySelf.finish();
			}
		});

		webView = (WebView) findViewById(R.id.web_view);
		webView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		String content = getIntent().getStringExtra("content");
		// Only a missing extra falls back to the url; any content string present is rendered as
		// HTML.
		if (content != null)
			webView.loadDataWithBaseURL("", content, "text/html", "utf-8", "");
		else
			webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so the view stops loading and frees its resources when the
		// screen closes.
		webView.destroy();
	}
}
