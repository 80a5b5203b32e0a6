/*
 * Home screen that shows the login state, a grid of entries leading to other screens, a remote
 * background image and the local weather. Location updates reach MyLocationListener, which passes
 * the city through mHandler to postNet; the weather reply then fills climate_tv. Login state comes
 * from Global, where an empty cookie member value means nobody is logged in, and it is refreshed
 * on every resume. The static ispush flag and Global's action string are one-shot requests set
 * elsewhere and cleared once handled.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.ixdaza.atp.activity.club.ClubActivity;
import com.ixdaza.atp.activity.user.HomeActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.activity.user.MessageActivity;
import com.ixdaza.atp.activity.user.MyOrderActivity;
import com.ixdaza.atp.adapter.HomeAdapter;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.entity.ClimateEntity;
import com.ixdaza.atp.util.ATPUtil;
import com.umeng.analytics.MobclickAgent;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Date;

import okhttp3.Call;

public class MainActivity extends Activity {
	/**
	 * When true at creation, the screen forwards straight to messages, or to login if no one is
	 * logged in, and then clears the flag.
	 */
	public static boolean ispush = false;
	private MainActivity mySelf = this;
	private LinearLayout main_bottom;
	private ImageView mainBgImg;
	private TextView loginInfoTxt,climate_tv;
	private GridView gridview;
	/**
	 * Time of the last back press; together with exitFirstClk it drives the
	 * press-back-twice-to-exit rule in onKeyDown.
	 */
	private Date exitTimeFlag = new Date();
	private boolean exitFirstClk = true;
	public LocationClient mLocationClient = null;

	Global g=Global.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		main_bottom = (LinearLayout) findViewById(R.id.main_bottom);
		main_bottom.getBackground().setAlpha(50);
		mainBgImg= (ImageView)findViewById(R.id.mainBgImg);
		loginInfoTxt= (TextView) findViewById(R.id.login_info);
		climate_tv = (TextView)findViewById(R.id.climate_tv);
		if(!g.getCookiemeber().equals(""))
			loginInfoTxt.setText("会员登录："+g.getName());
		else
			loginInfoTxt.setText("");
		Glide.with(this).load("http://app-vendor.example/atp/indexlogo.jpg").into(mainBgImg);
		initHomeGrid();
		mLocationClient = ATPUtil.getBaiduLocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(new MyLocationListener());
		mLocationClient.start();

		if(ispush){
			if(!g.getCookiemeber().equals("")){
				Intent intent=new Intent();
				intent.setClass(this, MessageActivity.class);
				startActivity(intent);
				// Opening the messages screen resets the unread message count in Global to zero.
				Global.getInstance().setMessageCnt(0);
			}else{
				Toast toast=Toast.makeText(mySelf.getApplicationContext(), "您暂未登陆，无法执行之后操作", Toast.LENGTH_SHORT);
				toast.show();
				Intent intent=new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
			ispush = false;
		}

	}

	private void initHomeGrid() {
		gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new HomeAdapter(mySelf));
		gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				Intent intent = new Intent();

				 // Each grid cell's tag is an Object array: element 0 is the target activity
				 // class, and element 1 is an optional extra such as a view id or a web page key.
				 Object[] object = (Object[]) v.getTag();
				 intent.setClass(MainActivity.this, (Class<?>) object[0]);
				 if(object.length>1){
					 Bundle bundle = new Bundle();
					 if(object[0].equals(ClubActivity.class))
						 bundle.putString("viewId", object[1].toString());
					  intent.putExtras(bundle);
				 }
				 // For the web entry, key "jt" opens the traffic page and any other key opens the
				 // ticket page, each with its own title.
				 if(object[0].equals(WebNewActivity.class)){
					 if(object[1].equals("jt")){
						 intent.putExtra("url", "http://www.events.example/m/m/bus_Mtraffic2016_02.html");
						 intent.putExtra("title_tx", "交通信息");
					 }else{
						 intent.putExtra("url", "http://m.tickets.example/");
						 intent.putExtra("title_tx", "优惠购票");
					 }

				 }

				 // The account entry opens HomeActivity for a logged-in user and LoginActivity
				 // otherwise.
				 if(object[0].equals(LoginActivity.class)){
					 Log.d(toString(), ".................cookiemeber = = "+g.getCookiemeber());
					 if(g.getCookiemeber().equals(""))
						 intent.setClass(MainActivity.this, LoginActivity.class);
					 else
						 intent.setClass(MainActivity.this, HomeActivity.class);
				 }
				 MainActivity.this.startActivity(intent);
			}
		});
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The pending "GoToMyOrder" action is cleared before the orders screen opens, so it fires
		// only once.
		if(Global.getInstance().getGlobalAction().equals("GoToMyOrder")){
			Global.getInstance().setGlobalAction("");
			Intent intent = new Intent(mySelf,MyOrderActivity.class);
			mySelf.startActivity(intent);
		}

		if(!g.getCookiemeber().equals(""))
			loginInfoTxt.setText("登录用户："+g.getName());
		else
			loginInfoTxt.setText("");
		MobclickAgent.onResume(this);
	}


	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Date tmpexitTimeFlag = new Date();
			// A second back press within 2000 ms of the first ends the process. Otherwise the
			// press only shows a hint and restarts the window, so presses 3 s apart never exit.
			if (exitFirstClk == false && tmpexitTimeFlag.getTime() - exitTimeFlag.getTime() <= 2000) {
				System.exit(0);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);  
				toast.setText("再按一次后退键退出程序.");
				toast.show();
				exitTimeFlag = tmpexitTimeFlag;
				exitFirstClk = false;
			}
		} else {
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}

	/**
	 * Requests the weather for the city. On a positive response code it shows the climate above
	 * the temperature range, with "/" turned into "~", so "10/20" becomes "10~20". Errors and
	 * unparsable replies are only logged.
	 */
	private void postNet(String city){

		OkHttpUtils.get()
				.url("http://weather.example/Api/WeatherSendService.aspx")
				.addParams("type", "1")
				.addParams("cityname", city)
				.build()
				.execute(new StringCallback() {
					@Override
					public void onError(Call call, Exception e, int id) {
						Log.e("postError",e.toString());


					}

					@Override
					public void onResponse(String response, int id) {
						Log.e("postOk",response);
						try {
							Gson gson=new Gson();
							ClimateEntity climateEntity=gson.fromJson(response,ClimateEntity.class);
							if(climateEntity.getResponse()>0){
								String climate=climateEntity.getData().getTemperature();
								if(climate.contains("/")){
									climate=climate.replace("/","~");
								}
								climate_tv.setText(climateEntity.getData().getClimate()+"\n"+climate);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the location updates started in onCreate.
		mLocationClient.stop();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Background task whose work returns the fixed string "1" and whose completion only calls the
	 * superclass.
	 */
	class LoadTask extends AsyncTask<Integer,Integer,String> {

		@Override
		protected String doInBackground(Integer... arg0) {

			return "1";
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}




	}

	/**
	 * Forwards only a non-empty city to mHandler; the coordinates, radius and type are used just
	 * for logging or not at all.
	 */
	class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			//Receive Location
			//定位信息
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			float radius = location.getRadius();//范围
			String coorTypes = location.getCoorType();//类型
			int reasonCodes = location.getLocType();
			String city = location.getCity();//城市名称
			Log.e("location1",latitude+"..." + longitude + "..."+radius+"..."+city);
			
			if(!TextUtils.isEmpty(city)){
				Message msg = Message.obtain();
				msg.obj = city;
				mHandler.sendMessage(msg);
			}


		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}

	/**
	 * Created with the activity, so it runs on the thread that built it, and the weather request
	 * starts from there instead of from the location callback.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			String city = msg.obj.toString();
			if(!TextUtils.isEmpty(city)){
				Log.e("city",city);
				postNet(city);
			}else{
				Log.e("city","empty");
			}
		};
	};



}
