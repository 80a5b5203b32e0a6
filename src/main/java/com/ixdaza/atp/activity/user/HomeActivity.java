/*
 * Builds the member home screen from values cached in Global: head image, name, points and the
 * unread-message badge. Most tiles just start another activity. The scan tile shows a loading
 * overlay and posts to openCameraHanlder, which starts CaptureActivity for a result.
 * onActivityResult then hides the overlay and either offers to open a scanned web address in
 * WebUrlActivity or shows the scanned text. The head image loads asynchronously: ImageUtil is
 * given hanlder, which later reads the bitmap from ImageMemoryCache under the same key and reveals
 * the view. exit() clears stored login state and the push alias before returning to LoginActivity.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.ixdaza.atp.R;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.ImageMemoryCache;
import com.ixdaza.atp.util.ImageUtil;
import com.umeng.analytics.MobclickAgent;
import com.zxing.activity.CaptureActivity;

import java.util.Set;

public class HomeActivity extends Activity {

	private HomeActivity mySelf = this;
	private ImageView headImg;
	private TextView nameTxt;
	private TextView intgralTxt;
	private LinearLayout basic_layout,students_layout,order_layout,activity_layout;
	private LinearLayout scan_layout,message_layout,system_layout;
	private RelativeLayout message_cnt_layout;
	private TextView messageCountTxt;
	Global g = Global.getInstance();
	private View userHomeMainPanel;
	RelativeLayout loading_layout;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_home);
        
        userHomeMainPanel = findViewById(R.id.user_home_main_Panel);
		userHomeMainPanel.setVisibility(View.VISIBLE);
		loading_layout = (RelativeLayout)findViewById(R.id.loading_layout);
		
        Button ib = (Button) findViewById(R.id.reback_btn);
        if (ib != null) {
        	ib.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			mySelf.finish();
        		}
        	});        	
        }
        
        headImg = (ImageView)findViewById(R.id.user_head_view);
		nameTxt = (TextView)findViewById(R.id.user_name_txt);
		intgralTxt = (TextView)findViewById(R.id.integral_txt);
		messageCountTxt = (TextView)findViewById(R.id.message_count_txt);
		message_cnt_layout = (RelativeLayout)findViewById(R.id.message_cnt_layout);
		// The badge reflects the count held in Global when the screen is created; it is not
		// refreshed in onResume.
		if(g.getMessageCnt()>0){
			message_cnt_layout.setVisibility(View.VISIBLE);
			messageCountTxt.setText(g.getMessageCnt()+"");
		}else{
			message_cnt_layout.setVisibility(View.GONE);
		}
		// With a non-empty head URL the view is hidden while ImageUtil loads the image; hanlder
		// makes it visible once the bitmap is cached.
		if(!g.getHead().equals("")){
			headImg.setBackgroundResource(R.drawable.default_headimg_bg);
			headImg.setVisibility(View.GONE);
			ImageUtil.setImageSource(headImg, g.getHead(), hanlder);
		}
		nameTxt.setText(g.getName());
		intgralTxt.setText("积分："+g.getIntegral()+"分");
		
		basic_layout = (LinearLayout)findViewById(R.id.basic_layout);
		basic_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),BasicActivity.class);
	        	startActivity(intent);
			}
			
		});
		
		students_layout = (LinearLayout)findViewById(R.id.students_layout);
		students_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),StudentActivity.class);
	        	startActivity(intent);
			}
			
		});
		
		order_layout = (LinearLayout)findViewById(R.id.order_layout);
		order_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),MyOrderActivity.class);
	        	startActivity(intent);
			}
			
		});
		
		activity_layout = (LinearLayout)findViewById(R.id.activity_layout);
		activity_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),ActivitiesManagerActivity.class);
	        	startActivity(intent);
			}
			
		});
		
		scan_layout = (LinearLayout)findViewById(R.id.scan_layout);
		scan_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The overlay stays up until onActivityResult hides it, whether or not the scan
				// succeeded.
				loading_layout.setVisibility(View.VISIBLE);
				// The scanner is started from the handler, so the launch is posted to the message
				// queue after this click returns.
				openCameraHanlder.sendEmptyMessage(0);
			}
			
		});
		
		message_layout = (LinearLayout)findViewById(R.id.message_layout);
		message_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),MessageActivity.class);
	        	startActivity(intent);
	        	// Opening messages resets the shared count to 0 and hides the badge at once, so it
	        	// stays hidden when the user returns.
	        	g.setMessageCnt(0);
	        	message_cnt_layout.setVisibility(View.GONE);
			}
			
		});
		
		system_layout = (LinearLayout)findViewById(R.id.system_layout);
		system_layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(),SettingActivity.class);
	        	startActivity(intent);
			}
			
		});
    }
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Asks for confirmation first; only the positive button clears login state.
	 */
	public void exit(View v){
		new AlertDialog.Builder(mySelf)
		.setTitle("确认")
		.setMessage("确定退出吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				//  保存到配置  
				SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(mySelf);
				SharedPreferences.Editor edit = spf.edit();
				// Blanking the stored password and the member cookie means the next start requires
				// a fresh login.
				edit.putString("password", "");
				edit.commit();
				g.setCookiemeber("");
				Intent intent = new Intent(getApplication(),LoginActivity.class);
				startActivity(intent);
				// The push alias is set to an empty string; the callback logs the outcome, and on
				// response code 6002 it calls setAlias once more with the returned alias and no
				// callback.
				JPushInterface.setAlias(HomeActivity.this,"", new TagAliasCallback(){

                    @Override
                    public void gotResult(int responseCode, String alias, Set<String> tags) {
                        Log.d(toString(), "responseCode:" + responseCode +",alias:" + alias);
                        if(responseCode == 6002){
                        	JPushInterface.setAlias(mySelf, alias, null);
                        }
                    }
                });
				// Finishing after starting LoginActivity keeps Back from returning to this screen.
				mySelf.finish();
			}
		})
		.setNegativeButton("取消", null).show();
	}
	
	/**
	 * Runs when ImageUtil signals; the bitmap is looked up by g.getHead(), the same key that was
	 * passed to setImageSource, then rounded before display.
	 */
	Handler hanlder = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			headImg.setImageBitmap(ImageUtil.toRoundBitmap(ImageMemoryCache.getInstance().getBitmapFromCache(g.getHead())));
			headImg.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Starts the scanner with request code 0; onActivityResult is the only place its result is
	 * read.
	 */
	Handler openCameraHanlder = new Handler(){
	     public void handleMessage(Message msg) {    	     
	    	 Intent openCameraIntent = new Intent(mySelf,CaptureActivity.class); 
	    	 startActivityForResult(openCameraIntent, 0);
	     }     
    };

	/**
	 * Every request code is handled here; the overlay is hidden first so that a cancelled scan
	 * also clears it.
	 */
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		loading_layout.setVisibility(View.GONE);
		if (resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			// The scanner returns its text in the "result" extra; a null value shows no dialog.
			final String scanResult = bundle.getString("result");
			if(scanResult!=null){
				// Any text beginning with "http" is treated as a web address and needs
				// confirmation before it opens.
				if(scanResult.startsWith("http")||scanResult.startsWith("https")){
					Dialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("提示？")
					.setMessage("是否开打："+scanResult)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// WebUrlActivity gets a fixed page title and the scanned address under
							// "navTitle" and "url".
							Intent intent = new Intent(mySelf,WebUrlActivity.class);
							Bundle webBundle = new Bundle();
							webBundle.putString("navTitle", "二维码网页");
							webBundle.putString("url", scanResult);
							intent.putExtras(webBundle);
							mySelf.startActivity(intent);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
					alertDialog.show();	
				}else{
					// Any other text is shown as it is, in a dialog with a single button that only
					// closes it.
					Dialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("二维码文字")
					.setMessage(scanResult)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create();
					alertDialog.show();
				}				
			}
		}
	}
}
