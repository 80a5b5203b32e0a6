/*
 * Shows a list of tickets fetched from a remote endpoint, with two tabs that switch the request
 * between isScore 0 and 1. The tab value lives on the adapter, and LoadTask reads it when it
 * builds the request. LoadTask does the HTTP call and XML parse off the UI thread, then refills
 * listTickets in place on the UI thread; the adapter wraps that same list. A banner image is
 * placed in one of two image views depending on screen width. Tapping a row opens
 * TicketDetailActivity with the ticket id and the current tab's isScore.
 */
package com.ixdaza.atp.activity.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.TicketMainAdapter;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.xml.SimpleListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TicketMainActivity extends Activity {
	

	/**
	 * Reference to the activity for use inside the anonymous listeners and LoadTask, where `this`
	 * means the inner object.
	 */
	private TicketMainActivity mySelf = this;
    /**
     * The same list object is handed to the adapter in onCreate, so LoadTask must clear and refill
     * it rather than assign a new list, or the adapter would keep showing stale rows.
     */
    private List<Map<String, Object>> listTickets = new ArrayList<Map<String, Object>>();
    private TicketMainAdapter ticketMainAdpater;
    private ListView listView;
    private ProgressBar listViewPb;
    private RelativeLayout noDataTip;
    private TextView twoNavTxt1;
    private TextView twoNavTxt2;
    private LinearLayout twoNav1;
    private LinearLayout twoNav2;
    /**
     * One-shot task, since an AsyncTask can run only once: onClick handlers and onCreate each
     * create a fresh instance. retList is set only on a successful response and is read afterwards
     * in onPostExecute.
     */
    class LoadTask extends AsyncTask<Integer, Integer, String> {
		List retList = null;
		@Override
    	protected String doInBackground(Integer... params) {
			String resultCode = "0";
			String url = "https://old.vendor.example/api/queryTickets.aspx";
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", Global.getInstance().getCookiemeber());
			// The tab flag is read from the adapter at request time, so the tab click handlers
			// must call setIsScore before they execute the task.
			jl_params.put("isScore", "" + ticketMainAdpater.getIsScore());
			SimpleListXmlParser parser = new SimpleListXmlParser("ticket");
			Map<String, Object> xmlStr =  (Map<String, Object>)
					HttpUtil.syncRequest(url, jl_params, parser);
	         //后台返回错误码
	         if ((xmlStr.get("result")).equals("1"))
	         {
	        	 // Only a "result" of "1" counts as success. Any other server value leaves "0",
	        	 // which onPostExecute reports with the same network-failure toast.
	        	 resultCode = "1";
	        	 this.retList = (List)xmlStr.get("list");
	         }
			return resultCode;
        }
        
        @Override
        protected void onPostExecute(String result) {
            // On failure only the progress bar is hidden; the list, the no-data tip and any rows
            // from an earlier load stay as they were.
            if (result.equals("0"))    
            {    
            	
            	Toast toast = Toast.makeText(mySelf, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
            	toast.show();
            	listViewPb.setVisibility(View.GONE);
            } else
            {
        		// An empty result shows the no-data tip and hides the list, but listTickets is
        		// still cleared below, so rows from the other tab do not linger.
        		if (retList.size() <= 0)
        		{
        			Toast toast = Toast.makeText(mySelf, "暂无票务数据", Toast.LENGTH_SHORT);
                	toast.show();
            		noDataTip.setVisibility(View.VISIBLE);
            		listView.setVisibility(View.GONE);
        		} else
        		{
        			noDataTip.setVisibility(View.GONE);
        			listView.setVisibility(View.VISIBLE);
        		}
            	listTickets.clear();
            	listTickets.addAll(retList);
                // notifyDataSetChanged makes the adapter re-read listTickets, which now holds
                // exactly the new rows.
                ticketMainAdpater.notifyDataSetChanged();
                listViewPb.setVisibility(View.GONE);
                super.onPostExecute(result);
            }
            
        }

		
	}

    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.ticket_main);
        // The back button is optional in the layout; when present it only finishes this activity.
        Button backBtn = (Button) findViewById(R.id.reback_btn);
        if (backBtn != null)
        {
        	backBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                	if (mySelf.isTaskRoot()){
                	}
                	mySelf.finish();
                }
            });
        }
        listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);
        listView = (ListView) findViewById(R.id.player_list);
        noDataTip = (RelativeLayout) findViewById(R.id.noDataTip);
        ImageView bannerImage = (ImageView) findViewById(R.id.ticketMain_adImgView);
        ImageView bannerImage2 = (ImageView) findViewById(R.id.ticketMain_adImgView2);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Width is in pixels. For example, 720 fills bannerImage2 and 480 fills bannerImage; the
        // other view gets no image.
        int width = wm.getDefaultDisplay().getWidth();
        Log.d(this.toString(), ".........wm width = " + width);
        String adImageUrl = "http://www.vendor.example/atp/banner.jpg";
        if (width > 480)
        {
        	try{
        		// Tries a direct bitmap load first. If that returns null or throws, setImageSource
        		// is given the same URL as a fallback.
        		Bitmap tempBitmap = ImageUtil.GetLocalOrNetBitmap(adImageUrl);
        		if (tempBitmap != null)
        			bannerImage2.setImageBitmap(tempBitmap);
        		else
        			ImageUtil.setImageSource(bannerImage2, adImageUrl);
        	} catch (Exception e){
        		Log.e(this.toString(), e.toString());
        		ImageUtil.setImageSource(bannerImage2, adImageUrl);
            }
        } else
        {
        	try{
        		Bitmap tempBitmap = ImageUtil.GetLocalOrNetBitmap(adImageUrl);
        		if (tempBitmap != null)
        			bannerImage.setImageBitmap(tempBitmap);
        		else
        			ImageUtil.setImageSource(bannerImage, adImageUrl);
        	} catch (Exception e){
        		Log.e(this.toString(), e.toString());
        		ImageUtil.setImageSource(bannerImage, adImageUrl);
            }
        }
        ticketMainAdpater = new TicketMainAdapter(mySelf, this.listTickets, R.layout.ticket_main_item);
        listView.setAdapter(ticketMainAdpater);
        // The list stays hidden until a load returns at least one row.
        listView.setVisibility(View.GONE);
        // color_on marks the selected tab's text and color marks the unselected one; both are
        // swapped on each tab click.
        final int color_on = mySelf.getResources().getColor(R.color.two_nav_selector_font_color);
        final int color = mySelf.getResources().getColor(R.color.two_nav_font_color);
        twoNavTxt1 = (TextView) findViewById(R.id.two_nav_txt_1);
        twoNavTxt2 = (TextView) findViewById(R.id.two_nav_txt_2);
        twoNav1 = (LinearLayout) findViewById(R.id.twoNav1);
        twoNav2 = (LinearLayout) findViewById(R.id.twoNav2);
        twoNav1.setOnClickListener(new View.OnClickListener() {
			LoadTask load;
			@Override
			public void onClick(View arg0) {
				twoNavTxt1.setTextColor(color_on);
				twoNav1.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt2.setTextColor(color);
				twoNav2.setBackgroundResource(R.drawable.two_nav_bg);
				// First tab means isScore 0. Tasks from earlier clicks are not cancelled, so
				// whichever request finishes last decides the rows shown.
				ticketMainAdpater.setIsScore(0);
            	load = new LoadTask();
                load.execute(0);
			}
        });
        twoNav2.setOnClickListener(new View.OnClickListener() {
        	LoadTask load;
			@Override
			public void onClick(View arg0) {
				twoNavTxt2.setTextColor(color_on);
				twoNav2.setBackgroundResource(R.color.tital_color_new);
				twoNavTxt1.setTextColor(color);
				twoNav1.setBackgroundResource(R.drawable.two_nav_bg);
				// Second tab means isScore 1, with the same reload as the first tab.
				ticketMainAdpater.setIsScore(1);
            	load = new LoadTask();
                load.execute(0);
			}
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	
			@SuppressWarnings("unchecked")
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long rowId) {
				// The position indexes listTickets directly; this matches the rows shown because
				// the adapter shares the list.
				Map<String, Object> item = listTickets.get(postion);
				Intent intent = new Intent(getApplication(),
						TicketDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("ticketId", item.get("id").toString());
				// Passes the tab that is selected now, which is the tab the list was last
				// requested for, as long as no newer load is pending.
				bundle.putInt("isScore", ticketMainAdpater.getIsScore());
				intent.putExtras(bundle);
				mySelf.startActivity(intent);
			}
        	
        });

        // The first load runs with whatever isScore the adapter starts with, before any tab is
        // tapped.
        LoadTask load = new LoadTask();
        load.execute(0);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
		// When the global action is "GoToMyOrder", this screen closes itself whenever it comes
		// back to the foreground.
		if (Global.getInstance().getGlobalAction().equals("GoToMyOrder")){
			mySelf.finish();
			
		}
		// MobclickAgent onResume here is paired with onPause below, so the analytics session
		// covers the time the screen is visible.
		MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		MobclickAgent.onPause(this);
    }
}
