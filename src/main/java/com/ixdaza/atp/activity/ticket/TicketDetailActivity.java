/*
 * Shows one ticket's details, lets the user pick one option for each parameter type and a
 * quantity, and passes the choice to the order-confirmation screen. onCreate reads the ticket id
 * and score flag from the intent, binds the views and starts LoadTask. LoadTask fetches the
 * details off the main thread, fills either the normal or the score panel, and drawParams builds
 * one row of option buttons per type. Each option click calls calculateStock, which matches the
 * selected ids against userParamList to set the shown stock, limit and price and the currentStock
 * and currentLimit fields. The confirm listener reads the selections again, checks login, the
 * student restriction, stock and limit, and packs detailMap plus the choices into a Bundle.
 */
package com.ixdaza.atp.activity.ticket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.WebUrlActivity;
import com.ixdaza.atp.activity.user.LoginActivity;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.ATPUtil;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.util.Util;
import com.ixdaza.atp.widget.FlowLayout;
import com.ixdaza.atp.xml.QueryTicketDetailsXmlParser;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TicketDetailActivity extends Activity{
	
	/**
	 * Reference to the outer activity, used as the Context inside anonymous listeners and
	 * LoadTask, where this would mean the inner object.
	 */
	private TicketDetailActivity mySelf = this;
	
	private TextView amountTv; // 下单数量
	private TextView stockTv; // 库存 、限购 、销售
	private TextView titleTxt;
	private LinearLayout paramsLayout;
	private int ticketId;
	/**
	 * Detail fields from the "details" entry of the server reply, set in LoadTask.onPostExecute;
	 * every value is copied into the order Bundle as a string.
	 */
	Map<String,Object> detailMap;
	private int type;
	/**
	 * Stock combinations searched in order by calculateStock; each map has a comma-separated "ids"
	 * list of param ids plus stock, limitnum, soudnum and price.
	 */
	List<Map<String,String>> userParamList;
	/**
	 * Stays 0 until calculateStock matches a combination, so until then the confirm listener
	 * refuses any amount.
	 */
	int currentStock; // 当前库存
	/**
	 * A value of 0 means no limit, because the confirm listener checks it only when it is
	 * positive.
	 */
	int currentLimit; // 当前限购
	
	/**
	 * 是否包邮
	 */
	int isFreeShipping = 0; 

	private View ticketDetailPanel;
	private ProgressBar loadingPb;
	
	LinearLayout normal_ticket_wrap;
	TextView ticket_name_1;
	TextView ticket_address_1;
	TextView ticket_time_1;
	TextView ticket_price_1;
	
	LinearLayout score_ticket_wrap;
	TextView ticket_name_2;
	TextView ticket_price_2;
	TextView origin_price_2;
	TextView score_price_2;
	TextView score_2;
	ImageView ticket_img;
	
	/**
	 * 是否积分等表示 
	 */
	int isScore = 0;
	
	/**
	 * 原价
	 */
	String oriPrice;
	
	/**
	 * 产品介绍
	 */
	String productContent;
	
	String ratePercent;
	
	RelativeLayout product_detail_layout;
	
	/**
	 * 确定购买
	 */
	View.OnClickListener onConfirmBuyBtn = new View.OnClickListener(){
		// Runs every purchase check in order and returns at the first one that fails, so the next
		// screen only opens when all of them pass.
		public void onClick(View v) {
			// An empty member cookie counts as logged out: the login screen opens with isClose set
			// and the purchase stops here.
			if (Global.getInstance().getCookiemeber().equals("")) {
				LoginActivity.isClose=true;
				Intent intent = new Intent(mySelf, LoginActivity.class);
				mySelf.startActivity(intent);
			}
			else {
				// 判断是否允许购买此车票
				Log.d(toString(),"detailMap:"+detailMap);
				// Non-students (isStudent "0") may not buy a ticket whose stuticket field is "1".
				if(Global.getInstance().getIsStudent().equals("0") &&  detailMap.get("stuticket").equals("1")){
					Toast.makeText(mySelf, "此票仅限学生购买", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// 已经登陆的用户走下面的方法进入确认订单界面
				ArrayList<String> typeNames = new ArrayList<String>();
				ArrayList<String> paramValues = new ArrayList<String>();
				Button paramBt;
				// Each child of paramsLayout is one type row built by drawParams; the first
				// selected button gives its tag (the param id) and its text, stored as "id,name",
				// e.g. "12,VIP".
				for (int i=0;i<paramsLayout.getChildCount();i++) {
					View vv = paramsLayout.getChildAt(i);
					
					// 参数名
					String typeName = ((TextView)vv.findViewById(R.id.typeName)).getText().toString();
					typeNames.add(typeName);
					
					// 选中的参数
					FlowLayout fgLayout = (FlowLayout) vv.findViewById(R.id.ticket_param_layout);
					String tagVlau="";
					// A row with no selected button leaves tagVlau empty and aborts with a toast
					// naming that type, so every row needs a choice.
					for (int j=0;j<fgLayout.getChildCount();j++) {
						paramBt = (Button) fgLayout.getChildAt(j);
						if (paramBt.isSelected()) {
							tagVlau = paramBt.getTag().toString();
							String bName = paramBt.getText().toString();
							paramValues.add(tagVlau+","+bName);
							break;
						}
					}
					
					// 判断参数是否合法
					if (tagVlau.equals("")) {
						Toast.makeText(mySelf, typeName + " 必须选择一项" , Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				// 判断库存
				if (currentStock<Integer.parseInt(amountTv.getText().toString())) {
					// Reached when the amount is above currentStock, e.g. stock 5 and amount 6.
					Toast.makeText(mySelf, "当前票种库存不足", Toast.LENGTH_SHORT).show();
					return;
				}
				// 判断限购
				if (currentLimit>0 && currentLimit<Integer.parseInt(amountTv.getText().toString())) {
					Toast.makeText(mySelf, "当前票种限购，每人允许购买" + currentLimit + "张", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent(mySelf , BuyTicketDetailActivity.class);
				Bundle myBundle = new Bundle();
				
				// Each detail value is stored through toString, so the next screen receives every
				// field as a string under its detail key.
				for (Iterator<String> it = detailMap.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					myBundle.putString(key, detailMap.get(key).toString());
					
				}
				myBundle.putInt("isScore", isScore);
				myBundle.putString("amount", amountTv.getText().toString());
				// The visible panel follows isScore. Normal tickets send the shown price, which
				// calculateStock may have replaced with the combination price, as both values.
				// Score tickets send lastprice as the unit price and primeprice as oriPrice.
				if (normal_ticket_wrap.getVisibility()==View.VISIBLE) {
					myBundle.putString("pricePerOne",ticket_price_1.getText().toString());
					myBundle.putString("oriPrice",ticket_price_1.getText().toString());
				}else {
					myBundle.putString("pricePerOne",score_price_2.getText().toString());
					myBundle.putString("oriPrice",oriPrice);
				}
				myBundle.putStringArrayList("typeNames", typeNames);
				myBundle.putStringArrayList("paramValues", paramValues);
				myBundle.putInt("isFreeShipping", TicketDetailActivity.this.isFreeShipping);
				intent.putExtras(myBundle);
				mySelf.startActivity(intent);
				
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ticket_detail);
		
		// 自定义titile
		Button ib = (Button) this.findViewById(R.id.reback_btn);
		if (ib != null) {
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (TicketDetailActivity.this.mySelf.isTaskRoot()) {
					}
					TicketDetailActivity.this.mySelf.finish();
				}
			});
		}

		Bundle bundle = this.getIntent().getExtras();
		// The ticketId extra is parsed from its string form, so it may arrive as an int or as a
		// numeric string.
		ticketId = Integer.parseInt(bundle.get("ticketId").toString());
		// getInt gives 0 when isScore is absent, which selects the normal-ticket panel.
		isScore = bundle.getInt("isScore");
		ticketDetailPanel = this.findViewById(R.id.ticketDetailPanel);
		loadingPb = (ProgressBar) this.findViewById(R.id.loading_pb);
		
		// Views must be bound before LoadTask starts, since onPostExecute writes into them.
		bindView();

		// The argument is not read; doInBackground uses the ticketId field.
		new LoadTask().execute(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// When another screen has set the global action to "GoToMyOrder", this screen closes as
		// soon as it returns to the foreground.
		if (Global.getInstance().getGlobalAction().equals("GoToMyOrder")) {
			TicketDetailActivity.this.finish();
		}
		
		//页面开始
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		//页面结束
		MobclickAgent.onPause(this);
	}
	
	/**
	 * Looks up every view this screen writes to and wires the quantity, product-detail and confirm
	 * buttons; onCreate calls it once, before loading.
	 */
	private void bindView(){
		
		
		ticket_name_1 = (TextView) this.findViewById(R.id.ticket_name_1);
		ticket_price_1 = (TextView) this.findViewById(R.id.ticket_price_1);
		ticket_address_1 = (TextView) this.findViewById(R.id.ticket_address_1);
		ticket_time_1 = (TextView) this.findViewById(R.id.ticket_time_1);
		
		ticket_name_2 = (TextView) this.findViewById(R.id.ticket_name_2);
		ticket_price_2 = (TextView) this.findViewById(R.id.ticket_price_2);
		origin_price_2 = (TextView) this.findViewById(R.id.origin_price_2);
		// The original price of a score ticket is drawn struck through.
		origin_price_2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		score_price_2 = (TextView) this.findViewById(R.id.score_price_2);
		score_2 = (TextView) this.findViewById(R.id.score_2);
		ticket_img = (ImageView) this.findViewById(R.id.ticket_img);
		
		normal_ticket_wrap = (LinearLayout) this.findViewById(R.id.normal_ticket_wrap);
		score_ticket_wrap = (LinearLayout) this.findViewById(R.id.score_ticket_wrap);
		
		stockTv = (TextView)this.findViewById(R.id.stockTv); // 库存
		amountTv = (TextView)this.findViewById(R.id.amountTv); // 数量
		paramsLayout = (LinearLayout)this.findViewById(R.id.param_wrap);
		
		product_detail_layout = (RelativeLayout) findViewById(R.id.product_detail_layout);
		product_detail_layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// productContent is formatted as HTML and passed as content; it stays null until
				// LoadTask has filled it.
				Intent intent = new Intent(mySelf, WebUrlActivity.class);
				 Bundle bundle = new Bundle();
				 bundle.putString("navTitle", "产品详情");
				 bundle.putString("url", "产品详情");
				 bundle.putString("content",
				 ATPUtil.formatHtmlData(productContent));
				 intent.putExtras(bundle);
				 mySelf.startActivity(intent);
			}
		});
		
		// 数量减
		this.findViewById(R.id.orderMinusBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Quantity never drops below 1: from "1" the step gives 0, which is reset to 1.
				int amount = Integer.parseInt(amountTv.getText().toString());
				amount--;
				if (amount<1) amount=1;
				amountTv.setText(""+amount);
			}
		});
		
		// 数量加
		this.findViewById(R.id.orderPlusBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The plus button has no upper bound; stock and limit are only enforced when
				// confirming.
				int amount = Integer.parseInt(amountTv.getText().toString());
				amount++;
				amountTv.setText(""+amount);
			}
		});
		
		// 立即预定
		this.findViewById(R.id.confirmBuyBtn).setOnClickListener(onConfirmBuyBtn);
	}
	
	/**
	 * 重新计算库存
	 */
	private void calculateStock() {
		// Collects one selected param id per row, in row order; the first row with nothing
		// selected ends the method with nothing changed.
		List<String> selectedIds=new ArrayList<String>();//保存选中参数id列表
		FlowLayout fgLayout;
		Button bt;
		
		for (int i=0;i<paramsLayout.getChildCount();i++) {
			View vv = paramsLayout.getChildAt(i);
			// 选中的参数
			fgLayout = (FlowLayout) vv.findViewById(R.id.ticket_param_layout);
			String tagVlau="";
			for (int j=0;j<fgLayout.getChildCount();j++) {
				bt = (Button) fgLayout.getChildAt(j);
				if (bt.isSelected()) {
					tagVlau = bt.getTag().toString();
					break;
				}
			}

			// 有参数未选中时不计算
			if (tagVlau.equals("")) return;
			
			selectedIds.add(tagVlau);
		}
		
		// Picks the first combination whose ids contain every selected id, in any order: selected
		// 3 and 7 match ids "7,3,9" but not "3,8".
		if (userParamList != null) {
		
			for (Map<String,String> useParam : userParamList) {
				
				Log.d(toString(),"useParam:"+useParam);
				boolean isThisOne = true;
				String[] _ids = useParam.get("ids").split(",");
				// The label lets a missing id end the id loop at once and mark this combination as
				// no match.
				A:for (int i=0;i<selectedIds.size();i++) {
					boolean isIn = false;
					for (String checkId : _ids) {
						if (checkId.equals(selectedIds.get(i))) {
							isIn = true;
							break;
						}
					}
					
					if (!isIn) {
						isThisOne = false;
						break A;
					}
				}
				
				if (isThisOne) {
					stockTv.setText( "库存:" + useParam.get("stock")
							+ "  限购:" + useParam.get("limitnum") + "  销售:"
							+ useParam.get("soudnum") );
					// Both price views get the combination price, whichever panel is visible.
					ticket_price_1.setText(useParam.get("price").toString());
					ticket_price_2.setText(useParam.get("price").toString());
					
					// Non-numeric stock or limit values become 0; a stock of 0 then blocks every
					// order, and a limit of 0 means no limit.
					if ( Util.isNumber(useParam.get("stock")) ) {
						currentStock = Integer.parseInt(useParam.get("stock"));
					} else {
						currentStock = 0;
					}
					
					if ( Util.isNumber(useParam.get("limitnum")) ) {
						currentLimit = Integer.parseInt(useParam.get("limitnum"));
					} else {
						currentLimit = 0;
					}
					
					// Stops at the first match; with no match, the shown values and the current
					// fields keep their earlier state.
					return;
				}
				
			}
		}
	}
	
	/**
	 * Fetches ticket details on a background thread and builds the screen on the main thread;
	 * ticketDetails carries the result from one to the other.
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String>{
		private Map<String, Object> ticketDetails = null;

		/**
		 * Sends the ticket id as the only request parameter, parses the XML reply with the
		 * "details" key, and returns the parsed map only when its result field is "1", otherwise
		 * an empty map.
		 */
		private Map<String, Object> getData(int id) {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			
			QueryTicketDetailsXmlParser parser = new QueryTicketDetailsXmlParser();
			parser.setKey("", "details");
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("id", String.valueOf(TicketDetailActivity.this.ticketId));
			// syncRequest blocks until the reply arrives, which is why it runs from
			// doInBackground.
			Map<String, Object> result = (Map<String, Object>) HttpUtil.syncRequest("https://old.ticketshop.example/api/queryTicketDetails.aspx", jl_params, parser);
			
			Log.d(toString(), "..............ticketDetails ticketId = " + ticketId);
			if (result.get("result").equals("1")) {
				resultMap = result;
			} 
			
			return resultMap;
		}
		
		protected String doInBackground(Integer... arg0) {
			ticketDetails = getData(ticketId);
			
			Log.d(toString(), "ticketDetails:" + ticketDetails);

			if(ticketDetails==null) {
				return "0";
			}else {
				return "1";
			}
		}
		
		protected void onPostExecute(String result) {
			
			if (result.equals("0") || ticketDetails==null) {
				Toast toast = Toast.makeText(TicketDetailActivity.this.mySelf, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// A failed reply gives an empty map, whose missing "details" entry leaves
				// detailMap null and shows the network toast.
				detailMap = (Map<String,Object>) ticketDetails.get("details");
				
				if (detailMap==null) {
					Toast toast = Toast.makeText(TicketDetailActivity.this.mySelf, "网络连接失败，请检查一下网络设置", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// The default drawable is set before the ticket's own img source.
					ImageUtil.setImageSource(ticket_img, String.valueOf(R.drawable.ticket_default_img));
					
					ImageUtil.setImageSource(ticket_img, detailMap.get("img").toString());
					
					if(detailMap.containsKey("isfreeshipping")){
						// isfreeshipping is parsed as an int and later passed to the order screen;
						// when the key is absent it counts as 0.
						isFreeShipping = Integer.parseInt(detailMap.get("isfreeshipping").toString());
					}else{
						isFreeShipping=0;
					}
					
					Log.d(toString(), "。。。。。。。。。。。。。。。。ticketDetails isFreeShipping " + isFreeShipping);
					// isScore from the intent chooses the panel; the score panel also keeps
					// primeprice in oriPrice for the order.
					if(isScore == 0){
						normal_ticket_wrap.setVisibility(View.VISIBLE);
						score_ticket_wrap.setVisibility(View.GONE);
						ticket_name_1.setText(Util.filterChineseWord(detailMap.get("name").toString()));
						ticket_price_1.setText(detailMap.get("price").toString());
						ticket_address_1.setText("地点:" + detailMap.get("address").toString());
						ticket_time_1.setText("时间:" + detailMap.get("time").toString());
					}else{
						normal_ticket_wrap.setVisibility(View.GONE);
						score_ticket_wrap.setVisibility(View.VISIBLE);
						ticket_name_2.setText(Util.filterChineseWord(detailMap.get("name").toString()));
						ticket_price_2.setText(detailMap.get("price").toString());
						origin_price_2.setText("原价:"+detailMap.get("primeprice").toString());
						oriPrice = detailMap.get("primeprice").toString();
						score_price_2.setText(detailMap.get("lastprice").toString());
						score_2.setText("积分抵用:"+detailMap.get("usescore").toString());
					}
					
					productContent = detailMap.get("content").toString();
					
					// 画出参数
					userParamList = (List<Map<String, String>>)ticketDetails.get("userParamList");
					this.drawParams((List<Map<String, Object>>) ticketDetails.get("types"));
					// 显示车票详情面板
					ticketDetailPanel.setVisibility(View.VISIBLE);
					// 隐藏主界面loading动画
					loadingPb.setVisibility(View.GONE);
				}
			}			
		}
		
		/**
		 * 画票参数
		 * @param typeList
		 */
		@SuppressWarnings("unchecked")
		private void drawParams(List<Map<String,Object>> typeList) {
			
			// Builds one inflated row per type with one button per param; each button's tag is the
			// param id that calculateStock and the confirm listener read back.
			FlowLayout.LayoutParams rl;
			int textColor = TicketDetailActivity.this.mySelf.getResources().getColor(R.color.races_title);
			// With no types the parameter area is hidden. No id is selected then, so calculateStock
			// takes the first combination's stock, limit and price.
			if (typeList.size()==0) {
				paramsLayout.setVisibility(View.GONE);
				TicketDetailActivity.this.mySelf.calculateStock();
			}
			
			for (Map<String,Object> typeMap : typeList) {
				//type_params
				LinearLayout view = (LinearLayout) View.inflate(TicketDetailActivity.this.mySelf, R.layout.ticket_param_selector, null);//box上的layout
				TextView tv = (TextView) view.findViewById(R.id.typeName);
				tv.setText(typeMap.get("name").toString());
				tv.setTag(typeMap.get("id").toString());
				final FlowLayout fgLayout = (FlowLayout) view.findViewById(R.id.ticket_param_layout);
				fgLayout.setEnabled(true);
				
				List<Map<String, String>> paramMapList =  (List<Map<String, String>>) typeMap.get("params");
				
				for (Map<String, String> paramMap : paramMapList) {
					final String bName = paramMap.get("name").toString();
					
					Button bt = new Button(TicketDetailActivity.this.mySelf);
					bt.setTag(paramMap.get("id"));
					// Names longer than 4 characters get the medium background, others the small
					// one; the same rule picks the selected (_on) variant.
					bt.setBackgroundResource(bName.length()>4 ? R.drawable.param_bg_m : R.drawable.param_bg_s);
					bt.setText(bName);
					bt.setTextSize(14.0f);
					rl = new FlowLayout.LayoutParams(8, 8);
					bt.setLayoutParams(rl);
					bt.setTextColor(textColor);
					
					bt.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							Log.d(toString(),"button click");
							
							// 把所同一排的按钮设置成非选中
							for (int i=0;i<fgLayout.getChildCount();i++) {
								Button b = (Button) fgLayout.getChildAt(i);
								b.setSelected(false);
								b.setBackgroundResource(b.getText().length()>4 ? R.drawable.param_bg_m : R.drawable.param_bg_s );
							}
							
							// 切换到当前按钮的选中状态
							((Button)v).setSelected(true);
							((Button)v).setBackgroundResource(((Button)v).getText().length()>4 ? R.drawable.param_bg_m_on : R.drawable.param_bg_s_on );
							TicketDetailActivity.this.mySelf.calculateStock();
						}
					});
					bt.setGravity(Gravity.CENTER_HORIZONTAL);
					fgLayout.addView(bt);
					
					// 如果是种类只有1个，那么自动为该参数点上
					if (paramMapList.size() == 1) {
						// A type with a single param is preselected. calculateStock runs before
						// this row is added at the end of the loop, so it sees only earlier rows,
						// and if one of those has nothing selected it changes nothing.
						bt.setSelected(true);
						bt.setBackgroundResource(bt.getText().length()>4 ? R.drawable.param_bg_m_on : R.drawable.param_bg_s_on );
						TicketDetailActivity.this.mySelf.calculateStock();
					}
				}
				// Rows are added in type order, which is also the order of typeNames and
				// paramValues when confirming.
				paramsLayout.addView(view);
			}
		}
	}
}
