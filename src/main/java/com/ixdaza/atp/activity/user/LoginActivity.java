/*
 * Lets the user sign in. The submit button checks that both fields are filled, then runs login()
 * on a background LoadTask. login() posts the credentials, copies the returned member details into
 * the shared Global singleton, and saves the login name, password and head image URL to the
 * default SharedPreferences. onPostExecute then registers the push alias and either just finishes,
 * when the static isClose flag is set, or opens HomeActivity. At startup the head image comes from
 * Global when a member cookie exists, otherwise from the saved preferences, and the Handler draws
 * it rounded.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageMemoryCache;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

//登录
public class LoginActivity extends Activity {
	private LoginActivity mySelf = this;
	private RelativeLayout submitBtn,registerBtn;
	private EditText usernametxt, passwordtxt;
	/**
	 * Static, so another activity can hand a username to this screen; onResume copies it into the
	 * username field once and then resets it to empty.
	 */
	public static String register_user_name = "";
	/**
	 * The loginname field is set by login() on the background thread and read in onPostExecute as
	 * the push alias.
	 */
	private String username = "", password = "",loginname = "";

	Global g = Global.getInstance() ;
	DiskCache dc = DiskCache.getInstance();
	
	Map<String, Object> resultMap = new HashMap<String, Object>();
	//登录成功后是否只关闭当前页面
	public static boolean isClose = false;
	
	private ImageView headImg ;
	/**
	 * Cache key the handler uses to look the bitmap up in ImageMemoryCache, so it must be assigned
	 * before ImageUtil.setImageSource is called with the same URL.
	 */
	private String head_img = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		Button ib = (Button) findViewById(R.id.reback_btn);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}

		usernametxt = (EditText) findViewById(R.id.username_txt);
		passwordtxt = (EditText) findViewById(R.id.password_txt);

		headImg = (ImageView)findViewById(R.id.user_head_view) ;
		headImg.setBackgroundResource(R.drawable.default_headimg_bg) ;
		// An empty member cookie means no active session, so the name and image saved by the last
		// successful login() are used instead.
		if(!g.getCookiemeber().equals("")){
			head_img = g.getHead() ;
			ImageUtil.setImageSource(headImg, g.getHead(), hanlder) ;
		}else{
		     SharedPreferences spf = PreferenceManager
			.getDefaultSharedPreferences(this);
		     // This local shadows the loginname field and only pre-fills the username box.
		     String loginname = spf.getString("loginname", "") ;
		     String headimg = spf.getString("headimg", "") ;
		     if(!loginname.equals("")){
		    	 usernametxt.setText(loginname) ;
		     }
		     if(!headimg.equals("")){
		    	 head_img = headimg ;
		    	 ImageUtil.setImageSource(headImg, headimg, hanlder) ; 
		     }
		}
		
		submitBtn = (RelativeLayout) findViewById(R.id.submit_btn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				username = usernametxt.getText().toString();
				password = passwordtxt.getText().toString();

				// Validation stops here before any network request is made, so the background task
				// always sees non-empty username and password.
				if (username.equals("")) {
					Toast toast = Toast.makeText(mySelf, "请输入用户名",
							Toast.LENGTH_SHORT);
					toast.show();
				} else if (password.equals("")) {
					Toast toast = Toast.makeText(mySelf, "请输入密码",
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// login() reads the username and password fields assigned just above, off the
					// UI thread.
					LoadTask load = new LoadTask();
					load.execute(0);
				}
			}
		});

		registerBtn = (RelativeLayout) findViewById(R.id.register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplication(),
						RegisterActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Consuming the value here means a username handed over once pre-fills the field only on
		// the next resume.
		if (!register_user_name.equals("")) {
			usernametxt.setText(register_user_name);
			register_user_name = "";
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private String login() {
		// "1" means success; on failure this is replaced by the server's msg, which onPostExecute
		// shows as a toast.
		String resultStr = "1";

		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser() ;
		// The parsed details element comes back as the map under result.get("details") read below.
		parser.setKey("", "details") ;
		
		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("password", password);
		// Only the login name is URL-encoded; the password is sent as typed.
		jl_params.put("loginname", Util.URLEncoder(username));
		Map<String, Object> result = (Map<String, Object>) HttpUtil
				.syncRequest("https://member-api.example/atp/login.aspx",jl_params, parser) ;
		Log.d (this.toString(), ".............loginresult.............." + result.get("result"));
		if (result.get ("result").equals("1")) {
			resultMap = (Map<String, Object>) result.get("details");
			g.setUserId(resultMap.get("userid").toString());
			g.setIntegral(resultMap.get("integral").toString()) ;
		    g.setHead(resultMap.get("head").toString()) ;
			g.setName(resultMap.get("name").toString());
			g.setBirth(resultMap.get("birth").toString());
			g.setMail(resultMap.get("mail").toString());
			g.setTel(resultMap.get("tel").toString());
			g.setSex(resultMap.get("sex").toString());
			// area holds up to three parts split on a literal pipe (escaped because split takes a
			// regex); e.g. "A|B" sets province A and city B and leaves the stored area untouched.
			if(!resultMap.get("area").toString().equals("")){
			    String[] areas = resultMap.get("area").toString().split("\\|") ;
			    if (areas!= null && areas.length > 0){
					    g.setProvince(areas[0]);
					    if (areas.length > 1) {
					    	g.setCity(areas[1]);
					    }
					    if (areas.length > 2) {
					    	g.setArea(areas[2]);
					    }
			    }
			}
			g.setAddress(resultMap.get("address").toString());
			g.setActive(resultMap.get("active").toString());
			g.setOrder(resultMap.get("order").toString()) ;
			g.setIsStudent(resultMap.get("isstudent").toString()) ;
			// The member cookie is what other screens send as CookieMember, and what onCreate
			// checks to decide whether a session exists.
			g.setCookiemeber(resultMap.get("cookiemember").toString());
			
			// Prefers the server's username for the push alias and falls back to what the user
			// typed.
			loginname = resultMap.containsKey("username")?resultMap.get("username").toString():username;
			SharedPreferences spf = PreferenceManager
	        		.getDefaultSharedPreferences(this);
	        	SharedPreferences.Editor edit = spf.edit();	
	        	// The typed username, not loginname, is saved, and onCreate puts it back into the
	        	// username field next time.
	        	edit.putString("loginname", username);
	        	edit.putString("password", password);
	        	edit.putString("headimg", resultMap.get("head").toString()) ;
	        	edit.commit();
		} else {
			resultStr = result.get("msg").toString();
		}
		return resultStr;
	}
    
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		protected String doInBackground(Integer... params) {
			return login();
		}

        
		@Override
		protected void onPostExecute(String result) {
			// The head view is made visible whether or not the login succeeded.
			headImg.setVisibility(View.VISIBLE) ;
			if (result.equals("1")) {
				//以登录名作为推送别名
				JPushInterface.setAlias(mySelf, loginname, 
						new TagAliasCallback() {
						   @Override
						   public void gotResult(int responseCode,
								   String alias, Set<String> tags) {
							   // On response code 6002 the alias is set once more with no
							   // callback, so there is at most one retry.
							   if (responseCode == 6002) {
								   Log.d(this.toString(), ".....login..........username = " + alias) ;
								   JPushInterface.setAlias(mySelf, alias, null) ;
						       }
						   } }) ;
				
				// isClose is reset after use, so the next login opens HomeActivity unless a caller
				// sets the flag again.
				if(isClose){
					mySelf.finish();
					isClose = false;
				}else{
					Intent intent = new Intent(getApplication(),
							HomeActivity.class);
					startActivity(intent);
					mySelf.finish();
			    }
			} else {
				// On failure, result holds the server's msg text.
				Toast toast = Toast.makeText(mySelf.getApplicationContext(),
						result, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
	
	Handler hanlder = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg) ;
			// Runs on the main thread for each message ImageUtil sends; it ignores the message
			// contents and looks the bitmap up by head_img.
			headImg.setImageBitmap(ImageUtil.toRoundBitmap(ImageMemoryCache.getInstance().getBitmapFromCache(head_img))) ;
    		headImg.setVisibility(View.VISIBLE); 
		}
	};

}
