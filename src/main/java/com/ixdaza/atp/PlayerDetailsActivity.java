/*
 * Shows one player's details: it reads the "id" extra, fetches the record in a background
 * LoadTask, then fills the header and detail views. getData runs on the worker thread and stores
 * its outcome in fields. On success it sets detailsMap; on failure it sets error to the server's
 * message. It returns "1" or "0", which onPostExecute uses to choose between filling the views and
 * showing error in a toast. The head and details sections stay hidden until a successful load.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayerDetailsActivity extends Activity {

	private PlayerDetailsActivity mySelf = this;
	
	private LinearLayout head;
	private LinearLayout details;
	private ImageView headImg;
	private ImageView nationImg;
	private TextView name;
	private TextView rank;
	private TextView highRank;
	private TextView birthday;
	private TextView nation;
	private TextView style;
	private TextView seed;
	private TextView occupationYear;
	
	/**
	 * Parsed from the "id" extra through toString and parseInt, so that extra may be an int or
	 * numeric text. The intent must carry extras.
	 */
	private int id;
	
	/**
	 * Replaced by getData with the parsed "player" map, then read in onPostExecute.
	 */
	private Map<String, Object> detailsMap = new HashMap<String, Object>();
	/**
	 * Holds the server's "msg" text when "result" isn't "1", and is shown as the toast.
	 */
	private String error="";
	
	private ProgressBar loadingPb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_details);
		
		Button ib=(Button)findViewById(R.id.reback_btn);
		if (ib!=null) {
			ib.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if (mySelf.isTaskRoot()) {
					}
					mySelf.finish();
				}
			});
		}
		
		head = (LinearLayout)findViewById(R.id.head);
		details = (LinearLayout)findViewById(R.id.details);
		
		// Hidden so that empty fields aren't shown while the request runs; only a successful load
		// shows them.
		head.setVisibility(View.GONE);
		details.setVisibility(View.GONE);
		
		headImg = (ImageView)findViewById(R.id.player_head_img);
		nationImg = (ImageView)findViewById(R.id.nation_img);
		name = (TextView)findViewById(R.id.player_name);
		rank = (TextView)findViewById(R.id.rank);
		highRank = (TextView)findViewById(R.id.highRank);
		birthday = (TextView)findViewById(R.id.birthday);
		nation = (TextView)findViewById(R.id.nation);
		style = (TextView)findViewById(R.id.style);
		seed = (TextView)findViewById(R.id.seed);
		occupationYear = (TextView)findViewById(R.id.occupationYear);
		id = Integer.parseInt(this.getIntent().getExtras().get("id").toString());
		
		loadingPb = (ProgressBar)findViewById(R.id.loading_pb);
		
		loadingPb.setVisibility(View.VISIBLE);
		LoadTask task = new LoadTask();
		task.execute(0);
 	}
	
	class LoadTask extends AsyncTask<Integer, Integer, String>{
		protected String doInBackground(Integer... params) {
			return getData(id);
		}
		
		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				loadingPb.setVisibility(View.GONE);
				Toast toast = Toast.makeText(mySelf, error, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				head.setVisibility(View.VISIBLE);
				details.setVisibility(View.VISIBLE);
				// Every key read here must be in detailsMap, since toString is called on each
				// value. The text fields get fixed label prefixes, and the year gets a suffix.
				name.setText(detailsMap.get("name").toString());
				rank.setText(detailsMap.get("rank").toString());
				highRank.setText(detailsMap.get("highrank").toString());
				birthday.setText("生日："+detailsMap.get("birthday").toString());
				nation.setText("国家："+detailsMap.get("nation").toString());
				style.setText("比赛："+detailsMap.get("style").toString());
				seed.setText("信息："+detailsMap.get("seed").toString());
				occupationYear.setText("转入职业年份："+detailsMap.get("occupationyear").toString()+"年");
				// Both images are set by ImageUtil from the string values under "headimg" and
				// "nationimg".
				ImageUtil.setImageSource(headImg, detailsMap.get("headimg").toString());
				ImageUtil.setImageSource(nationImg, detailsMap.get("nationimg").toString());
				loadingPb.setVisibility(View.GONE);
			}
		}
	}
	
	private String getData(int id){
		Map<String, Object> listMap = new HashMap<String, Object>();
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		// The arguments are in the opposite order from PlayerActivity's setKey("player", ""), and
		// the result is read below with get("player") as one Map, not as a list.
		parser.setKey("", "player");
		
		final LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("Method", "GetPlayerDetail");
		jl_params.put("MemberId", String.valueOf(id));
		
		Map<String, Object> result = null;
		// A blocking request, so it runs only inside LoadTask.doInBackground, off the UI thread.
		result = (Map<String, Object>)HttpUtil.syncRequest("http://www.tennis-app.example/atpapp.ashx", jl_params, parser);
		String s = "";
		Log.d(toString(),".............result = "+result);
		// "1" means success. Any other value takes the error path, which expects a "msg" entry in
		// the response.
		if (result.get("result").equals("1")) {
			detailsMap = (Map<String,Object>)result.get("player");
			s = "1";
		} else {
			error = result.get("msg").toString();
			s = "0";
		}
		return s;
	}
	
	/**
	 * Analytics session hooks; onResume and onPause are called as a pair.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
