/*
 * Lists the member's orders and reloads the whole list in onResume, which also runs after
 * onCreate's own load, and again after the payment result dialog is dismissed. Tapping an order
 * opens MyOrderDetailActivity with the order id, parsed to an int, and its pay number.
 * onActivityResult turns the pay_result extra into a message dialog. Each LoadTask replaces
 * listOrder in full, so overlapping loads leave whichever finished last.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.adapter.MyOrderAdapter;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.QueryMyOrderXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

//我的订单
public class MyOrderActivity extends Activity {

	/**
	 * Backing list shared with the adapter; it is replaced in full on each successful load.
	 */
	private List<Map<String,Object>> listOrder = new ArrayList<Map<String,Object>>(); 
	MyOrderActivity mySelf = this; 
	private ListView listView;
	private ProgressBar listViewPb;
	private MyOrderAdapter myorderAdapter; 
	
	Global g = Global.getInstance() ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;
	    setContentView(R.layout.myorder) ;
	    
	    Button ib = (Button) findViewById (R.id.reback_btn);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}
		
		listView = (ListView) findViewById(R.id.list_view);
		// Hidden until a load succeeds; a failed load leaves it hidden and only hides the progress
		// bar.
		listView.setVisibility(View.GONE);		
		
		listViewPb = (ProgressBar) findViewById(R.id.list_view_pb);
		
		myorderAdapter = new MyOrderAdapter(mySelf,listOrder, R.layout.myorder_item);
		listView.setAdapter(myorderAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				Map<String, Object> map = listOrder.get(position);
				// The id must be a decimal integer string, or parseInt throws
				// NumberFormatException.
				int id = Integer.parseInt(map.get("id").toString()) ;
				Intent intent = new Intent(getApplication(), MyOrderDetailActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("id", id);
				bundel.putString("payNumber", map.get("paynumber").toString());
				intent.putExtras(bundel) ;
				startActivity(intent);
			}
		});
		
		listViewPb.setVisibility(View.VISIBLE);
		LoadTask loadTask = new LoadTask();
		// onResume runs right after this and starts another LoadTask, so the first display sends
		// two requests.
		loadTask.execute(0);
		 
	}
	
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        //订单支付结果返回，弹框提示后刷新订单列表
        if(data != null){ 
        	
            String msg = ""; 
            String str = data.getExtras().getString("pay_result");
            // Matching ignores case. "fail" and "cancel" share one message, and any other value
            // leaves msg empty.
            if(str.equalsIgnoreCase("success")){//支付结果成功 
                msg = "支付成功！" ; 
            }else if(str.equalsIgnoreCase("fail")){//支付失败 
                msg = "支付失败,请重新支付！" ; 
            }else if(str.equalsIgnoreCase("cancel")){//用户取消 
                msg = "支付失败,请重新支付！" ; 
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
            builder.setTitle("支付结果通知") ;
            builder.setMessage(msg) ;
            builder.setInverseBackgroundForced(true) ;
            builder.setNegativeButton("确定",new DialogInterface.OnClickListener(){
		      		 public void onClick(DialogInterface dialog, int whichButton) {
		      			// Reloads once the user dismisses the dialog, so order states reflect the
		      			// payment.
		      			LoadTask loadTask = new LoadTask();
		        		loadTask.execute(0);
		      			dialog.dismiss();
		      		 }
		        });
            
            builder.create().show() ;
        }
    } 
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made in the detail screen.
		LoadTask loadTask = new LoadTask();
		loadTask.execute(0);
		MobclickAgent.onResume (this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause (this);
	}
	
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		
		List retList = null ;
			
		protected String doInBackground(Integer... params) {
			String result = "1" ;
			
			LinkedHashMap<String,String> jl_params = new LinkedHashMap<String, String>() ;
			jl_params.put("CookieMember", g.getCookiemeber()) ;
			// ispost is sent as the string "true".
			jl_params.put("ispost","true") ;
			Map<String,Object> xmlStr = (Map<String,Object>) HttpUtil
	   		    	.syncRequest("https://legacy-orders.example/api/queryUserOrder.aspx",jl_params,new QueryMyOrderXmlParser()) ;
			// Any other result is reported as "0" and shown as a network failure.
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
			} else if (result.equals("1")) {
				// An empty list shows a notice but still clears the old orders below.
				if(retList.size() <= 0){
	        		Toast toast = Toast.makeText(mySelf.getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT);
	        		toast.show();
	        	}
							
				listOrder.clear() ;
				listOrder.addAll(retList) ;
				myorderAdapter.notifyDataSetChanged() ;
				
				listView.setVisibility(View.VISIBLE) ;
				listViewPb.setVisibility(View.GONE) ;
				
				super.onPostExecute(result);
			}
		}
	}
}
