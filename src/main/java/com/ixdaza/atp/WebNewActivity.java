/*
 * Shows a web page in a WebView under a title bar, with both the page and the title taken from the
 * launching intent's "url" and "title_tx" extras. onCreate calls initView first, which binds the
 * views and reads the extras, and then initWebView, which configures the view and loads url. That
 * order matters because initWebView needs both web_view and url to be set already. The back button
 * only finishes the activity, and onDestroy releases the WebView.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class WebNewActivity extends Activity {
    private WebView web_view;
    private TextView title;
    private Button reback_btn;
    private String title_tx, url;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_new);


        initView();
        initWebView();
    }



    private void initWebView() {


        web_view.setBackgroundColor(Color.parseColor("#EEEEEE"));



        web_view.getSettings().setSupportZoom(true);
        web_view.getSettings().setBuiltInZoomControls(true);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebChromeClient(new WebChromeClient());
        web_view.setWebViewClient(new WebViewClient());
        web_view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        // A wide viewport with overview mode and a 45 percent initial scale opens the page zoomed
        // out to fit the screen, and the built-in zoom controls let the user enlarge it.
        web_view.getSettings().setUseWideViewPort(true);
        web_view.setInitialScale(45);
        web_view.getSettings().setLoadWithOverviewMode(true);
        web_view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        web_view.loadUrl(url);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the WebView's native resources, so the view must not be touched after this call.
        web_view.destroy();
    }

    private void initView() {
        title = (TextView) findViewById(R.id.title_txt);
        reback_btn = (Button) findViewById(R.id.reback_btn);
        web_view = (WebView) findViewById(R.id.web_view);
        // When an extra is absent, getStringExtra leaves that field null.
        if (getIntent() != null) {

            url = getIntent().getStringExtra("url");

            title_tx = getIntent().getStringExtra("title_tx");

        }
        Log.e("ddd", url + "..." + title_tx);
        title.setText(title_tx);

        reback_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
