package com.ixdaza.atp.activity.club;

import android.app.Activity;
import android.content.Intent;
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
 * Shows the comments for one activity, fetched in pages of LIMIT items. Each page after the first
 * is keyed by the id of the last comment already loaded.
 */
public class CommentActivity extends Activity implements XListView.IXListViewListener{
    /* The Adapter for the comments listview. */
    private CommentsAdapter commentsAdapter; 
    
    private CommentActivity mySelf = this;
    private List<Map<String, Object>> listComments = new ArrayList<Map<String, Object>>(); /* Used to store Comments List. */
    private static XListView commentsListView; /* The ListView for the comments. */
    /**
     * Shared by all instances because it is static. When it is "" the result replaces the list;
     * otherwise the result is appended.
     */
    private static String startId = ""; /* The start id for loading the next page data in list view, when first load, it is initiated as "". */
    private static final int LIMIT = 10; /* The limit for getting data from server. */
    private ProgressBar listViewPb; /* The process bar before the list view be loaded. */
    private int activitiesId = 0;
    private String activitiesTitle = "";
    
    
	@Override
	public void onCreate(Bundle savedInstanceStates) {
		super.onCreate(savedInstanceStates);
		setContentView(R.layout.comments);
		
		//标题后退
		ImageView ib = (ImageView) this.findViewById(R.id.back_btn);
		if(ib != null){
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mySelf.isTaskRoot()) {
						
					}
					mySelf.finish();
				}
			});
		}
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
        // The "id" extra must parse as an integer and "title" must be present.
        activitiesId = Integer.parseInt(bundle.get("id").toString());
        activitiesTitle= bundle.get("title").toString();
        
		commentsListView = (XListView) this.findViewById(R.id.comments_list);
		commentsListView.setXListViewListener(this);
		commentsListView.setVisibility(View.GONE);
		commentsListView.setPullLoadEnable(true); /* Initiate the pull load frunction for the ListView. */
		
		listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);
		
		/* Start to load the list view. */
		commentsAdapter = new CommentsAdapter(mySelf, listComments, R.layout.comments_list_item);
        commentsListView.setAdapter(commentsAdapter);
        refresh();
		
        
        
	}
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /*下面是用来进行数据统计分析的。*/
    public void onPause() { 
      super.onPause();
      MobclickAgent.onPause(this);
    }
	
    /* Refresh the list view data.  */
    private void refresh() {
        listViewPb.setVisibility(View.VISIBLE);
        // Setting startId to "" makes onPostExecute clear the list before adding the results.
        startId = "";
        
        LoadTask loadTask = new LoadTask(); /* a new LoadTask every time. */
        loadTask.execute(0);
    }
    
    /* Stop the loading in list view. */
    private void onLoad() {
    	commentsListView.stopRefresh();
    	commentsListView.stopLoadMore();
    }

    /* Overrided the method in IXListViewListener, call the LoadTask to refresh. */
	public void onRefresh() {
		refresh();
	}

	public void onLoadMore() {
		listViewPb.setVisibility(View.VISIBLE);
		
		/* Not the first time loading. */
		if (listComments.size() > 0)
		{
			startId = listComments.get(listComments.size() - 1).get("id").toString();
			
			LoadTask loadTask = new LoadTask(); /* a new LoadTask every time. */
			loadTask.execute(0);
		} else { onLoad(); listViewPb.setVisibility(View.GONE); }
	}
	
	class LoadTask extends AsyncTask<Integer, Integer, String> { // 括号里的三个参数:第一个执行时执行的参数，第二个在执行时执行的参数，第三个是doInBackground的返回值
        
		List retList = null;
		@Override
		protected String doInBackground(Integer... params) { // 这个是在执行execute()时执行的
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("comment", ""); // 设置关键字——》（根节点名，“”）
			
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			// LinkedHashMap keeps the parameters in insertion order: startid, limit, activityid.
			jl_params.put("startid", startId);
			jl_params.put("limit", LIMIT + "");
			jl_params.put("activityid", activitiesId+"");
			
			@SuppressWarnings("unchecked")
			Map<String, Object> xmlStr = (Map<String, Object>)HttpUtil.syncRequest("http://fanclub.example/atp/queryComments.aspx", jl_params, parser);
			String  s ;
			if (xmlStr.get("result").toString().equals("1")){ // 字符串的比较用“equals”
				/* Successed in getting data. */
				retList = (List)xmlStr.get("list");
				s = "1";
			}
			else{
				s = "0";
			}
			return s;
		}
		
		@Override
        protected void onPostExecute(String result) { // 结束时的Post这个是一定的，doInBackground的返回值就是result
        	// On failure the current list is kept, and only the loading indicators are cleared.
        	if (result.equals("0")) { // 服务出错
        		listViewPb.setVisibility(View.GONE);
                onLoad();
                Toast toast = Toast.makeText(mySelf, "暂无数据", Toast.LENGTH_SHORT);
        		toast.show();
        	} else {    		
        		// An empty page still runs the code below. Appending nothing leaves the list as it
        		// is, while a first load clears it.
        		if (retList.size() <= 0) {
        			Toast toast = Toast.makeText(mySelf, "暂无数据", Toast.LENGTH_SHORT);
        			toast.show();
        		}
        		
        		/* Not the first time loading, add data to existing listData. */
        		if (!startId.equals("")) {
            		listComments.addAll(retList);
            		commentsAdapter.notifyDataSetChanged();
            		
            		onLoad();
            	}
            	else {		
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
