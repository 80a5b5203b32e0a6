/*
 * A form for creating a delivery address. A region is picked through a SelectArea popup that
 * returns province, city and area in a Handler message. saveEditAddress checks the fields in a
 * fixed order and starts EditLoadTask only when every check passes. EditLoadTask posts all fields
 * plus the default flag, shows the server's message on failure, and finishes the screen on
 * success. The loading bar and delete row share this layout with address editing; here the delete
 * row is hidden.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class AddAddressActivity extends Activity {
	
	private AddAddressActivity mySelf = this;
	private EditText address_contact;
	private EditText address_mobile_phone;
	private EditText address_phone;
	private EditText address_zip_code;
	private TextView address_location;
	SelectArea selectArea; 
	private EditText address_details;
	private View addressDetailPanel;
	private ProgressBar loadingPb;
	/**
	 * area, province and city stay empty until the region popup reports a choice, and
	 * saveEditAddress rejects the form while any of them is empty.
	 */
	private String area = "";
	private String province = "";
	private String city = "";
	/**
	 * Default flag, 0 or 1, toggled by tapping is_default and sent as the "default" parameter.
	 */
	private int idefault = 0;
	private ImageView is_default;
	private RelativeLayout deleteLayout;
	/**
	 * Message shown on a failed save; EditLoadTask replaces it with the server's "msg" when
	 * "result" is not "1".
	 */
	private String error = "保存失败";
	Global g = Global.getInstance();
	
	/**
	 * Submits the new address. doInBackground reads the EditText contents and the region fields,
	 * and onPostExecute shows the result on the UI thread.
	 */
	class EditLoadTask extends AsyncTask<Integer, Integer, String> {
		@Override
    	protected String doInBackground(Integer... params) {
			 String resultCode = "0";
			 String delivery_addr_add_url = "https://old.vendor.example/api/addDeliveryAddr.aspx";
		     OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		     parser.setKey("","");
		     LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		     jl_params.put("CookieMember", g.getCookiemeber());
		     // ispost and action are fixed values for this request; only the form fields and the
		     // default flag change between saves.
		     jl_params.put("ispost", "true");
		     jl_params.put("action", "0");
		     jl_params.put("contact", address_contact.getText().toString());
		     jl_params.put("province", province);
	         jl_params.put("city", city);
	         // The area chosen in the popup is sent under the "country" parameter name.
	         jl_params.put("country", area);
	         jl_params.put("zipcode", address_zip_code.getText().toString());
	         jl_params.put("mobilephone", address_mobile_phone.getText().toString());
	         jl_params.put("phone", address_phone.getText().toString());
	         jl_params.put("address", address_details.getText().toString());
	         jl_params.put("default", "" + idefault);
		     Map<String, Object>  xmlStr= (Map<String, Object>)
		                   HttpUtil.syncRequest(delivery_addr_add_url, jl_params, parser);
		     //后台返回错误码
		     if ((xmlStr.get("result").toString()).equals("1"))
		     {
		    	 resultCode = "1";
		     } else
		     {
		    	 // Set on the background thread and read afterwards in onPostExecute, which shows
		    	 // it in the failure toast.
		    	 error = xmlStr.get("msg").toString();
		     }
		     return resultCode;
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.equals("0"))    
            {    
            	Toast toast = Toast.makeText(mySelf, error, Toast.LENGTH_SHORT);
            	toast.show();
            } else
            {
            	Toast toast = Toast.makeText(mySelf, "添加成功", Toast.LENGTH_SHORT);
            	toast.show();
            	// On success the screen closes, returning to whichever screen started it.
            	mySelf.finish();
                super.onPostExecute(result);
          		
            }
            
        }		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.address_details);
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
        
        this.address_contact = (EditText) findViewById(R.id.address_contact);
        this.address_mobile_phone = (EditText) findViewById(R.id.address_mobile_phone);
        this.address_phone = (EditText) findViewById(R.id.address_phone);
        this.address_zip_code = (EditText) findViewById(R.id.address_zipcode);
        this.address_location = (TextView) findViewById(R.id.address_location);
	    this.address_details = (EditText) findViewById(R.id.address_details);
	    this.is_default = (ImageView) findViewById(R.id.is_default);
	    this.deleteLayout = (RelativeLayout) findViewById(R.id.delete_layout);
	    // The delete row is hidden because there is no saved address yet to delete.
	    this.deleteLayout.setVisibility(View.GONE);
	    this.addressDetailPanel = findViewById(R.id.address_details_pancel);
	    this.loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
	    this.addressDetailPanel.setVisibility(View.VISIBLE);
        // The loading bar is shown here and hidden again at the end of onCreate, so it is visible
        // only while onCreate runs.
        this.loadingPb.setVisibility(View.VISIBLE);
        TextView titleText = (TextView) findViewById(R.id.title_txt);
        titleText.setText("新建收货地址");
        if (this.idefault == 1)
		{
			this.is_default.setBackgroundResource(R.drawable.address_default_on);
		}
		this.is_default.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	// Each tap flips idefault between 0 and 1 and swaps the icon to match.
            	if (idefault == 1)
            	{
					is_default.setBackgroundResource(R.drawable.address_default);
					idefault = 0;
            	} else
            	{
					is_default.setBackgroundResource(R.drawable.address_default_on);
					idefault = 1;
            	}
            }
        });
        this.address_location.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
            	 // Hides the soft keyboard so it does not cover the popup, which opens at the
            	 // bottom of the screen.
            	 InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                 imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            	// A new popup is created on every tap. Its Handler acts only on messages with what
            	// == 1 and reads province, city and area from the message bundle.
            	selectArea = new SelectArea(mySelf, new Handler(){
            		@Override
            		public void handleMessage(Message msg)
            	    {
            			if (msg.what == 1)
            			{
            				Bundle bundle = msg.getData();
	            			province = bundle.getString("province").toString();
	            			city = bundle.getString("city").toString();
	            			area = bundle.getString("area").toString();
	            			// Shows the three parts joined by single spaces, for example "A B C"
	            			// for province A, city B and area C.
	            			address_location.setText(province + " " + city + " " + area);
            			}
            	    }
                });
            	selectArea.showAtLocation((View) mySelf.findViewById(R.id.add_address_root), Gravity.BOTTOM, 0, 0);
            }
        });
		this.loadingPb.setVisibility(View.GONE);
	}

	public void saveEditAddress(View v)
	{
		// Checks run in order and stop at the first failure, each with its own toast: contact,
		// mobile, landline, zip code, region, and detail address must all be non-empty. The mobile
		// format is checked last with Util.checkMobilePhone.
		if (this.address_contact.getText().toString().equals(""))
		{
			Toast toast = Toast.makeText(mySelf, "请输入联系人姓名", Toast.LENGTH_SHORT);
        	toast.show();
		} else if (this.address_mobile_phone.getText().toString().equals(""))
		{
			Toast toast = Toast.makeText(mySelf, "请输入手机号码", Toast.LENGTH_SHORT);
        	toast.show();
		} else if (this.address_phone.getText().toString().equals(""))
		{
			Toast toast = Toast.makeText(mySelf, "请输入固定电话", Toast.LENGTH_SHORT);
        	toast.show();
		} else if (this.address_zip_code.getText().toString().equals(""))
		{
			Toast toast = Toast.makeText(mySelf, "请输入邮编", Toast.LENGTH_SHORT);
        	toast.show();
		} else if (this.province.equals("") || this.city.equals("")
                      || area.equals(""))
		{
			Toast toast = Toast.makeText(mySelf, "请选择所在区域", Toast.LENGTH_SHORT);
        	toast.show();
		} else if (this.address_details.getText().toString().equals(""))
		{
			Toast toast = Toast.makeText(mySelf, "请输入详细地址", Toast.LENGTH_SHORT);
        	toast.show();
		} else if (!Util.checkMobilePhone(this.address_mobile_phone.getText().toString()))
		{
			Toast toast = Toast.makeText(mySelf, "手机号格式不正确", Toast.LENGTH_SHORT);
        	toast.show();
		} else {
			// A new task is started for each valid save, since an AsyncTask instance can run only
			// once.
			EditLoadTask load = new EditLoadTask();
	        load.execute(0);
		}
	}
	
	@Override
    public void onResume() {
    	super.onResume();
		// MobclickAgent onResume is paired with onPause below for analytics session tracking.
		MobclickAgent.onResume(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
		MobclickAgent.onPause(this);
    }
}
