/*
 * Shows a paged list of gallery items of one type in a pull-to-refresh XListView. refresh clears
 * startId and onLoadMore sets it to the id of the last loaded item, then each starts a LoadTask
 * that asks the server for up to LIMIT items of this type from that startId. In onPostExecute,
 * startId decides whether the returned page replaces listNews or is appended to it. The adapter is
 * then notified, and onLoad stops the list's pull indicators. Because listNews is the same list
 * object the adapter was built with, changes to it show on screen once notifyDataSetChanged is
 * called.
 */
package com.ixdaza.atp.activity.news;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.NewsImageAdapter;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

public class NewsImageActivity extends Activity implements XListView.IXListViewListener{
    private XListView newsListView;
    private NewsImageAdapter newsAdapter;
    /**
     * Page size, sent to the server as "limit".
     */
    private static final int LIMIT = 10;
    /**
     * Handed to the adapter as-is and changed in place by the task, never replaced.
     */
    private List<Map<String,Object>> listNews = new ArrayList<Map<String,Object>>();
    private NewsImageActivity mySelf = this;
    private TextView titleTxt;
    private ProgressBar listViewPb;
    
    /**
     * Replaced in onCreate by the intent's "type" extra.
     */
    private int type = 6;
    /**
     * Empty for a first or refreshed page; otherwise the id of the last item already shown.
     */
    private String startId = "";

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list);
        
        ImageView ib = (ImageView)findViewById(R.id.back_btn);
        if(ib !=null)
        {
            ib.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    if(mySelf.isTaskRoot()){
                        
                    }
                    mySelf.finish();
                }
            });
        }
        
        // A missing or non-numeric "type" extra throws here and the activity does not open.
        this.type = Integer.parseInt(getIntent().getExtras().get("type").toString());
        
        this.titleTxt = (TextView)findViewById(R.id.title_txt);
        this.titleTxt.setText("精彩图集");

        newsListView = (XListView)findViewById(R.id.news_races_list);        
        newsListView.setXListViewListener(this);
        // Hidden until the first load ends, while the progress bar is shown instead.
        newsListView.setVisibility(View.GONE);
        newsListView.setPullLoadEnable(true);
        
        this.listViewPb = (ProgressBar)findViewById(R.id.list_view_pb);
        newsAdapter = new NewsImageAdapter(this.mySelf, listNews, R.layout.news_image_and_video_item);
        newsListView.setAdapter(newsAdapter);
        
        this.refresh();
    }
    
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    private void refresh() {
        this.listViewPb.setVisibility(View.VISIBLE);
        this.startId = "";
        LoadTask task = new LoadTask();
        task.execute(0);
    }
    
    /**
     * Stops both the header and the footer state, so it works whichever gesture started the load.
     */
    private void onLoad() {
        newsListView.stopRefresh();
        newsListView.stopLoadMore();
    }

    public void onRefresh() {
        // reloads from the start, also after a failed or empty load
        this.refresh();
    }

    public void onLoadMore() {
        this.listViewPb.setVisibility(View.VISIBLE);
        
        if(listNews.size()>0)
        {
            // If the last loaded item has id 57, startId becomes "57" and the next request sends
            // startId=57.
            this.startId = listNews.get(listNews.size()-1).get("id").toString();
            LoadTask task = new LoadTask();
            task.execute(0);
        } else {
            // With nothing loaded there is no id to page from, so the pull indicators are reset
            // and no request is made.
            onLoad();
            this.listViewPb.setVisibility(View.GONE);
        }
    }
    
     class LoadTask extends AsyncTask<Integer, Integer, String>{
         /**
          * Filled on the worker thread and read in onPostExecute only when the result was "1".
          */
         List retList = null;
        
        @Override
        protected String doInBackground(Integer... params) {
            OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
            parser.setKey("Gallery", ""); 
            
            LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();     
            jl_params.put("Method", "GetNewsList");
            jl_params.put("type", "" + type);
            // type and startId are read from the activity fields when the task runs, so they
            // reflect the values set just before execute.
            jl_params.put("startId", startId );
            jl_params.put("limit", "" + LIMIT );
             
            Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest("http://tennis.example/atpapp.ashx", jl_params, parser);

            // A "1" result takes the parsed list; any other value leads to the failure branch.
            if (xmlStr.get("result").toString().equals("1")){
                this.retList = (List)xmlStr.get("list");
                return "1";
            }else{
                return "0";
            }
        }
        
        @Override
        protected void onPostExecute(final String result) {
            if (result.equals("0")){
                NewsImageActivity.this.onLoad();
                // the list is shown, so that a pull can retry
                newsListView.setVisibility(View.VISIBLE);
                NewsImageActivity.this.listViewPb.setVisibility(View.GONE);
                Toast toast = Toast.makeText(NewsImageActivity.this.mySelf.getApplicationContext(), "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
                toast.show();
                
            }else{
                // An empty page still goes through the branch below, so a refresh that returns
                // nothing clears the old items.
                if(this.retList.size()<=0){
                    Toast toast = Toast.makeText(NewsImageActivity.this.mySelf.getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT);
                    toast.show();
                }
                
                // an empty startId means a fresh load, otherwise the page is appended
                if (!startId.equals("")){
                    listNews.addAll(this.retList);
                    newsAdapter.notifyDataSetChanged();
                    NewsImageActivity.this.onLoad();
                }else{
                    // Clearing first keeps a refresh from showing earlier pages twice.
                    listNews.clear();
                    listNews.addAll(this.retList);
                    newsAdapter.notifyDataSetChanged();
                    NewsImageActivity.this.onLoad();
                }
                // Shown after any successful load, including the first one that revealed the
                // hidden list.
                newsListView.setVisibility(View.VISIBLE);
                NewsImageActivity.this.listViewPb.setVisibility(View.GONE);
                super.onPostExecute(result);
                
            }
        }
    }
}
