/*
 * Checks the typed name and passwords on the UI thread, then sends them to the register service
 * from an AsyncTask. OneKeyAndListXmlParser reads the reply into a map with "result" and "msg". On
 * failure the server's message is shown in a toast.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

//注册：成功后把新用户名交回登录页（LoginActivity.register_user_name）并关闭
public class RegisterActivity extends Activity {

	private RegisterActivity mySelf = this;
	private EditText nameTxt, passwordTxt, passwordTxt2;
	/**
	 * Set in the background from the server's msg and read in onPostExecute to show why
	 * registration failed.
	 */
	private String registerError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		Button ib = (Button) findViewById(R.id.reback_btn);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mySelf.finish();
			}
		});
		nameTxt = (EditText) findViewById(R.id.register_name_txt);
		passwordTxt = (EditText) findViewById(R.id.register_password_txt);
		passwordTxt2 = (EditText) findViewById(R.id.register_password_txt2);
	}

	/**
	 * The checks run in order and stop at the first one that fails: empty name, then a password
	 * under six characters, then copies that differ. The request starts only when all three pass.
	 */
	public void register(View v) {
		if (nameTxt.getText().toString().equals("")) {
			Toast.makeText(mySelf, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if (passwordTxt.getText().toString().length() < 6) {
			Toast.makeText(mySelf, "密码长度不能少于6位", Toast.LENGTH_SHORT).show();
		} else if (!passwordTxt.getText().toString().equals(passwordTxt2.getText().toString())) {
			Toast.makeText(mySelf, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
		} else {
			new LoadTask().execute(0);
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
		@Override
		protected String doInBackground(Integer... params) {
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("", "");

			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			// Only the login name is URL-encoded here, because HttpUtil sends GET parameter values
			// exactly as given.
			jl_params.put("loginname", Util.URLEncoder(nameTxt.getText().toString()));
			jl_params.put("password", passwordTxt.getText().toString());
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(
					"https://member-api.example/atp/register.aspx", jl_params, parser);
			// Any result other than "1" counts as a failure and takes the msg text.
			if (xmlStr.get("result").equals("1")) {
				return "1";
			}
			registerError = xmlStr.get("msg").toString();
			return "0";
		}

		protected void onPostExecute(String result) {
			if (result.equals("1")) {
				Toast.makeText(mySelf, "注册成功", Toast.LENGTH_SHORT).show();
				LoginActivity.register_user_name = nameTxt.getText().toString();
				mySelf.finish();
			} else {
				Toast.makeText(mySelf, registerError, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
