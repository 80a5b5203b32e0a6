/*
 * Splash screen that plays a loading animation while a background task prepares the app, then
 * either offers an update or opens the main screen. LoadTask runs initConfigure and then login off
 * the main thread; both write into the Global singleton and the disk cache. onPostExecute then
 * reads the server version that initConfigure stored to choose between the update dialog and
 * MainActivity, so the configuration request must finish first. A one-shot timer starts the
 * animation shortly after each resume, and pausing stops it.
 */
package com.ixdaza.atp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.service.DownloadService;
import com.ixdaza.atp.util.DiskCache;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class LoadingActivity extends InstrumentedActivity{
	ImageView loadingImageView;
	ImageView mainBg;
	AnimationDrawable  loadingAnimation;
	/**
	 * Reference to this activity for use inside anonymous and inner classes, where this would mean
	 * the inner object.
	 */
	LoadingActivity mySelf = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		loadingImageView = (ImageView)findViewById(R.id.loading_image_view);
		mainBg = (ImageView)findViewById(R.id.main_bg);
		loadingAnimation = (AnimationDrawable) loadingImageView.getBackground();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.d(toString(), "dm.widthPixels:"+dm.widthPixels);
		// Screens narrower than 480 pixels get an image scale of 1; wider screens keep whatever
		// scale Global already holds.
		if(dm.widthPixels<480) Global.getInstance().setImageScale(1);
		
		DiskCache dc = DiskCache.getInstance();
		// Copies the bundled icon into the disk cache only when it is absent; a failure to open or
		// store it is ignored, and the next launch tries again.
		if(!dc.exists("ATP_ICON.JPG")){
			try{
				dc.store("ATP_ICON.JPG", getAssets().open("icon.jpg"));
			}catch(Exception e){
			}
		}
		
		LoadTask load = new LoadTask();
		load.execute(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the animation 100 ms after resume from a timer thread rather than inside the
		// lifecycle callback.
		new Timer().schedule(new AnimationTimer(loadingAnimation),100);
		MobclickAgent.onResume(this);
	}


	
	@Override
	protected void onPause() {
		super.onPause();
		loadingAnimation.stop();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * One-shot timer task that starts the given animation and cancels itself so it never runs a
	 * second time.
	 */
	private static class AnimationTimer extends TimerTask {
		AnimationDrawable animation;
		public  AnimationTimer(AnimationDrawable animation){
			this.animation = animation;
		}
		@Override
		public void run() {
			animation.start();
			this.cancel();
		}
	}
	

	/**
	 * Registers the alias with the push service. On response code 6002 the callback sets the same
	 * alias once more with no callback, so there is at most one retry.
	 */
	private void setAlias(String alias){
		JPushInterface.setAlias(mySelf, alias, new TagAliasCallback() {
            @Override
            public void gotResult(int responseCode, String alias, Set<String> tags) {
                Log.d(toString(),"responseCode:"+responseCode+",alias:"+alias+ new Date().toString());
                if(responseCode==6002)
                	JPushInterface.setAlias(mySelf, alias, null);
            };  
        });		
	}
	
	/**
	 * Fetches the event configuration and parses the XML held under r0. The year list and round
	 * names go to the disk cache, and the version, download link and update text go to Global.
	 * Nothing is parsed when result is "0"; a parse failure is logged, and any store not yet
	 * reached keeps its old cached value.
	 */
	private void initConfigure(){
		DiskCache dc = DiskCache.getInstance();
		List<String> list = new ArrayList<String>();
		
		LinkedHashMap<String,String> jl_params = new LinkedHashMap<String,String>();
		jl_params.put("Method", "GetEventConfiguration");
		
		Map<String,Object> result = (Map<String,Object>)HttpUtil.syncRequest("http://www.events.example/atpapp.ashx",jl_params,null);
		Log.d(toString(), result.toString());
		if(!result.get("result").equals("0")){
			try{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				
				InputStream is = new ByteArrayInputStream(result.get("r0").toString().getBytes("UTF-8"));
				Document dom = builder.parse(is);
			
				
				Element root = dom.getDocumentElement();
				// Only the first years element is read. Each child element with content adds its
				// trimmed first text node; whitespace, comments and empty elements are skipped.
				NodeList nodeList = root.getElementsByTagName("years").item(0).getChildNodes();

			    
			    
			    int i;

			    for (i=0;i<nodeList.getLength();i++) {
			        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
			            Element node = (Element) nodeList.item(i);
			            
			            if(node.hasChildNodes()){
				            list.add(node.getFirstChild().getNodeValue().trim());

				            Log.d(this.toString(), "Msg:"+node.getFirstChild().getNodeValue());
			            }

			            
			        }
			    }
			    
			    Map<String,String> roundsMap = new HashMap<String,String>();
			
			    // Each child element of the first rounds element maps its tag name to its trimmed
			    // text, so a repeated tag keeps only its last value.
			    nodeList = root.getElementsByTagName("rounds").item(0).getChildNodes();
			    
			    for (i=0;i<nodeList.getLength();i++) {
			        if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
			            Element node = (Element) nodeList.item(i);
				            
				            if(node.hasChildNodes()){
					            roundsMap.put(node.getTagName(), node.getFirstChild().getNodeValue().trim());

					            
				            }
				            
				        }
			    }
		   
				
				// Reversed so the last-listed year comes first: children 2015, 2016 are stored as
				// [2016, 2015].
				Collections.reverse(list);
				dc.store("YEAR_CACHE_KEY", list);
				dc.store("ROUNDS_CACHE_KEY", roundsMap);

				// Each of these values is copied only when its element has text, and an empty
				// element leaves Global unchanged. This matters because onPostExecute treats any
				// non-null version other than "0" as an available update.
				Node node =  root.getElementsByTagName("Version").item(0);
				if(node.getFirstChild()!=null)
					Global.getInstance().setServerVersion(node.getFirstChild().getNodeValue().trim());
				node =  root.getElementsByTagName("Download").item(0);
				if(node.getFirstChild()!=null)
					Global.getInstance().setNewApkUrl(node.getFirstChild().getNodeValue().trim());
				node =  root.getElementsByTagName("updateinfo").item(0);
				if(node.getFirstChild()!=null)
					Global.getInstance().setUpdateInfo(node.getFirstChild().getNodeValue().trim());
			    is.close();
			}catch(Exception e){
				Log.e(toString(), "initConfiguration error",e);
			}
		}
		
		

	}
	
	/**
	 * Logs in again with the credentials saved in preferences, and only when at least one of them
	 * is non-empty. On result "1" the details are copied into Global, the credentials and head
	 * image are written back, and the push alias is set. Any other result changes nothing.
	 */
	private void login(){
		SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
		String loginname = spf.getString("loginname", "");
		String password = spf.getString("password", "");
		if (!loginname.equals("") || !password.equals("")) {
			@SuppressWarnings("unchecked")
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			parser.setKey("", "details");
			
			LinkedHashMap<String,String> jl_params = new LinkedHashMap<String,String>();
			// Only the login name is URL-encoded; the password is sent as stored.
			jl_params.put("loginname", Util.URLEncoder(loginname));
			jl_params.put("password", password);
			
			Map<String,Object> result = (Map<String,Object>)HttpUtil.syncRequest("https://members.example/atp/login.aspx",jl_params,parser);
			Log.d(toString(), "....login result = = "+result.get("result"));
			if (result.get("result").equals("1")) { // 表示登录成功
				Map<String, Object> resultMap = (Map<String, Object>)result.get("details");
				Global g = Global.getInstance();

				g.setUserId(resultMap.get("userid").toString());
				g.setIntegral(resultMap.get("integral").toString());
				g.setHead(resultMap.get("head").toString());
				g.setName(resultMap.get("name").toString());
				g.setBirth(resultMap.get("birth").toString());
				g.setMail(resultMap.get("mail").toString());
				g.setTel(resultMap.get("tel").toString());
				g.setSex(resultMap.get("sex").toString());
				// The area field holds up to three parts split on "|". For example, "A|B" sets
				// province A and city B and leaves area untouched; an empty field skips all three.
				if(!resultMap.get("area").toString().equals("")){
					String[] areas = resultMap.get("area").toString().split("\\|");
					if(areas!=null && areas.length>0){
						g.setProvince(areas[0]);
						if(areas.length>1) g.setCity(areas[1]);
						if(areas.length>2) g.setArea(areas[2]);
					}
				}
				g.setAddress(resultMap.get("address").toString());
				g.setActive(resultMap.get("active").toString());
				g.setOrder(resultMap.get("order").toString());
				g.setIsStudent(resultMap.get("isstudent").toString());
				g.setCookiemeber(resultMap.get("cookiemember").toString());
				
				SharedPreferences.Editor edit = spf.edit();// 获取编辑器
				edit.putString("loginname", loginname);
				edit.putString("password", password);
				edit.putString("headimg", resultMap.get("head").toString());
				edit.commit();// 提交修改
				// The alias is the server's username when the response has one, otherwise the
				// saved login name.
				if(resultMap.containsKey("username")){
					loginname = resultMap.get("username").toString();
				}
				
				setAlias(loginname);
			}
		}
		
	}

	class LoadTask extends AsyncTask<Integer,Integer,String>{
		
		@Override
		protected String doInBackground(Integer... arg0) {
			LoadingActivity.this.initConfigure();
			LoadingActivity.this.login();
			return "执行完毕";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A server version that is present and not "0" shows the update dialog instead of
			// opening the main screen. The dialog has only an update button, so this path never
			// reaches MainActivity.
			if(Global.getInstance().getServerVersion()!=null&&!Global.getInstance().getServerVersion().equals("0")){
				Log.e("ahaha",Global.getInstance().getServerVersion()+"...");
				showUpServiceDialog();
			}else if(result.equals("执行完毕")){
				startNextActivity();
			}else{
				Toast toast=Toast.makeText(mySelf.getApplicationContext(), result, Toast.LENGTH_LONG);   
				toast.show();
			}
		}
		/**
		 * Finishing after the start keeps the back button from returning to the splash screen.
		 */
		private void startNextActivity(){
            Intent intent=new Intent(getApplication(),MainActivity.class);

            LoadingActivity.this.startActivity(intent);
            LoadingActivity.this.finish();
		}
		
		private void showUpServiceDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(mySelf);
			builder.setTitle("更新提示");
			builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(LoadingActivity.this.mySelf, DownloadService.class);
					// Starts the download service and finishes the splash screen without opening
					// MainActivity.
					LoadingActivity.this.mySelf.startService(intent);
					
					LoadingActivity.this.mySelf.finish();
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_info);
			String msg = "";
			
			Global g = Global.getInstance();
			// Each "|" in the update text becomes a line break, so "a|b" shows as two lines.
			msg = "网球大师赛新版本发布了！请更新\n更新内容："+g.getUpdateInfo().replace("|", "\n");
			
			builder.setMessage(msg);
		    builder.show();
		}
		
	}

	

}
