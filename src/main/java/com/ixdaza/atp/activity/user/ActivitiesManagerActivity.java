/*
 * Lists the signed-in member's activities. A LoadTask posts the member cookie, parses the XML
 * reply and refills listActivities, which the adapter shares. The list stays hidden and the
 * progress bar shows until the first load finishes. Tapping a row opens ActivitiesDetailActivity
 * with the row's id parsed to an int. A StrictMode thread policy set in onCreate logs disk and
 * network access on the main thread.
 */
package com.ixdaza.atp.activity.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.club.ActivitiesDetailActivity;
import com.ixdaza.atp.adapter.ActivitiesMangerAdapter;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ActivitiesManagerActivity extends Activity {
	
    /**
     * The adapter holds this same list object, so LoadTask refills it in place before notifying
     * the adapter.
     */
    private List<Map<String, Object>> listActivities = new ArrayList<Map<String, Object>>();
    private ActivitiesMangerAdapter activitesAdapter;
    ActivitiesManagerActivity mySelf = this;
    private ListView activitiesListView;
    private ProgressBar listViewPb;
    /**
     * Global singleton, used here only for the member cookie sent with each request.
     */
    Global g = Global.getInstance();
    
	
	/**
	 * One-shot background load: doInBackground does the HTTP request and parse, and onPostExecute
	 * updates the views on the UI thread.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		List retList = null;
		
		@Override
    	protected String doInBackground(Integer... params) {
			 String resultCode = "0";
			 String member_act_url = "https://partner.example/atp/MemberAct.aspx";
		     OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		     // The parser is set up with key "active" and an empty second value before the request
		     // is made.
		     parser.setKey("active","");
		     LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		     jl_params.put("CookieMember", g.getCookiemeber());

		     Map<String, Object>  xmlStr= (Map<String, Object>)
		                   HttpUtil.syncRequest(member_act_url, jl_params, parser);
		     Log.d(toString(), ".............xmlStr==" + xmlStr);
		     //后台返回错误码
		     if ((xmlStr.get("result").toString()).equals("1"))
		     {
		    	 // Success needs the string form of "result" to equal "1"; anything else is
		    	 // reported as a network failure.
		    	 resultCode = "1";
		    	 this.retList = (List)xmlStr.get("list");
		     }
		     return resultCode;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // On failure only the progress bar is hidden, so the list stays hidden as set in
            // onCreate.
            if (result.equals("0"))    
            {    
            	
            	Toast toast = Toast.makeText(mySelf, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
            	toast.show();
            	listViewPb.setVisibility(View.GONE);
            } else
            {
            	// An empty list only shows a toast; the list view is still made visible below,
            	// with no rows.
            	if (retList.size() <= 0)
        		{
        			Toast toast = Toast.makeText(mySelf, "暂无数据", Toast.LENGTH_SHORT);
                	toast.show();

        		}
            	listActivities.clear();
                listActivities.addAll(retList);
                activitesAdapter.notifyDataSetChanged();
                activitiesListView.setVisibility(View.VISIBLE);
                listViewPb.setVisibility(View.GONE);
                super.onPostExecute(result);
            }
            
        }
		
	}
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activities_manager);
        // This policy only logs violations and does not crash. The request runs inside LoadTask's
        // background thread, so it does not trip the network check.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads().detectDiskWrites().detectNetwork()
        .penaltyLog().build());
	    Button backBtn = (Button) findViewById(R.id.reback_btn);
        if (backBtn != null)
        {
        	backBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                	mySelf.finish();
                }
            });
        }
        activitiesListView = (ListView) findViewById(R.id.list_view);
        listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);
	    activitesAdapter = new ActivitiesMangerAdapter(mySelf, this.listActivities, R.layout.activities_manager_list_item);
	    activitiesListView.setAdapter(activitesAdapter);
	    // The list is hidden and the progress bar shown until LoadTask reports a result.
	    activitiesListView.setVisibility(View.GONE);
	    listViewPb.setVisibility(View.VISIBLE);
	    
	    activitiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				Map<String, Object> mapItem = listActivities.get(position);
	        	// The id is stored as text in the row map. A value that is not numeric makes
	        	// parseInt throw a NumberFormatException.
	        	int id = Integer.parseInt(mapItem.get("id").toString());
				Intent intent = new Intent(mySelf,
					ActivitiesDetailActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("id", id);
				intent.putExtras(bundel);
				mySelf.startActivity(intent);
			}
        });

	    LoadTask task = new LoadTask();
	    task.execute(0);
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
}
