/*
 * Shows the signed-in member's delivery addresses in one of two modes, chosen by the int "type"
 * extra. In mode 1 a tap opens AddressDetailActivity for editing, and the bottom button opens
 * AddAddressActivity. In any other mode a tap copies the address into static fields of
 * BuyTicketDetailActivity and closes this screen. LoadTask fetches the list off the UI thread and
 * then swaps it into listAddress, the list shared with DeliveryAddressAdapter. The fetch runs from
 * both onCreate and onResume, so the list is fetched again each time the screen comes back to the
 * front.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.activity.ticket.BuyTicketDetailActivity;
import com.ixdaza.atp.adapter.DeliveryAddressAdapter;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DeliveryAddressActivity extends Activity {
	
	private DeliveryAddressActivity mySelf = this;
	private ListView listView;
	private DeliveryAddressAdapter addressAdapter;
	private List<Map<String,Object>> listAddress = new ArrayList<Map<String,Object>>();
	Global g = Global.getInstance();
	private ProgressBar listViewPb;
	/**
	 * Mode flag set from the "type" extra in onCreate: 1 means manage addresses, any other value
	 * means pick one for a ticket purchase.
	 */
	private int type = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deliver_address);
        
        Button ib = (Button) findViewById(R.id.address_back);
        if (ib != null) {
        	ib.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			mySelf.finish();
        		}
        	});        	
        }
        Intent intent = getIntent();
        
        // The launching intent must carry a "type" extra; its string form is parsed, so a
        // non-numeric value throws NumberFormatException.
        type = Integer.parseInt(intent.getExtras().get("type").toString());
        
        TextView bottomTxt = (TextView)findViewById(R.id.bottom_txt);
        TextView titleTxt = (TextView)findViewById(R.id.title_txt);
        if(type==1){
        	bottomTxt.setText("添加地址");
        	titleTxt.setText("收货管理");
        }else{
        	bottomTxt.setText("地址管理");
        	titleTxt.setText("选择收货地址");
        }
        
        listViewPb = (ProgressBar)findViewById(R.id.list_view_pb);
        listView = (ListView)findViewById(R.id.address_list);
        //构造适配器  
        addressAdapter = new DeliveryAddressAdapter(mySelf, listAddress,  
        		R.layout.address_list_item);
        //配置适配器  
        listView.setAdapter(addressAdapter);
        
        // The list stays hidden and the progress bar stays visible until a load succeeds.
        listView.setVisibility(View.GONE);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3) {
				// The position indexes listAddress directly because the adapter is built on that
				// same list; every key read below must be present, since toString() on a missing
				// value throws.
				Map<String,Object> map = listAddress.get(position);
				int id = Integer.parseInt(map.get("id").toString());
				if(type==1){
					Intent intent = new Intent(getApplication(),AddressDetailActivity.class);
					Bundle bundel = new Bundle();
					bundel.putInt("id", id);
					bundel.putString("contact", map.get("contact").toString());
					bundel.putString("provice", map.get("provice").toString());
					bundel.putString("city", map.get("city").toString());
					bundel.putString("country", map.get("country").toString());
					bundel.putString("address", map.get("address").toString());
					bundel.putString("mobilephone", map.get("mobilephone").toString());
					bundel.putString("phone", map.get("phone").toString());
					bundel.putString("zipcode", map.get("zipcode").toString());
					bundel.putInt("default", Integer.parseInt(map.get("default").toString()));
					
					intent.putExtras(bundel);
		        	startActivity(intent);
				}else{
					// In pick mode the choice is handed back through BuyTicketDetailActivity's
					// static fields, and finish() returns the user to that screen.
					BuyTicketDetailActivity.address_id = id;
					BuyTicketDetailActivity.address_name = map.get("contact").toString();
					BuyTicketDetailActivity.address_phone = map.get("phone").toString();
					
					BuyTicketDetailActivity.address_info = map.get("address").toString();
					BuyTicketDetailActivity.address_mobilephone = map.get("mobilephone").toString();
					BuyTicketDetailActivity.address_province = map.get("provice").toString();
					BuyTicketDetailActivity.address_country = map.get("country").toString();
					BuyTicketDetailActivity.address_city = map.get("city").toString();
					BuyTicketDetailActivity.address_zipcode = map.get("zipcode").toString();
					mySelf.finish();
				}
        	}
        });

        
        LoadTask load = new LoadTask();
        load.execute(0);
	}

	/**
	 * This runs after onCreate too, and again on return from the add and edit screens, so their
	 * changes show up in the list.
	 */
	public void onResume() {
		super.onResume();
		LoadTask load = new LoadTask();
        load.execute(0);
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    
    /**
     * In pick mode this opens a second instance of this activity in manage mode (type 1), not the
     * add screen.
     */
    public void addDeliveryDaddress(View v){
    	if(type==1){
	    	Intent intent = new Intent(getApplication(),AddAddressActivity.class);
	    	startActivity(intent);
    	}else{
    		Intent intent = new Intent(getApplication(),DeliveryAddressActivity.class);
    		Bundle bundel = new Bundle();
			bundel.putInt("type", 1);
			intent.putExtras(bundel);
    		startActivity(intent);
    	}
    }
    
    class LoadTask extends AsyncTask<Integer,Integer,String> {

    	/**
    	 * Filled on the background thread and read in onPostExecute on the UI thread.
    	 */
    	List retList = null;
		@Override
		protected String doInBackground(Integer... params) {
			String s = "0";
	  		
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("deliveryAddr", "");
			LinkedHashMap<String,String> jl_params = new LinkedHashMap<String,String>();
			
			// The request sends the stored member cookie; the parser is expected to return a map
			// holding "result" and "list".
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("ispost", "true");
			Map<String, Object> xmlStr = (Map) HttpUtil.syncRequest("https://old.shop.example/api/queryDeliveryAddr.aspx", jl_params, parser);
			// Only a "result" of "1" counts as success; any other value leaves s at "0".
			if(xmlStr.get("result").toString().equals("1")){
				retList = (List)xmlStr.get("list");
				s = "1";
			}	
			return s;
		}
		
		/* 在执行完成时被调用，用于给用户UI反馈 */
    	protected void onPostExecute(String result){
    		// On failure the list view stays hidden, so the user sees only the toast.
    		if(result.equals("0")){
    			listViewPb.setVisibility(View.GONE);
    	  		Toast toast=Toast.makeText(mySelf,"网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
    	  		toast.show();
    		}else{
    			// An empty result still replaces listAddress, so entries from an earlier load are
    			// cleared.
    			if(retList.size()<=0){
    				Toast toast=Toast.makeText(mySelf,"暂无数据", Toast.LENGTH_SHORT);
        	  		toast.show();
    			}
    			listAddress.clear();
    			listAddress.addAll(retList); 
    			addressAdapter.notifyDataSetChanged();
    			listView.setVisibility(View.VISIBLE);
    			listViewPb.setVisibility(View.GONE);
    			super.onPostExecute(result);
    		}
    		
    	}
    }  
}
