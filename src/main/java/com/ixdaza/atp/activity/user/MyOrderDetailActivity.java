/*
 * Shows one order's delivery address, product, price breakdown and status, fetched by the order id
 * passed in the launching Intent. onCreate hides the detail panel behind a spinner, wires the back
 * and action buttons, reads id and payNumber from the extras, then starts LoadTask. LoadTask posts
 * the id with the member cookie, keeps the parsed details in resultMap on the worker thread, and
 * its onPostExecute fills the views and records state. The action button acts only when state is
 * 21, launching UPPayAssistEx with payNumber. The payment result comes back through
 * onActivityResult, which reloads the order once its dialog is confirmed.
 */
package com.ixdaza.atp.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.xml.QueryMyOrderDetailsXmlParser;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的订单详情页
 */
public class MyOrderDetailActivity extends Activity{

	//声明自身对象
	private MyOrderDetailActivity mySelf = this;
	
	//配送地址详情面板
	private View addressDetailPanel;
	
	//加载进度条
	private ProgressBar loadingPb;
	
	//用户名
	private TextView usernametxt;
	//手机号
	private TextView userphonetxt;
	//地址
	private TextView addresstxt;
	//产品配送方式
	private TextView deliverynametxt;
	//产品名称
	private TextView nametxt;
	//产品图片
	private ImageView order_img;
	//产品详细里的文本框列表
	private LinearLayout textview_layout;
	//产品单价
	private TextView orderpricetxt;
	//产品数量
	private TextView ordercnttxt;
	//订单编号
	private TextView ordernumbertxt;
	//订单状态
	private TextView statetxt;
	//创建日期
	private TextView createdttxt;
	//产品总价
	private TextView productpricetxt;
	//使用积分总价
	private TextView intergalpricetxt;
	//配送金额
	private TextView deliveryfeetxt;
	//产品总信息
	private TextView allinfotxt;
	//详细页按钮
	private TextView details_btn;
	/**
	 * Payment serial handed to UPPayAssistEx.startPay; it stays empty until onCreate reads the
	 * "payNumber" extra.
	 */
	String payNumber="";
	
	/**
	 * Order id sent as the "id" request parameter, parsed from the "id" extra in onCreate.
	 */
	private int id = 0;

	Global g = Global.getInstance();
	
	/**
	 * Text for the failure toast; doInBackground replaces it with the server's "msg" before
	 * onPostExecute shows it.
	 */
	private String deleteError = "删除失败";

	/**
	 * Status code from the last successful load; it stays 0 until data arrives, so taps on the
	 * action button do nothing before then.
	 */
	private int state = 0;
	
	/**
	 * 获取选择的数据
	 */
	private Map<String, Object> resultMap = new HashMap<String, Object>();
	
	/**
	 * 初始化控件
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.myorder_details);
		
		Button ib = (Button)findViewById(R.id.reback_btn);
		if (ib != null){
			ib.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mySelf.finish();
				}
			});
		}

		addressDetailPanel = findViewById(R.id.address_details_pancel);
		loadingPb = (ProgressBar)findViewById(R.id.loading_pb);

		// The panel stays hidden and the spinner visible until a successful load; the failure
		// branch of onPostExecute changes neither.
		addressDetailPanel.setVisibility(View.GONE);
		loadingPb.setVisibility(View.VISIBLE);
		
		usernametxt = (TextView)findViewById(R.id.usernametxt);
		userphonetxt = (TextView)findViewById(R.id.userphonetxt);
		addresstxt = (TextView)findViewById(R.id.addresstxt);
		deliverynametxt = (TextView)findViewById(R.id.deliverynametxt);
		nametxt = (TextView)findViewById(R.id.nametxt);
		order_img = (ImageView)findViewById(R.id.order_img);
		textview_layout = (LinearLayout)findViewById(R.id.textview_layout);
		orderpricetxt = (TextView)findViewById(R.id.orderpricetxt);
		ordercnttxt = (TextView)findViewById(R.id.ordercnttxt);
		ordernumbertxt = (TextView)findViewById(R.id.ordernumbertxt);
		statetxt = (TextView)findViewById(R.id.statetxt);
		createdttxt = (TextView)findViewById(R.id.createdttxt);
		productpricetxt = (TextView)findViewById(R.id.productpricetxt);
		intergalpricetxt = (TextView)findViewById(R.id.intergalpricetxt);
		deliveryfeetxt = (TextView)findViewById(R.id.deliveryfeetxt);
		allinfotxt = (TextView)findViewById(R.id.allinfotxt);
		details_btn = (TextView)findViewById(R.id.details_btn);
		details_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only status 21, which onPostExecute labels "等待处理" with a "付款" button, starts
				// payment; every other status gets a grey button whose taps do nothing.
				if(state==21){
					int ret = UPPayAssistEx.startPay(mySelf,null, null, payNumber, "00");        
					 // 2 或 -1 表示支付控件需要安装或升级
					 if(ret == 2||ret == -1){
						//银联支付控件未安装，进行安装
	         	    			AlertDialog.Builder builder =new AlertDialog.Builder(mySelf);
	         	    			builder.setTitle("提示"); 
	         	    			builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
	         	    			// The confirm label sits in the negative-button slot, so this is
	         	    			// the handler that installs the plugin; "取消" in the positive slot
	         	    			// only closes the dialog.
	         	    			builder.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											UPPayAssistEx.installUPPayPlugin(mySelf);
											dialog.dismiss();	
										}
									});
	         	    			builder.setPositiveButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
	         	    			builder.create().show();
					 }
					
				}
				
				
			}
		});
		
		Bundle bundle = this.getIntent().getExtras();
		// Calling toString on the raw extra accepts an id put either as a number or as a string;
		// missing extras or a missing "id" throw here.
		id = Integer.parseInt(bundle.get("id").toString());
		payNumber=bundle.getString("payNumber");
		
		LoadTask load = new LoadTask();
		// The argument 0 is never read by doInBackground.
		load.execute(0);
	}
	@Override
	public void onResume() {
	    super.onResume();
	    // Paired with the call in onPause so the analytics library records this screen's session.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning without a data Intent shows no dialog and does not reload the order.
		if (data == null) {
			return;
		}
		String msg = "";
		/*
		* 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		*/
		String str = data.getExtras().getString("pay_result");
		// Maps the plugin's pay_result to a message; any other value leaves msg empty, and the
		// dialog still shows.
		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败,请重新支付！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "支付失败,请重新支付！";
		}
		AlertDialog.Builder builder =new AlertDialog.Builder(mySelf);
		builder.setTitle("支付结果通知"); 
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Reloads from the server after the user confirms, so state and the action
						// button reflect what the server now reports.
						LoadTask load = new LoadTask();
						load.execute(0);
						dialog.dismiss();	
					}
				});

		builder.create().show();
	}
	
	/**
	 * 异步加载数据
	 */
	class LoadTask extends AsyncTask<Integer, Integer, String> {
		
		/**
		 * 异步方法中不能进行UI操作
		 */
		@Override
		protected String doInBackground(Integer... params) {
			
			// Parser passed to HttpUtil.syncRequest; the map it returns is read for "result" and
			// then for either "details" or "msg".
			QueryMyOrderDetailsXmlParser parser = new QueryMyOrderDetailsXmlParser();
			
			String result = "1";
	
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("ispost", "true");
			jl_params.put("id", id+"");
			
			String requestUrl = "https://old.tickets.example/api/queryOrderDetails.aspx";
			// Blocks the AsyncTask worker thread until the reply is parsed.
			Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(
					requestUrl, jl_params, parser);
	
			// 查询订单详情结果
			if (xmlStr.get("result").toString()
					.equals("1")) {
				// Written on the worker thread and read in onPostExecute, which runs only after
				// doInBackground has returned.
				resultMap = (Map<String, Object>) xmlStr.get("details");
				result = "1";
			} else {
				deleteError = xmlStr.get("msg").toString();
				result = "0";
			}
			return result;
		}
		
		//此方法在UI线程执行，在编写UI代码的时候必须重写
		protected void onPostExecute(String result) {
			
			// On failure only the toast appears; the views keep whatever they already showed.
			if (result.equals("0")) {
				Toast toast = Toast.makeText(mySelf, deleteError, Toast.LENGTH_SHORT);
				toast.show();
			}else {
				usernametxt.setText(resultMap.get("contact").toString());
				userphonetxt.setText(resultMap.get("phone").toString());
				addresstxt.setText(resultMap.get("address").toString());
				deliverynametxt.setText("配送方式："+resultMap.get("deliveryname").toString());
				nametxt.setText(resultMap.get("name").toString());
				ImageUtil.setImageSource(order_img, resultMap.get("img").toString());
				orderpricetxt.setText("￥："+resultMap.get("price").toString());
				ordercnttxt.setText("数量："+resultMap.get("amount").toString());
				ordernumbertxt.setText("订单编号："+resultMap.get("ordernumber").toString());
				
				//设置状态
				state = Integer.parseInt(resultMap.get("state").toString());
				String state_s = "";
				if(state == 21){
					state_s = "等待处理";
					details_btn.setText("付款");
					details_btn.setBackgroundResource(R.drawable.ticket_bottom_btn_bg_no_txt);
				}else if(state == 23){
					state_s = "已经确认";
					details_btn.setText("已经确认");
					details_btn.setBackgroundResource(R.drawable.ticket_bottom_grey_btn_bg);
				}else if(state == 26){
					state_s = "已经完成";
					details_btn.setText("已经完成");
					details_btn.setBackgroundResource(R.drawable.ticket_bottom_grey_btn_bg);
				}else if(state == 28){
					state_s = "已经作废";
					details_btn.setText("已经作废");
					details_btn.setBackgroundResource(R.drawable.ticket_bottom_grey_btn_bg);
				}else {
					state_s = "已经删除";
					details_btn.setText("已经删除");
					details_btn.setBackgroundResource(R.drawable.ticket_bottom_grey_btn_bg);
				}
				
				statetxt.setText("订单状态：" + state_s);
				
				
				createdttxt.setText("下单时间："+resultMap.get("createdt").toString());
				productpricetxt.setText("￥："+resultMap.get("productprice").toString());
				intergalpricetxt.setText("￥："+resultMap.get("intergalprice").toString());
				deliveryfeetxt.setText("￥："+resultMap.get("deliveryfee").toString());
				// Summary line, e.g. amount 2 and totalmoney 150 give "2件商品 ￥：150".
				allinfotxt.setText(resultMap.get("amount").toString()+"件商品 ￥："+resultMap.get("totalmoney").toString());
				
				Integer textColor = mySelf.getResources().getColor(R.color.races_title);
				
				TextView text = null;
				// One layout-params object is shared by every generated row.
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				
				List<Map<String, Object>> params = (List<Map<String, Object>>) resultMap.get("params");
				// Old rows are removed only when the new list is non-empty, so an empty list
				// leaves the layout's existing rows in place.
				if(params.size() > 0){
					textview_layout.removeAllViews();
					for (Map<String, Object> param : params) {
	
						text = new TextView(mySelf);
						// Each row reads "name:value", e.g. name "Size" and value "L" give
						// "Size:L".
						text.setText(param.get("name").toString() + ":" + param.get("value").toString());
						text.setTextColor(textColor);
						text.setTextSize(14);
						text.setLayoutParams(lp1);
						
						textview_layout.addView(text);
					}
				}
				
				// The panel is revealed only after every field is filled.
				addressDetailPanel.setVisibility(View.VISIBLE);
				loadingPb.setVisibility(View.GONE);
				
				super.onPostExecute(result);
			}
		}
	} 
	
}
