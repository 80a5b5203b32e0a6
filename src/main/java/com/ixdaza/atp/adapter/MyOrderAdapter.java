/*
 * Binds a list of order maps to rows that show status, name, price, points deduction, image and a
 * variable set of name/value parameter lines. Orders in state 21 also get a pay button and a
 * cancel button. The pay button hands the order's paynumber to the payment plugin. The cancel
 * button asks for confirmation and then runs CancelOrderTask in the background. On a "1" result
 * that task rewrites the matching order map inside the adapter's own list and calls
 * notifyDataSetChanged, so every visible row is bound again from the changed data. The adapter
 * keeps the list reference it was given and does not copy it.
 */
package com.ixdaza.atp.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.unionpay.UPPayAssistEx;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MyOrderAdapter extends BaseAdapter {

	private Context mContext;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Each map needs the keys state, id, statename, name, money, intergal, img and params, plus
	 * paynumber when state is 21. A missing key makes its toString call throw a
	 * NullPointerException.
	 */
	private List<HashMap> data;
	private int listItemLayout;

	/**
	 * The Context is cast to Activity when paying, so the pay flow only works when an Activity is
	 * passed here.
	 */
	public MyOrderAdapter(Context c, List data, int listItemLayout) {
		this.mContext = c;
		this.data = data;
		this.listItemLayout = listItemLayout;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap map = data.get(position);
		ViewHolder vh;
		// A row is inflated and its children looked up only once. Recycled rows recover the same
		// holder from the view's tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, listItemLayout, null);
			vh = new ViewHolder();
			vh.orderStatusView = (TextView) convertView
					.findViewById(R.id.order_status);
			vh.orderDescView = (TextView) convertView
					.findViewById(R.id.order_desc);
			vh.textViewlayout = (LinearLayout) convertView
					.findViewById(R.id.textview_layout);
			vh.orderFenView = (TextView) convertView
					.findViewById(R.id.order_fen);
			vh.orderMoneyView = (TextView) convertView
					.findViewById(R.id.order_money);
			vh.orderCntView = (TextView) convertView
					.findViewById(R.id.order_cnt);

			vh.orderImgView = (ImageView) convertView
					.findViewById(R.id.order_img);

			vh.orderCancleView = (ImageView) convertView
					.findViewById(R.id.order_cancel);

			vh.payBtnView = (ImageView) convertView
					.findViewById(R.id.myorder_pay_btn);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// Both values are read through toString, so they may be stored as strings or numbers.
		// Non-numeric text throws a NumberFormatException here.
		int state = Integer.parseInt(map.get("state").toString());
		final int id = Integer.parseInt(map.get("id").toString());
		// Listeners are set again on every bind, so a recycled row's buttons act on the order now
		// shown. The else branch hides buttons that a reused view may still show from an earlier
		// order in state 21.
		if (state == 21) {
			vh.payBtnView.setVisibility(View.VISIBLE);
			vh.orderCancleView.setVisibility(View.VISIBLE);
			final String payNumber = map.get("paynumber").toString();

			vh.payBtnView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int ret = UPPayAssistEx.startPay((Activity) mContext,
							null, null, payNumber, "00");
					// payment plugin missing or outdated
					if (ret == 2 || ret == -1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext);
						builder.setTitle("提示");
						builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
						// The install action sits on the negative-button slot. The positive slot
						// only closes the dialog.
						builder.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										UPPayAssistEx
												.installUPPayPlugin((Activity) mContext);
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
			});
			vh.orderCancleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling happens only after confirmation. The negative button has a null
					// listener, so it just closes the dialog.
					new AlertDialog.Builder(mContext)
							.setTitle("确认")
							.setMessage("确定取消该订单吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// A new task is created on every confirmation because
											// an AsyncTask instance can be executed only once. The
											// id is passed as a string so onPostExecute can
											// compare it with each map's id text. The argument to
											// execute is not read by doInBackground.
											CancelOrderTask cancelTask = new CancelOrderTask();
											cancelTask.setOrderId("" + id);
											cancelTask.execute(0);
										}
									}).setNegativeButton("取消", null).show();
				}
			});

		} else {
			vh.payBtnView.setVisibility(View.GONE);
			vh.orderCancleView.setVisibility(View.GONE);
		}

		int textColor = mContext.getResources().getColor(R.color.races_title);

		// One LayoutParams instance is shared by all parameter lines of this row.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("params");
		// The layout is cleared before adding lines because a reused row still holds the previous
		// order's lines. For example, an order with 3 params followed by one with 1 would
		// otherwise show 4 lines.
		vh.textViewlayout.removeAllViews();
		if (list.size() > 0) {
			for (Map ps : list) {
				TextView paramsView = new TextView(mContext);
				paramsView.setText(ps.get("name").toString() + ":"
						+ ps.get("value").toString());
				paramsView.setTextColor(textColor);
				paramsView.setTextSize(14);
				paramsView.setLayoutParams(lp1);
				vh.textViewlayout.addView(paramsView);
			}
		}

		vh.orderStatusView.setText("订单状态：" + map.get("statename").toString());
		vh.orderDescView.setText(map.get("name").toString());
		vh.orderMoneyView.setText("￥：" + map.get("money").toString());
		vh.orderFenView.setText("积分抵用：" + map.get("intergal").toString());
		ImageUtil.setImageSource(vh.orderImgView, map.get("img").toString());
		return convertView;
	}

	/**
	 * Cancels one order. The request runs in the background and the result is applied to the order's
	 * data on the UI thread.
	 */
	class CancelOrderTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Must be set before execute, because doInBackground sends it and onPostExecute matches
		 * orders against it.
		 */
		private String orderId;

		Map<String, Object> resultMap;

		public String getOrderId() {
			return orderId;
		}

		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}

		@Override
		protected String doInBackground(Integer... params) {
			String url = "https://shop.example/api/cancelOrder.aspx";

			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			// The form fields go into a LinkedHashMap, so they are sent in insertion order. The
			// member cookie comes from the Global singleton.
			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", Global.getInstance()
					.getCookiemeber()); // 会员ID
			jl_params.put("ispost", "true");
			jl_params.put("id", orderId);

			// The synchronous request is safe to run here because this method runs off the UI
			// thread. If the parsed map has no "result" key, the toString call on it throws.
			resultMap = (Map<String, Object>) HttpUtil.syncRequest(url,
					jl_params, parser);

			return resultMap.get("result").toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the exact string "1" counts as success. Any other value gives the failure
			// toast. Success marks the order's own map voided (28), and the rows are bound anew,
			// since the holder may show another order by now.
			if (result.toString().equals("1")) {
				// Orders are matched by comparing id strings, and every map with that id is
				// updated. If no map matches, nothing changes but the success toast still shows.
				for (HashMap order : data) {
					if (order.get("id").toString().equals(orderId)) {
						order.put("state", "28");
						order.put("statename", "已经作废");
					}
				}
				notifyDataSetChanged();
				Toast toast = Toast.makeText(mContext, "取消订单成功",
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Toast toast = Toast.makeText(mContext, "取消订单失败",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Caches the child views of one inflated row, so getView does not look them up again on every
	 * bind.
	 */
	class ViewHolder {
		public TextView orderStatusView;
		public TextView orderDescView;
		public LinearLayout textViewlayout;
		public TextView orderFenView;
		public TextView orderMoneyView;
		public TextView orderCntView;

		public ImageView orderImgView;
		public ImageView orderCancleView;
		public ImageView payBtnView;

	}

}
