/*
 * Lets the member bind or unbind a microblog account, switching between a credentials form and a
 * bound-status panel. onCreate starts CheckWeiboBindLoadTask, which queries the binding endpoint
 * with state=1 and sets bindState and screenName before the panels are chosen. bindweibo sends
 * credentials when bindState is 0, or a cancel request after a confirm dialog when it is 1. It
 * does this through LoadTask, which re-queries the binding on success and flips bindState in
 * onPostExecute. bindState and screenName are written on the worker thread and read on the UI
 * thread after the task finishes.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.ixdaza.atp.xml.QueryBindWeiboXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 绑定微博
 */
public class BindWeiboActivity extends Activity {
	
	private BindWeiboActivity mySelf = this;
	Global g = Global.getInstance();	
	
	private EditText weiboNameTxt;
	private EditText weiboPasswordTxt;
	
	private LinearLayout weibo_name_layout;
	private LinearLayout weibo_pwd_layout;
	private LinearLayout weibo_bind_layout;
	private TextView bindBtnTxt;
	
	private TextView weibo_bind_txt;
	
	/**
	 * Set from the server by CheckWeiboBindLoadTask and flipped by LoadTask.onPostExecute; both
	 * bindweibo and LoadTask branch on it.
	 */
	private int bindState=0; //0表示未绑定，1表示已绑定
	/**
	 * Shown in the bound panel; it keeps its last value when a response has no screenname.
	 */
	private String screenName="";
	/**
	 * Toast text for a failed LoadTask, filled from the server's msg or with a fixed parse-failure
	 * message.
	 */
	private String saveError = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_weibo_main);
		
		Button ib = (Button) findViewById(R.id.reback_btn);
		if (ib!=null) {
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mySelf.finish();
				}

			});
		}
		
		weiboNameTxt = (EditText)findViewById(R.id.weibo_name);
		weiboPasswordTxt = (EditText)findViewById(R.id.weibo_password);
		
		bindBtnTxt = (TextView)findViewById(R.id.bind_btn_txt);
		
		weibo_name_layout = (LinearLayout)findViewById(R.id.weibo_name_layout);
		weibo_pwd_layout = (LinearLayout)findViewById(R.id.weibo_pwd_layout);
		weibo_bind_layout = (LinearLayout)findViewById(R.id.weibo_bind_layout);
		weibo_bind_txt = (TextView)findViewById(R.id.weibo_bind_txt);
		
		// The status check starts at once; until it finishes, bindState stays 0 and the button
		// acts as a bind.
		CheckWeiboBindLoadTask load = new CheckWeiboBindLoadTask();
		load.execute(0);		
		
	}
	
	@Override
	public void onResume() { 
	    super.onResume(); 
	    //友盟统计
	    MobclickAgent.onResume(this); 

	} 

	@Override
	public void onPause() { 
	    super.onPause(); 
	    //友盟统计
	    MobclickAgent.onPause(this);
	} 
	
	/**
	 * Button click handler. When unbound, both fields must be non-empty before the bind request
	 * starts. When bound, a confirmation dialog opens, and only its positive button starts the
	 * unbind; the negative button just closes it.
	 */
	public void bindweibo(View v) {
		if (bindState==0) {
			if(weiboNameTxt.getText().toString().equals("")){
				Toast toast = Toast.makeText(mySelf, "请输入微博账号",
						Toast.LENGTH_SHORT);
				toast.show();			
			}else if(weiboPasswordTxt.getText().toString().equals("")){
				Toast toast = Toast.makeText(mySelf, "请输入微博密码",
						Toast.LENGTH_SHORT);
				toast.show();	
			}else{
				LoadTask load = new LoadTask();
				load.execute(0);					
			}		   		
		}else{
			new AlertDialog.Builder(mySelf)   
			.setTitle("确认")   
			.setMessage("确定解除微博绑定吗？")   
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {	
							LoadTask load = new LoadTask();
							load.execute(0);	
						}  
			})
			.setNegativeButton("取消", null)   
			.show();   			
		}
		
	}

	class LoadTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("", "");
			String url = "https://atp-club.example/atp/bindWeibo.aspx";
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("ispost", "true");
			// When unbinding, only the cancle flag is sent; the credentials are sent only when
			// binding.
			if (bindState==1) {
				jl_params.put("cancle", "1");
			}else{
				jl_params.put("weiboname", weiboNameTxt.getText().toString());
				jl_params.put("weibopas", weiboPasswordTxt.getText().toString());	
			}
			
			Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest(url, jl_params,parser);
		
			
			// After a bind or unbind succeeds, the same endpoint is queried with state=1. A
			// details map with flag 0 counts as success, and screenname is taken when present. Any
			// exception from a missing or malformed details map becomes a fixed error message.
			if (result.get("result").equals("1")) {
				//查询绑定信息
				LinkedHashMap<String, String> paramsMap = new LinkedHashMap<String, String>();
				paramsMap.put("CookieMember", g.getCookiemeber());
				paramsMap.put("state", "1");
				paramsMap.put("ispost", "true");
				Map map = (Map<String, Object>) HttpUtil.syncRequest(url, paramsMap,
						new QueryBindWeiboXmlParser());
				try {
					Map<String, Object> weiboMap = (Map<String, Object>) map.get("details");
					if (weiboMap.get("flag").equals("0")) {
						if (weiboMap.containsKey("screenname")) {
							screenName = weiboMap.get("screenname").toString();
						}
						return "1";
					}else{
						return "0";
					}					
				} catch (Exception e) {
					saveError = "获取绑定信息异常";
					return "0";
				}
				
				
			}else{
				saveError = result.get("msg").toString();
				return "0";
			}
				
		}

		@Override
		protected void onPostExecute(String result) {
			
			
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, saveError,
						Toast.LENGTH_SHORT);
				toast.show();
			}else {
				// bindState is flipped from its value before the request, not from the re-queried
				// state; for example, starting at 1, a successful unbind sets it to 0 and shows
				// the form again.
				if (bindState==1) {
					bindState = 0;
					Toast toast = Toast.makeText(mySelf, "解除绑定微博成功",
							Toast.LENGTH_SHORT);
					toast.show();
					bindBtnTxt.setText("绑定微博");
					weibo_bind_layout.setVisibility(View.GONE);
					weibo_name_layout.setVisibility(View.VISIBLE);
					weibo_pwd_layout.setVisibility(View.VISIBLE);						
				}else{
					bindState = 1;
					bindBtnTxt.setText("解除绑定");						
					// The credentials are cleared once bound, so the form is empty if the user
					// later unbinds.
					weiboNameTxt.setText("");
					weiboPasswordTxt.setText("");
					weibo_bind_txt.setText("您已经绑定了微博（"+screenName+"）");
					weibo_bind_layout.setVisibility(View.VISIBLE);
					weibo_name_layout.setVisibility(View.GONE);
					weibo_pwd_layout.setVisibility(View.GONE);	
				}
					
				
				super.onPostExecute(result);
			}
		}
	}	
	
	class CheckWeiboBindLoadTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			String url = "https://atp-club.example/atp/bindWeibo.aspx";
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("state", "1");
			jl_params.put("ispost", "true");
			Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest(url, jl_params,
					new QueryBindWeiboXmlParser());
			
			Log.d(toString(), "..............CheckWeiboBindLoadTask = "+result);
			
			// A details map with flag 0 means the query worked, and its state entry, parsed as an
			// int, sets bindState. Any exception, such as a missing map or a non-numeric state, is
			// swallowed and the method returns "0".
			try {
				Map<String, Object> resultMap = (Map<String, Object>)result.get("details");
				if (resultMap.get("flag").equals("0")) {
					bindState = Integer.parseInt(resultMap.get("state").toString());
					if (resultMap.containsKey("screenname")) {
						screenName = resultMap.get("screenname").toString();
					}
					return "1";
				}else{
					return "0";
				}				
			} catch (Exception e) {
			}
		    
			return "0";
		}

		@Override
		protected void onPostExecute(String result) {
			// Every failure, including a parse error or a non-zero flag, is reported to the user
			// as a network problem.
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, "网络连接失败，请检查一下网络设置",
						Toast.LENGTH_SHORT);
				toast.show();
			}else{
				if (bindState==1) {
					bindBtnTxt.setText("解除绑定");
					weibo_bind_txt.setText("您已经绑定了新浪微博（昵称："+screenName+"）");
					weibo_bind_layout.setVisibility(View.VISIBLE);
					weibo_name_layout.setVisibility(View.GONE);
					weibo_pwd_layout.setVisibility(View.GONE);					
				}else{
					bindBtnTxt.setText("绑定微博");
					weibo_bind_layout.setVisibility(View.GONE);
					weibo_name_layout.setVisibility(View.VISIBLE);
					weibo_pwd_layout.setVisibility(View.VISIBLE);						
				}

				
				super.onPostExecute(result);
			}
		}
	}	

}
