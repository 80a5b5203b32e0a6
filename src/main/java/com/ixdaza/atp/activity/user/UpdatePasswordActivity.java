/*
 * Checks a password change form and submits it. updatepassword runs its checks in a fixed order
 * and stops at the first one that fails, showing a toast; only when all pass does it start
 * LoadTask. LoadTask sends the old and new passwords with the member cookie. On success it saves
 * the new password under "password" in the default SharedPreferences and then shows a success
 * toast. On failure it shows the server's message.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdatePasswordActivity extends Activity {

	//声明自身对象
	private UpdatePasswordActivity mySelf = this;
	Global g = Global.getInstance();
	
	//当前的密码
	private EditText oldPasswordTxt;
	
	//输入的新密码
	private EditText newPasswordTxt;
	
	//重复输入的新密码
	private EditText newPasswordTxt2;
	
	/**
	 * Server "msg" from a failed change, set in doInBackground and shown by onPostExecute.
	 */
	private String updatError = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password);
		
		Button ib = (Button)findViewById(R.id.reback_btn);
		if (ib != null){
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}
		oldPasswordTxt = (EditText)findViewById(R.id.old_password_txt);
		newPasswordTxt = (EditText)findViewById(R.id.new_password_txt);
		newPasswordTxt2 = (EditText)findViewById(R.id.new_passowrd_txt2);
	}
	/**
	 * 修改密码
	 * @param v
	 */
	public void updatepassword(View v) {
		//验证各字段是否有效
		if (oldPasswordTxt.getText().toString().equals("")) {
			Toast toast = Toast.makeText(mySelf, "请输入旧的密码", Toast.LENGTH_SHORT);
			toast.show();
		}else if (newPasswordTxt.getText().toString().equals("")) {
			Toast toast = Toast.makeText(mySelf, "请输入新的密码", Toast.LENGTH_SHORT);
			toast.show();
		}else if (newPasswordTxt.getText().toString().length() < 6) {
			Toast toast = Toast.makeText(mySelf, "新密码长度必须大于6位", Toast.LENGTH_SHORT);
			toast.show();
		}else if (newPasswordTxt2.getText().toString().equals("")) {
			Toast toast = Toast.makeText(mySelf, "请输入重复新密码", Toast.LENGTH_SHORT);
			toast.show();
		}else if (!newPasswordTxt.getText().toString().equals(newPasswordTxt2.getText().toString())) {
			Toast toast = Toast.makeText(mySelf, "新密码和重复新密码不一致", Toast.LENGTH_SHORT);
			toast.show();
		}else {
			LoadTask load = new LoadTask();
			load.execute(0);
		}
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
			//设置xml树中需要获取的子节点的关键字，使到该子节点生成一个map,
			parser.setKey("","");
			//获取是否成功
			String result = "1";
	
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("newpassword", newPasswordTxt.getText().toString());
			jl_params.put("oldpassword", oldPasswordTxt.getText().toString());
			
			String requestUrl = "https://club.example/atp/editUserPassword.aspx";
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(
					requestUrl, jl_params, parser);
	
			// 修改密码
			if (xmlStr.get("result")
					.equals("1")) {
				// commit writes synchronously, so the password is stored before doInBackground
				// returns and the success toast appears.
				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mySelf);
				SharedPreferences.Editor edit = spf.edit();
				edit.putString("password",newPasswordTxt.getText().toString());
				edit.commit();
				result = "1";
			} else {
				updatError = xmlStr.get("msg").toString();
				result = "0";
			}
			return result;
		}
		
		//此方法在UI线程执行，在编写UI代码的时候必须重写
		protected void onPostExecute(String result) {
			
			// doInBackground returns only "0" or "1", so exactly one branch runs.
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, updatError, Toast.LENGTH_SHORT);
				toast.show();
			}else if(result.equals("1")){
				Toast toast = Toast.makeText(mySelf, "修改成功", Toast.LENGTH_SHORT);
				toast.show();
				
				super.onPostExecute(result);
			}
		}
	}
	
}
