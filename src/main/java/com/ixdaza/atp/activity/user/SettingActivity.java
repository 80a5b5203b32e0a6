/*
 * Lets the user switch the order-email split setting on or off, and opens the Weibo binding and
 * password change screens. onCreate reads the current flag from Global and draws the matching
 * icon. Each tap on the order row flips order and the icon immediately, then starts LoadTask.
 * LoadTask posts the flag with the member cookie and the active value, and writes the new flag
 * back to Global only when the result is "1". On failure it toasts the server message, while the
 * icon and the order field keep the flipped value.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingActivity extends Activity {

	//声明自身对象
	private SettingActivity mySelf = this;
	Global g = Global.getInstance();
	
	//微博绑定按钮
	private LinearLayout bindWeiboLayout;
	
	//订单邮箱分割按钮
	private LinearLayout orderLayout;
	//修改密码按钮
	private LinearLayout updatepwdLayout;
	
	//设置显示版本和更新时间
	private TextView vesiontxt;
	private TextView updateDtTxt;
	
	//是否自动选中订单邮件分割
	private int order = 0;
	
	//订单邮件分割按钮
	private ImageView order_img;
	
	/**
	 * Failure text from the server's "msg", set on the worker thread before onPostExecute shows
	 * it.
	 */
	private String tips = "";
	
	/**
	 * 初始所有控件
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		Button ib = (Button)findViewById(R.id.reback_btn);
		if (ib != null){
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}
		vesiontxt = (TextView)findViewById(R.id.version_txt);
		updateDtTxt = (TextView)findViewById(R.id.update_txt);
		vesiontxt.setText("版本：1.7.1");
		updateDtTxt.setText("更新：2015年10月16日");
		
		// Global holds the flag as a string; only 1 counts as on, any other number as off, and a
		// non-numeric value throws.
		order = Integer.parseInt(g.getOrder());
		
		bindWeiboLayout = (LinearLayout)findViewById(R.id.bind_weibo_layout);
		orderLayout = (LinearLayout)findViewById(R.id.order_layout);
		updatepwdLayout = (LinearLayout)findViewById(R.id.update_password_layout);
		
		order_img = (ImageView)findViewById(R.id.order_img);
		
		if (order == 1){
			order_img.setBackgroundResource(R.drawable.address_default_on);
		}else {
			order_img.setBackgroundResource(R.drawable.address_default);
		}
		
		orderLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag and icon flip before the request is sent, so doInBackground sends the
				// new value.
				if (order == 1){
					order_img.setBackgroundResource(R.drawable.address_default);
					order = 0;
				}else {
					order_img.setBackgroundResource(R.drawable.address_default_on);
					order = 1;
				}
				LoadTask task = new LoadTask();
				task.execute(0);
			}
		});
		bindWeiboLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mySelf, BindWeiboActivity.class);
				startActivity(intent);
			}
		});
		
		updatepwdLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mySelf, UpdatePasswordActivity.class);
				startActivity(intent);
			}
		});
		
		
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
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		
		/**
		 * 异步方法中不能进行UI操作
		 */
		@Override
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			
			//获取是否成功
			String result = "1";
	
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			// Sent as "0" or "1", since order only ever holds those two values after a tap.
			jl_params.put("order", order+"");
			jl_params.put("active", g.getActive());
			
			String requestUrl = "https://club.example/atp/updateUserMessage.aspx";
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(
					requestUrl, jl_params, parser);
	
			// 修改用户设置
			if (xmlStr.get("result")
					.equals("1")) {
				// Global is updated only after the server accepts, so the next time this screen
				// opens it reads the confirmed value.
				g.setOrder(order+"");
				result = "1";
			} else {
				tips = xmlStr.get("msg").toString();
				result = "0";
			}
			return result;
		}
		
		//此方法在UI线程执行，在编写UI代码的时候必须重写
		protected void onPostExecute(String result) {
			
			// A successful save shows nothing more; the icon already changed when the row was
			// tapped.
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, tips, Toast.LENGTH_SHORT);
				toast.show();
			}else{
				super.onPostExecute(result);
			}
		}
	}
	
}
