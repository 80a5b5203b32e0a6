/*
 * Shows and edits the signed-in member's basic profile, filled in from the shared Global object in
 * onCreate. Birthday and region are chosen in popup pickers that send their results back through
 * Handlers into the birth, province, city and area fields, while the radio group keeps the sex
 * field in step. save checks the inputs, then a LoadTask runs updateUser off the UI thread.
 * updateUser posts the fields to the server and copies them back into Global only when the server
 * answers "1". The avatar loads asynchronously and is shown round once the image handler is
 * called.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.SelectArea;
import com.ixdaza.atp.SelectBirthday;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageMemoryCache;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedHashMap;
import java.util.Map;

public class BasicActivity extends Activity {
	
	/**
	 * Lets the anonymous listeners and the tasks use the activity as a Context and call finish on
	 * it.
	 */
	private BasicActivity mySelf=this;
	
	private EditText usernameTxt;
	private EditText mailTxt;
	private TextView birthTxt;
	private EditText addressTxt;
	
	private TextView telTxt;
	private RadioGroup sexGroup;
	private RadioButton radioMale;
	private RadioButton radioFemale;
	

	private TextView areaTxt;
	
	private RelativeLayout birthLayout;
	private RelativeLayout areaLayout;
	
	private RelativeLayout dipatchLayout;
	private RelativeLayout updatePassLayout;
	
	/**
	 * Holds the radio button's label text, not the numeric code; updateUser sends "0" for the male
	 * label and "1" for anything else.
	 */
	private String sex = "";
	private String birth="";
	private String name="";
	private String email="";
	
	private String address="";
	private String area="";
	private String province = "";
	private String city = "";
	/**
	 * Default text for a failed save; updateUser replaces it with the server's msg, so
	 * onPostExecute shows the server's reason.
	 */
	private String saveError = "保存基本资料失败";
	
	private View userHomeMainPanel;
	
	private TextView nameTxt;
	private TextView intgralTxt;
	private ImageView headImg;
	
	Global g = Global.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_main);
		
		userHomeMainPanel = findViewById(R.id.basic_main_Panel);
		userHomeMainPanel.setVisibility(View.VISIBLE);
		
		Button ib = (Button) findViewById(R.id.reback_btn);
		if (ib!=null) {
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
		
		// The view stays hidden until hanlder runs after the image loads, so no partly loaded
		// avatar is shown; with an empty head path the layout default stays.
		if (!g.getHead().equals("")) {
			headImg.setBackgroundResource(R.drawable.default_headimg_bg);
			headImg.setVisibility(View.GONE);
			ImageUtil.setImageSource(headImg, g.getHead(), hanlder);
		}
		
		nameTxt.setText(g.getName());
		intgralTxt.setText("积分："+g.getIntegral()+"分");
		
		usernameTxt = (EditText) findViewById(R.id.user_name);
		sexGroup = (RadioGroup) findViewById(R.id.radioGroup);
		birthTxt = (TextView) findViewById(R.id.user_birth_txt);
		mailTxt = (EditText) findViewById(R.id.user_mail_txt);

		areaTxt = (TextView) findViewById(R.id.user_area_txt);
		addressTxt = (EditText) findViewById(R.id.user_address_txt);
		telTxt = (TextView) findViewById(R.id.tel_txt);

		radioMale = (RadioButton) findViewById(R.id.radioMale);
		radioFemale = (RadioButton) findViewById(R.id.radioFemale);
		
		birthLayout = (RelativeLayout) findViewById(R.id.birth_layout);
		areaLayout = (RelativeLayout) findViewById(R.id.select_area_layout);
		
		telTxt.setText(g.getTel());
		// Global keeps sex as a numeric string: 0 selects male and any other number selects
		// female.
		int sexs = Integer.parseInt(g.getSex());
		
		if (sexs == 0) {
			sex = "男";
			radioMale.setChecked(true);
			radioFemale.setChecked(false);
			
		}else{
			sex = "女";
			radioMale.setChecked(false);
			radioFemale.setChecked(true);
		}
		
		usernameTxt.setText(g.getName());
		birthTxt.setText(g.getBirth());
		mailTxt.setText(g.getMail());
		addressTxt.setText(g.getAddress());
		
		province =  g.getProvince();
		city = g.getCity();
		area = g.getArea();
		areaTxt.setText(province+" "+city+" "+area);
		// birth starts from Global, so saving without opening the picker keeps the stored
		// birthday.
		birth = g.getBirth();
		/*生日设置*/
		birthLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {  
				/*隐藏输入法*/
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// A new picker is built on every tap; a message with what == 1 carries the chosen
				// value under the key age, which replaces both birth and the shown text.
				selectBirthDay = new SelectBirthday(mySelf,new Handler(){
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 1:
								Bundle bundle = msg.getData();
								birth = bundle.get("age").toString();
								birthTxt.setText(birth);
								break;
						}  
						
					}
				});
				
				selectBirthDay.showAtLocation((View) mySelf.findViewById(R.id.basic_root), 
		                Gravity.BOTTOM, 0, 0);
			}
		});	
		
		sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonId = group.getCheckedRadioButtonId();
				// Sex follows the visible label of the checked button; for example, checking the
				// female button stores its label, which updateUser then sends as "1".
				RadioButton rb = (RadioButton)mySelf.findViewById(radioButtonId);
				sex = rb.getText().toString();
			}});
		
		areaLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {  
				/*隐藏输入法*/
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				// A message with what == 1 carries province, city and area; all three are replaced
				// together and joined with spaces, the same format onCreate uses.
				selectArea = new SelectArea(mySelf,new Handler(){
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case 1:
								Bundle bundle = msg.getData();
								province = bundle.getString("province").toString();
								city = bundle.getString("city").toString();
								area = bundle.getString("area").toString();
								areaTxt.setText(province+" "+city+" "+area);
								break;
	
						}  
						
					}
				});  
				
				selectArea.showAtLocation((View) mySelf.findViewById(R.id.basic_root), 
		                Gravity.BOTTOM, 0, 0);			
			}
		});
		
		dipatchLayout = (RelativeLayout)findViewById(R.id.dispatch_layout);
		dipatchLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), DeliveryAddressActivity.class);
				Bundle bundel = new Bundle();
				// Opens DeliveryAddressActivity with type 1 in the extras.
				bundel.putInt("type", 1);
				intent.putExtras(bundel);
				startActivity(intent);
			}
		});
		
		updatePassLayout = (RelativeLayout)findViewById(R.id.update_password_layout);
		updatePassLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplication(), UpdatePasswordActivity.class);
				startActivity(intent);
			}
		});
		
		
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
	
	SelectBirthday selectBirthDay;
	SelectArea selectArea;
	
	
	/**
	 * Click handler that takes the clicked View. The checks run in order and stop at the first
	 * failure with one toast: nickname, email present, email format through Util.checkMail, all
	 * three region parts, then detailed address. Only when every check passes is a LoadTask
	 * started.
	 */
	public void save(View v) {
		name = usernameTxt.getText().toString();
		email = mailTxt.getText().toString();
		address = addressTxt.getText().toString();
		if (name.equals("")) {
			Toast toast = Toast.makeText(mySelf, "请输入昵称",
					Toast.LENGTH_SHORT);
			toast.show();
		}else if (email.equals("")) {
			Toast toast = Toast.makeText(mySelf, "请输入E-mail地址",
					Toast.LENGTH_SHORT);
			toast.show();
		}else if (!Util.checkMail(email)) {
			Toast toast = Toast.makeText(mySelf, "E-mail地址格式不正确",
					Toast.LENGTH_SHORT);
			toast.show();
		}else if (province.equals("")||city.equals("")||area.equals("")) {
			Toast toast = Toast.makeText(mySelf, "请选择地区",
					Toast.LENGTH_SHORT);
			toast.show();
		}else if (address.equals("")) {
			Toast toast = Toast.makeText(mySelf, "请输入详细地址",
					Toast.LENGTH_SHORT);
			toast.show();
		}else{
			LoadTask load = new LoadTask();
			load.execute(0);
		}
	}	
    

 	class LoadTask extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			
			// Runs the blocking network call on the worker thread; its "1" or "0" reaches
			// onPostExecute on the UI thread.
			return updateUser();
		}

		@Override
		protected void onPostExecute(String result) {
			
			
			// On "0", saveError already holds the server's message, set by updateUser on the
			// worker thread.
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, saveError,
						Toast.LENGTH_SHORT);
				toast.show();
			}else {
				Toast toast = Toast.makeText(mySelf, "保存成功",
						Toast.LENGTH_SHORT);
				toast.show();
				super.onPostExecute(result);
			}
		}
	}	
 	
 	/**
	 * 更新用户基本信息
	 */
	private String updateUser() {
		// Builds an ordered parameter map for the update request. Name, address and the region
		// parts are URL-encoded through Util.URLEncoder, but birth, mail and sex are sent as they
		// are. Birth is read from birthTxt rather than from the birth field. The parsed response
		// is expected to carry a result entry, and "1" means success.
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("", "");

		String url = "https://atp-club.example/atp/updateUser.aspx";
		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("CookieMember", g.getCookiemeber());
		jl_params.put("name", Util.URLEncoder(name));
		jl_params.put("birth", birthTxt.getText().toString());
		jl_params.put("mail", email);
		jl_params.put("sex", sex.equals("男")?"0":"1");
		jl_params.put("address", Util.URLEncoder(address));
		jl_params.put("province", Util.URLEncoder(province));
		jl_params.put("city",  Util.URLEncoder(city));
		jl_params.put("area", Util.URLEncoder(area));
	
		Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest(url, jl_params,parser);
		
		// Global changes only after the server accepts the save, so other screens keep the old
		// profile when the save fails.
		if (result.get("result").equals("1")) {
			g.setName(name);
			g.setSex(sex.equals("男")?"0":"1");
			g.setBirth(birth);
			g.setMail(email);
			g.setProvince(province);
			g.setCity(city);
			g.setArea(area);
			g.setAddress(address);
			return "1";
		}else{
			// On failure the response's msg entry becomes the toast text.
			saveError = result.get("msg").toString();
			return "0";
		}
			
	}
	
	/**
	 * 头像加载完成后显示圆形头像
	 */
	Handler hanlder = new Handler() {
		// Takes the bitmap for the same head path from ImageMemoryCache, makes it round through
		// ImageUtil.toRoundBitmap, and only then shows the view.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			headImg.setImageBitmap(ImageUtil.toRoundBitmap(ImageMemoryCache.getInstance().getBitmapFromCache(g.getHead())));
			headImg.setVisibility(View.VISIBLE);
		}
	};
}
