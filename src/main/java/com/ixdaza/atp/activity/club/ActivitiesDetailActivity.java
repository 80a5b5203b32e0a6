/*
 * Shows one club activity's details in a WebView and lets the user join it, check in, comment on
 * it or share it. onCreate reads the "id" extra, enables JavaScript and registers this activity as
 * the page's "javatojs" object, wires the comment buttons, starts a LoadTask and starts the
 * location client. LoadTask fetches the details into activitiesDetailMap, builds an HTML page
 * whose buttons call pactivities and checkin through that object, and loads it. Both callbacks
 * need a non-empty member cookie in Global, and without one they open LoginActivity. Otherwise
 * they run regActiveLoadTask or SignInLoadTask, which report the server's answer in a toast.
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
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.location.LocationClient;
import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.ATPUtil;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivitiesDetailActivity extends Activity {
    private ActivitiesDetailActivity mySelf = this;
    /**
     * Starts empty and is replaced by the server's details map; the share and comment handlers
     * check its "title" entry to tell whether loading has finished.
     */
    private Map<String, Object> activitiesDetailMap = new HashMap<String, Object>();
    private int id;
    Global g = Global.getInstance();
    private WebView webView;
    public LocationClient mLocationClient = null;
    private ProgressBar loadingPb;
    /**
     * Default failure text, which getData overwrites with the server's "msg" when the details
     * request fails.
     */
    private String error = "网络连接失败，请检查一下网络设置";
    /**
     * Set by LoadTask when the end date is before today; it picks the closed-activity join image.
     */
    private boolean isover = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activities_details);

        Button ib = (Button)findViewById(R.id.reback_btn);

        if (ib != null) {
            ib.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (mySelf.isTaskRoot()){
                    }
                    mySelf.finish();
                }

            });
        }


        // The "id" extra must be present and numeric, otherwise this line throws and the activity
        // fails to start.
        id = Integer.parseInt(getIntent().getExtras().get("id").toString());


        loadingPb = (ProgressBar) mySelf.findViewById(R.id.loading_pb);
        webView = (WebView) mySelf.findViewById(R.id.web_view);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.setBackgroundColor(Color.parseColor("#EEEEEE"));

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        loadingPb.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 启用JS脚本
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        // Registers this activity under the name the generated page calls,
        // window.javatojs.pactivities() and window.javatojs.checkin(); only methods marked
        // @JavascriptInterface can be reached from the page.
        webView.addJavascriptInterface(this, "javatojs");
        webView.loadUrl("javascript:function()");



        // The comment listeners are set before the data arrives, and they ignore taps until
        // activitiesDetailMap has a title.
        initCheckComments();
        initDoComments();
        LoadTask task = new LoadTask();
        task.execute(0);

        // The client may be null; a location is requested only once the client reports that it has
        // started.
        mLocationClient = ATPUtil.getBaiduLocationClient(getApplicationContext());
        if (mLocationClient != null) mLocationClient.start();
        if (mLocationClient != null && mLocationClient.isStarted())
            mLocationClient.requestLocation();
    }



    @Override
    public void onDestroy(){
        if (mLocationClient != null) mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * Called from the page's check-in button. With no member cookie it opens login; with a cookie
     * but either coordinate empty it shows a toast asking the user to enable GPS and try again;
     * with both coordinates it starts SignInLoadTask.
     */
    @JavascriptInterface
    public void checkin() {

        if (g.getCookiemeber().equals("")) {
            Intent intent = new Intent(mySelf, LoginActivity.class);
            // Sets the static LoginActivity.isClose flag before LoginActivity starts, so that
            // activity sees it.
            LoginActivity.isClose = true;

            mySelf.startActivity(intent);
        } else {
            if (g.getCoor1().equals("") || g.getCoor2().equals("")) {
                Toast toast = Toast.makeText(mySelf, "未获取到您的位置。请开启GPS，60秒后再试一次。", Toast.LENGTH_SHORT);
                toast.show();
            } else {
                SignInLoadTask load = new SignInLoadTask();
                load.execute(0);
            }
        }


    }

    @JavascriptInterface
    public void pactivities() {
        if (g.getCookiemeber().equals("")) {
            Intent intent = new Intent(mySelf, LoginActivity.class);
            LoginActivity.isClose = true;

            mySelf.startActivity(intent);
        } else {
            regActiveLoadTask load = new regActiveLoadTask();
            load.execute(0);
        }

    }


    /**
     * Its View parameter fits a click-handler signature. It shares only after the details have
     * loaded, using a link built from id, the title and the "description" entry, which must be
     * present because toString is called on it.
     */
    public void btnShare(View v) {
        try {

            if (activitiesDetailMap != null && activitiesDetailMap.get("title") != null) {

                String shareUrl = "http://club.example/atp/activity_for_atp.aspx?actid=" + id;
                Log.e("Activitis_id", id + "..." + shareUrl);
                OnekeyShare oks = new OnekeyShare();
                oks.disableSSOWhenAuthorize();
                oks.setTitle(activitiesDetailMap.get("title").toString());
                // 分享链接
                oks.setTitleUrl(shareUrl);
                oks.setUrl(shareUrl);
                oks.setText(activitiesDetailMap.get("description").toString());
                oks.setImageUrl("file:///android_asset/icon.jpg");
                // A local image path is added only when the cached icon file exists on disk.
                File file = DiskCache.getInstance().getFile("ATP_ICON.JPG");
                if (file != null && file.exists()) {
                    oks.setImagePath(file.getAbsolutePath());
                }// imagePath是图片的本地路径

                oks.setSiteUrl("http://www.tournament.example/");
                oks.setSilent(false);
                oks.show(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens CommentActivity with the activity id and title, but only once the details have loaded.
     */
    public void initCheckComments() {
        TextView check_comments = (TextView) findViewById(R.id.check_comments);
        check_comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activitiesDetailMap != null && activitiesDetailMap.get("title") != null) {
                    Intent intent = new Intent(getApplication(), CommentActivity.class);
                    Bundle bundel = new Bundle();
                    bundel.putInt("id", id);
                    bundel.putString("title", activitiesDetailMap.get("title").toString());
                    intent.putExtras(bundel);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Opening the publish screen needs both loaded details and a member cookie; without a cookie
     * the user gets a toast and is sent to login.
     */
    public void initDoComments() {
        TextView commentsTxt = (TextView) findViewById(R.id.comments_et);
        commentsTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activitiesDetailMap != null && activitiesDetailMap.get("title") != null) {
                    if (g.getCookiemeber().equals("")) {
                        Toast toast = Toast.makeText(mySelf, "您还未登陆，请先登陆", Toast.LENGTH_SHORT);
                        toast.show();
                        Intent intent = new Intent(mySelf, LoginActivity.class);
                        LoginActivity.isClose = true;
                        mySelf.startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplication(), PublishCommentActivity.class);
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
        // Paired with MobclickAgent.onPause below, so the analytics agent records each time the
        // activity is in the foreground.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    /**
     * Runs on the background thread. It stores the server's "details" map on success or its "msg"
     * text on failure, and returns "1" or "0" for onPostExecute to read on the UI thread.
     */
    private String getData(int id) {
        OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
        parser.setKey("", "details");
        LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
        jl_params.put("id", String.valueOf(id));
        Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("http://club.example/atp/queryActiveDetails.aspx", jl_params, parser);

        // The stored object is compared with the string "1", so only a String value "1" counts as
        // success.
        if (result.get("result").equals("1")) {
            activitiesDetailMap = (Map<String, Object>) result.get("details");

            return "1";
        } else {
            error = result.get("msg").toString();
            return "0";
        }
    }

    class LoadTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected String doInBackground(Integer... params) {


            return getData(id);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("0")) {
                Toast toast = Toast.makeText(mySelf, error, Toast.LENGTH_SHORT);
                toast.show();
            } else {


                // Dates arrive as yyyy-MM-dd and are shown as month/day; Calendar.MONTH is
                // zero-based, so a March date gives 2 and is shown as "3/" plus the day. If
                // parsing fails, the texts not yet set stay empty.
                Calendar startCal = Calendar.getInstance();
                Calendar endCal = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                String startdt = "";
                String endDt = "";
                if (activitiesDetailMap.get("starttime") != null) {
                    try {
                        startCal.setTime(df.parse(activitiesDetailMap.get("starttime").toString()));
                        startdt = (startCal.get(Calendar.MONTH) + 1) + "/" + startCal.get(Calendar.DAY_OF_MONTH);
                        endCal.setTime(df.parse(activitiesDetailMap.get("endtime").toString()));
                        endDt = (endCal.get(Calendar.MONTH) + 1) + "/" + endCal.get(Calendar.DAY_OF_MONTH);

                        // Formatting and re-parsing today's date drops the time of day, so isover
                        // becomes true only when the end day is strictly before today; an activity
                        // ending today still counts as open.
                        if (endCal.getTime().before(df.parse(df.format(new Date())))) {
                            isover = true;

                        }
                    } catch (ParseException e) {
                        Log.d(this.toString(), e.toString());
                    }
                }

                // The page is built only when a title is present, and "content", "address",
                // "count" and "signin" must also exist.
                if (activitiesDetailMap.containsKey("title")) {
                    String title = activitiesDetailMap.get("title").toString();
                    String detail = activitiesDetailMap.get("content").toString();
                    String address = activitiesDetailMap.get("address").toString();
                    String count = activitiesDetailMap.get("count").toString();


                    // Title, address and count are HTML-escaped, while the "content" text is
                    // inserted as it is, so its markup renders.
                    String titles = "<div class='title'>" + TextUtils.htmlEncode(title) + "</div>";
                    String content1 = "<div class='contents'><div class='tips'>活动时间：</div><div class='date'>" + startdt + " - " + endDt + "</div></div>";
                    String content2 = "<div class='contents'><div class='tips'>活动地点：</div><div class='date'>" + TextUtils.htmlEncode(address) + "</div></div>";
                    String content3 = "<div class='contents'><div class='tips'>活动已参加人数：</div><div class='date'>" + TextUtils.htmlEncode(count) + "人</div></div>";
                    String contents = "<div class='desc'>" + content1 + content2 + content3 + "</div>";
                    String details = "<div>" + detail + "</div>";
                    String lin = "<div class='lin'>&nbsp;</div>";
                    // A "signin" value of 1 adds the check-in button under the join button, and
                    // isover picks which join image is shown, giving four possible layouts.
                    int signin = Integer.parseInt(activitiesDetailMap.get("signin").toString());
                    String manager;
                    if (signin == 1) {
                        if (isover) {
                            manager = "<div class='activities'>" +
                                    "<a href='javascript:;' onClick='window.javatojs.pactivities();'><img src='http://club.example/images/activities_over.png' width='551'/></a>" +
                                    "</div>" + "<div class='checkin'><a href='javascript:;' onClick='window.javatojs.checkin();'><img src='http://club.example/images/checkin.png'/></a></div>";
                        } else {
                            manager = "<div class='activities'>" +
                                    "<a href='javascript:;' onClick='window.javatojs.pactivities();'><img src='http://club.example/images/activities.png' width='551'/></a>" +
                                    "</div>" + "<div class='checkin'><a href='javascript:;' onClick='window.javatojs.checkin();'><img src='http://club.example/images/checkin.png'/></a></div>";
                        }

                    } else {
                        if (isover) {
                            manager = "<div class='activities'>" +
                                    "<a href='javascript:;' onClick='window.javatojs.pactivities();'><img src='http://club.example/images/activities_over.png' width='551'/></a>" +
                                    "</div>";
                        } else {
                            manager = "<div class='activities'>" +
                                    "<a href='javascript:;' onClick='window.javatojs.pactivities();'><img src='http://club.example/images/activities.png' width='551'/></a>" +
                                    "</div>";
                        }

                    }

                    // The page order is title, separator, body, the time/place/count block and
                    // then the buttons, wrapped in the content divs and passed through
                    // ATPUtil.formatHtmlDataClub.
                    String content = titles + lin + details + contents + manager;
                    content = ATPUtil.formatHtmlDataClub("<div class='content-wrap'><div class='content'>"+
                            content+"</div></div>");
                    webView.clearView();
                    webView.loadDataWithBaseURL("", content, "text/html", "utf-8", "");

                    // The progress bar is hidden only here, after a successful load that has a
                    // title.
                    loadingPb.setVisibility(View.GONE);

                }
            }

        }

    }

    /**
     * Sends the member cookie and activity id to register for the activity; on failure the
     * server's "msg" is kept for the toast.
     */
    class regActiveLoadTask extends AsyncTask<Integer, Integer, String> {
        String regActiveMsg = "";

        @Override
        protected String doInBackground(Integer... params) {

            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
            jl_params.put("CookieMember", g.getCookiemeber());
            jl_params.put("activityid", "" + id);

            Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("https://club.example/atp/regActive.aspx", jl_params, parser);
            if (result.get("result").equals("1")) {
                return "1";
            } else {
                regActiveMsg = result.get("msg").toString();
                return "0";
            }

        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("0")) {
                Toast toast = Toast.makeText(mySelf, regActiveMsg, Toast.LENGTH_SHORT);
                toast.show();
            } else {


                Toast toast = Toast.makeText(mySelf, "参加活动成功", Toast.LENGTH_SHORT);
                toast.show();


            }

        }

    }


    /**
     * Sends the activity id, member cookie and both coordinates, read from Global when the task
     * runs; on failure the server's "msg" is kept for the toast.
     */
    class SignInLoadTask extends AsyncTask<Integer, Integer, String> {
        String signin_msg = "";

        @Override
        protected String doInBackground(Integer... params) {

            // This local variable hides the field g but reads the same Global instance.
            Global g = Global.getInstance();
            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
            //activityid、CookieMember、coor1、coor2
            jl_params.put("activityid", "" + id);
            jl_params.put("CookieMember", g.getCookiemeber());
            jl_params.put("coor1", g.getCoor1());
            jl_params.put("coor2", g.getCoor2());


            Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("https://club.example/atp/signIn.aspx", jl_params, parser);
            if (result.get("result").equals("1")) {
                return "1";
            } else {
                signin_msg = result.get("msg").toString();
                return "0";
            }
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("0")) {
                Toast toast = Toast.makeText(mySelf, signin_msg, Toast.LENGTH_SHORT);
                toast.show();
            } else {


                Toast toast = Toast.makeText(mySelf, "签到成功", Toast.LENGTH_SHORT);
                toast.show();


            }

        }

    }


}
