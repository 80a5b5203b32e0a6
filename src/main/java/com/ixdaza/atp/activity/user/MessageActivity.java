/*
 * Shows the member's messages in a pull-to-refresh, load-more XListView. refresh() clears startId
 * and fetches the first page. onLoadMore sets startId to the id of the last loaded message and
 * fetches the next LIMIT items. LoadTask's onPostExecute replaces or appends to listMessages
 * depending on whether startId is empty. The edit button toggles the static isEdit flag, rebuilds
 * the adapter over the same list and reloads from the first page.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.LoadingActivity;
import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.MessagesAdapter;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

//消息
public class MessageActivity extends Activity implements XListView.IXListViewListener  {

	/**
	 * Backing list shared with the adapter; it is changed only in onPostExecute, on the main
	 * thread.
	 */
	private List<Map<String,Object>> listMessages = new ArrayList<Map<String,Object>>(); 
	MessageActivity mySelf = this; 
	private XListView listView;
	private ProgressBar listViewPb;
	private MessagesAdapter messagesAdapter; 

	private final static int LIMIT = 10 ;
	/**
	 * Empty requests the first page; otherwise it holds the id of the last loaded message, used as
	 * the paging cursor.
	 */
	private String startId = "";
	
	/**
	 * Static, so the mode outlives this activity instance and is visible outside this class.
	 */
	public static boolean isEdit = false; 
	private Button editTxt ;
	
	Global g = Global.getInstance() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
	    setContentView(R.layout.message_main) ;
	    
	    Button ib = (Button) findViewById (R.id.reback_btn);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// When this activity is the only one in its task, LoadingActivity is started
					// so that finishing does not leave the task empty.
					if (mySelf.isTaskRoot()) {
						Intent intent = new Intent(mySelf, LoadingActivity.class);
						mySelf.startActivity(intent);
					}
					mySelf.finish();
				}
			});
		}
		
		listView = (XListView) findViewById(R.id.list_view);
		listView.setXListViewListener(this);
		// The list stays hidden behind the progress bar until the first load succeeds.
		listView.setVisibility(View.GONE);		
		listView.setPullLoadEnable(true);
		listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);
		
		messagesAdapter = new MessagesAdapter(mySelf,listMessages, R.layout.messages_list_item);
		listView.setAdapter(messagesAdapter);
		
		listViewPb.setVisibility(View.VISIBLE);

		editTxt = (Button) findViewById(R.id.edit_txt);
		editTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if(isEdit){
					editTxt.setText("编辑");
					isEdit = false;
					// A fresh adapter over the same list is set so every row is rebuilt after the
					// mode change.
					messagesAdapter = new MessagesAdapter(mySelf, listMessages, R.layout.messages_list_item);
					listView.setAdapter(messagesAdapter);
					refresh();
				}else{
					editTxt.setText("完成");
					isEdit = true;
					messagesAdapter = new MessagesAdapter(mySelf, listMessages, R.layout.messages_list_item);
					listView.setAdapter(messagesAdapter);
					refresh();
				}
			}
		});		
		refresh(); 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume (this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause (this);
	}
	
	private void refresh() {
		listViewPb.setVisibility(View.VISIBLE);
		// Resetting the cursor makes onPostExecute clear the list instead of appending to it.
		startId = "";
		LoadTask load = new LoadTask();
		load.execute(0);
	}
	
	private void onLoad() {
		// Both are stopped because either gesture may have started the load.
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	@Override
	public void onLoadMore() {
		listViewPb.setVisibility(View.VISIBLE);
		if(listMessages.size() > 0 ){
			// e.g. with 10 messages loaded, startId becomes the id of the 10th, and the next
			// request asks for up to 10 more after it.
			startId = listMessages.get(listMessages.size() - 1).get("id").toString();
			LoadTask load = new LoadTask();
			load.execute(0);
		} else {
			// With nothing loaded there is no id to page from, so the load-more indicator is
			// simply stopped.
			onLoad();
			listViewPb.setVisibility(View.GONE);
		}
	}

	class LoadTask extends AsyncTask<Integer, Integer, String> {
		
		List retList = null ;
			
		protected String doInBackground(Integer... params) {
			String result = "1" ;
			
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser() ;
			parser.setKey("message", "") ;
			
			LinkedHashMap<String,String> jl_params = new LinkedHashMap<String, String>() ;
			jl_params.put("CookieMember", g.getCookiemeber()) ;
			jl_params.put("startId", startId) ;
			jl_params.put("limit", LIMIT+"") ;
			Map<String,Object> xmlStr = (Map<String,Object>) HttpUtil
					.syncRequest("https://member-api.example/atp/queryMessages.aspx",jl_params,parser) ;
			// Any result other than "1" is reported as "0" and shown as a network failure.
			if(xmlStr.get("result").toString().equals("1")){
				retList = (List<Map<String,Object>>)xmlStr.get("list") ;
			}else {
				result = "0" ;
			}
				
			return result;
		}

		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				listViewPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mySelf.getApplicationContext(), "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
        		toast.show();
        		onLoad();
			} else if (result.equals("1")) {
				// An empty page shows a notice but still goes on to update and show the list.
				if(retList.size() <= 0){
	        		Toast toast = Toast.makeText(mySelf.getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT);
	        		toast.show();
	        	}
				// startId is read when the task finishes, deciding between appending a page and
				// replacing the whole list.
				if(!startId.equals("")){
					listMessages.addAll(retList);
					messagesAdapter.notifyDataSetChanged();
				    onLoad();
				}else{
					listMessages.clear();
				    listMessages.addAll(retList);
				    messagesAdapter.notifyDataSetChanged();
				    onLoad();
				}
				listView.setVisibility(View.VISIBLE);
				listViewPb.setVisibility(View.GONE);
				super.onPostExecute(result);
			}
		}
	}
	
}
