/*
 * Shows one saved delivery address for editing, filled from the launching Intent's extras, and
 * lets the user change its fields, pick a region, mark it as default, save it or delete it. Each
 * server action runs in its own AsyncTask. The task posts form parameters, including the member
 * cookie from Global, to an endpoint and checks the parsed reply map for result "1". The region is
 * kept in the province, city and country fields, which the area picker updates, and save
 * validation reads those fields rather than the label text. The delete and edit tasks share
 * deleteError to pass the server's message from the background step to the toast.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.SelectArea;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

public class AddressDetailActivity extends Activity {
	
	private EditText address_contact;
	private EditText address_details;
	private EditText address_phone;
	private EditText address_mobile_phone;
	private EditText address_zip_code;
	private ImageView is_default;
	private TextView address_location;
	private View addressDetailPanel;
    private ProgressBar loadingPb;
	
	/**
	 * Gives the anonymous listeners and inner tasks the Activity as a Context without having to
	 * qualify this.
	 */
	private AddressDetailActivity mySelf=this;
	
	/**
	 * Identifies the address on the server. It is sent as "id" for delete and set-default, but as
	 * "action" for save.
	 */
	private int id=0;
	private String contact="";
	private String mobilephone="";
	private String phone="";
	private String zipcode="";
	private String location="";
	private String address="";
	/**
	 * A value of 1 means the address is the default and 0 means it is not. The is_default view
	 * toggles it, and save sends it as "default".
	 */
	private int idefault=0;
	private String province="";
	private String city="";
	private String country="";
	
	Global g =Global.getInstance();
	
	/**
	 * The delete and edit tasks both overwrite this with the server's "msg" when the result is not
	 * "1", and their failure toasts show it.
	 */
	private String deleteError="删除失败";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.address_details);
		
		final Button ib = (Button) this.findViewById(R.id.reback_btn);
		
		if(ib != null){
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mySelf.finish();
				}
				
			});
		}
		
        address_contact = (EditText) findViewById(R.id.address_contact);
        address_mobile_phone = (EditText) findViewById(R.id.address_mobile_phone);
        address_phone = (EditText) findViewById(R.id.address_phone);
        address_zip_code = (EditText) findViewById(R.id.address_zipcode);
        address_location = (TextView) findViewById(R.id.address_location);
        address_details = (EditText) findViewById(R.id.address_details);
        is_default = (ImageView) findViewById(R.id.is_default);
        addressDetailPanel = findViewById(R.id.address_details_pancel);
        loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
        
        addressDetailPanel.setVisibility(View.VISIBLE);
        loadingPb.setVisibility(View.VISIBLE);
        
        Intent intent = getIntent();
        
        Bundle bundle = intent.getExtras();
        
        // Every extra read here must be present, because Bundle.get returns null for a missing key
        // and toString would then throw. The values of "id" and "default" must also parse as int.
        // The province arrives under the key "provice".
        id = Integer.parseInt(bundle.get("id").toString());
        contact = bundle.get("contact").toString();
        province = bundle.get("provice").toString();
        city = bundle.get("city").toString();
        country = bundle.get("country").toString();
        
        // For example, provice "A", city "B" and country "C" give the label "A B C".
        location = province+" "+city+" "+country;
        
        address = bundle.get("address").toString();
        mobilephone = bundle.get("mobilephone").toString();
        phone = bundle.get("phone").toString();
        zipcode = bundle.get("zipcode").toString();
        idefault = Integer.parseInt(bundle.get("default").toString());

        address_contact.setText(contact);
        address_mobile_phone.setText(mobilephone);
        address_phone.setText(phone);
        address_zip_code.setText(zipcode);
        address_location.setText(location);
        address_details.setText(address);
      
        
        // Only the on image is set here; otherwise the view keeps whatever background the layout
        // gives it.
        if(idefault==1){
        	is_default.setBackgroundResource(R.drawable.address_default_on);
        }
        
        
        is_default.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Turning the default off changes only local state, which reaches the server as
				// default=0 on the next save. Turning it on, from 0 to 1, also sends the
				// set-default request right away.
				if(idefault==1){
					is_default.setBackgroundResource(R.drawable.address_default);
					idefault=0;
				}else{
					is_default.setBackgroundResource(R.drawable.address_default_on);
					idefault=1;
					
					UpdateDefaultLoadTask load=new UpdateDefaultLoadTask();
					load.execute(0);
				}
			}
        	
        });
        
        address_location.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Hides the keyboard so it does not stay over the area picker shown at the bottom.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// The Handler is created on the UI thread, so handleMessage runs there and can
				// update the label. Only what==1 is handled: it carries "province", "city" and
				// "area", and "area" is stored as country.
				selectArea = new SelectArea(mySelf,new Handler(){
    				public void handleMessage(Message msg)
    				{
    					if(msg.what==1){
    						Bundle bundle = msg.getData();
    						province = bundle.getString("province").toString();
    						city = bundle.getString("city").toString();
    						country = bundle.getString("area").toString();
    						address_location.setText(province+" "+city+" "+country);
    					}
    				}
    			});
    			// The popup is anchored to the bottom of the add_address_root view in this layout.
    			selectArea.showAtLocation((View) mySelf.findViewById(R.id.add_address_root), Gravity.BOTTOM,0,0);
			}
        	
        });
        
        
        loadingPb.setVisibility(View.GONE);
		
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
	
	public void deleteAddress(View view){
		
		// Only the confirm button starts the delete task; the cancel button has no listener and
		// just dismisses the dialog.
		new AlertDialog.Builder(mySelf)
        .setTitle( "确认" )
        .setMessage("确定删除该地址吗？")
        .setPositiveButton("确定",
          new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  DelLoadTask load=new DelLoadTask();
            	  load.execute(0);
              }
          })
          .setNegativeButton("取消", null)
          .show();
		
	}
	
	public void saveEditAddress(View view){
		// Checks run in order, and the first empty field shows its toast and stops the save, so
		// the user sees one message at a time. The fixed phone is required as well. The mobile
		// format is checked only after every field is filled.
		if(address_contact.getText().toString().equals("")){
			Toast toast = Toast.makeText(mySelf, "请输入联系人姓名", Toast.LENGTH_SHORT);
			toast.show();
		}else if(address_mobile_phone.getText().toString().equals("")){
			Toast toast = Toast.makeText(mySelf, "请输入手机号码", Toast.LENGTH_SHORT);
			toast.show();
		}else if(address_phone.getText().toString().equals("")){
			Toast toast = Toast.makeText(mySelf, "请输入固定电话", Toast.LENGTH_SHORT);
			toast.show();
		}else if(address_zip_code.getText().toString().equals("")){
			Toast toast = Toast.makeText(mySelf, "请输入邮编", Toast.LENGTH_SHORT);
			toast.show();
		}else if(province.equals("")||city.equals("")||country.equals("")){
			Toast toast = Toast.makeText(mySelf, "请选择所在区域", Toast.LENGTH_SHORT);
			toast.show();
		}else if(address_details.getText().toString().equals("")){
			Toast toast = Toast.makeText(mySelf, "请输入详细地址", Toast.LENGTH_SHORT);
			toast.show();
		}else{
			if(Util.checkMobilePhone(address_mobile_phone.getText().toString())){
				EditLoadTask load=new EditLoadTask();
				load.execute(0);
			}else{
				Toast toast = Toast.makeText(mySelf, "手机号格式不正确", Toast.LENGTH_SHORT);
				toast.show();
			}
			
		}
	}
	
	class DelLoadTask extends AsyncTask<Integer, Integer, String>{
		
		@Override
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser=new OneKeyAndListXmlParser();
			parser.setKey("","");
		
			LinkedHashMap<String,String> jl_params=new LinkedHashMap<String,String>();
			jl_params.put("CookieMember",g.getCookiemeber());
			jl_params.put("ispost","true");
			jl_params.put("id",id+"");
			
			// The request runs synchronously on the background thread and its result is cast to a
			// map. The reply must contain "result", and "msg" when the result is not "1", or
			// toString throws here.
			Map<String, Object> map=(Map<String, Object>) HttpUtil.syncRequest("https://api-host.example/api/delDeliveryAddr.aspx",jl_params,parser);
			
			Log.d(this.toString(), "..................xmlStr:"+map.toString());
			
			// The string "1" means success and "0" means failure; onPostExecute picks the toast
			// from it.
			String code = "0";
			if(map.get("result").toString().equals("1")){
				code = "1";
			}else{
				deleteError = map.get("msg").toString();
			}
			
			return code;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result.equals("0")){
				Toast toast = Toast.makeText(mySelf, deleteError, Toast.LENGTH_SHORT);
				toast.show();
			}else{
				Toast toast = Toast.makeText(mySelf, "删除成功", Toast.LENGTH_SHORT);
				toast.show();
				// After a successful delete the screen closes, since the address no longer exists.
				mySelf.finish();
				super.onPostExecute(result);
			}
		}
    	
    }
	
	/**
	 * Holds the most recent area popup; each tap on the location label replaces it with a new one.
	 */
	SelectArea selectArea;
	
	class EditLoadTask extends AsyncTask<Integer, Integer, String>{
		
		@Override
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser=new OneKeyAndListXmlParser();
			parser.setKey("","");
		
			LinkedHashMap<String,String> jl_params=new LinkedHashMap<String,String>();
			jl_params.put("CookieMember",g.getCookiemeber());
			jl_params.put("ispost","true");
			// The address id goes under the key "action" to the add endpoint. The request also
			// sends the current text of every field, the picked region fields and idefault.
			jl_params.put("action",id+"");
			jl_params.put("contact", address_contact.getText().toString());
			jl_params.put("province", province);
			jl_params.put("city", city);
			jl_params.put("country", country);
			jl_params.put("zipcode", address_zip_code.getText().toString());
			jl_params.put("mobilephone", address_mobile_phone.getText().toString());
			jl_params.put("phone", address_phone.getText().toString());
			jl_params.put("address", address_details.getText().toString());
			jl_params.put("default",idefault+"");
			
			Map<String, Object> map=(Map<String, Object>) HttpUtil.syncRequest("https://api-host.example/api/addDeliveryAddr.aspx",jl_params,parser);
			
			String code = "0";
			if(map.get("result").toString().equals("1")){
				code = "1";
			}else{
				// Writes to the same deleteError field as the delete task, so the edit failure
				// toast shows this message.
				deleteError = map.get("msg").toString();
			}
			
			return code;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result.equals("0")){
				Toast toast = Toast.makeText(mySelf, deleteError, Toast.LENGTH_SHORT);
				toast.show();
			}else{
				Toast toast = Toast.makeText(mySelf, "保存成功", Toast.LENGTH_SHORT);
				toast.show();
				// Unlike delete, a successful save leaves the screen open for further edits.
				super.onPostExecute(result);
			}
		}
    	
    }
	
	class UpdateDefaultLoadTask extends AsyncTask<Integer, Integer, String>{
		
		@Override
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser=new OneKeyAndListXmlParser();
			parser.setKey("","");
		
			LinkedHashMap<String,String> jl_params=new LinkedHashMap<String,String>();
			jl_params.put("CookieMember",g.getCookiemeber());
			jl_params.put("ispost","true");
			jl_params.put("id",id+"");
			
			Map<String, Object> map=(Map<String, Object>) HttpUtil.syncRequest("https://api-host.example/api/setDefaultDeliveryAddr.aspx",jl_params,parser);
			
			String code = "0";
			
			// The server's "msg" is not read, so any result other than "1" shows the generic
			// network toast. After a failure, idefault and the on image stay at 1.
			if(map.get("result").toString().equals("1")){
				code = "1";
			}
			
			return code;
		}

		@Override
		protected void onPostExecute(String result) {
			if(result.equals("0")){
				Toast toast = Toast.makeText(mySelf, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
			}else{
				super.onPostExecute(result);
			}
		}
    	
    }
	
}
