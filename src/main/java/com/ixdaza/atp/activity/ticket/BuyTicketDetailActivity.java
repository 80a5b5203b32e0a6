/*
 * Shows the order confirmation screen for a ticket: it builds the item, price and option views
 * from the launching intent's extras, then lets the user choose an address, a delivery mode, a
 * payment card type, points and an invoice, and finally submits the order and opens UnionPay
 * payment. The public static modes_ and address_ fields are cleared in onCreate and read again in
 * onResume, so choices made in the address and delivery screens it starts appear when the user
 * returns. Each onResume runs LoadAddressTask. On success that task calls defineFee, which either
 * fetches an area delivery price through LoadAreaPriceTask or goes straight to showFee to
 * recompute both totals. SubmitOrderTask stores payNumber, and from then on the details button
 * opens payment again instead of submitting another order.
 */
package com.ixdaza.atp.activity.ticket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdaza.atp.R;
import com.ixdaza.atp.cc.Global;
import com.ixdaza.atp.util.HttpUtil;
import com.ixdaza.atp.util.ImageUtil;
import com.ixdaza.atp.xml.OneKeyAndListXmlParser;
import com.ixdaza.atp.xml.QueryLinkToAreaParser;
import com.ixdaza.atp.xml.SimpleKeyValueXmlParser;
import com.umeng.analytics.MobclickAgent;
import com.unionpay.UPPayAssistEx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class BuyTicketDetailActivity extends Activity {

	/**
	 * Outer-instance reference that the anonymous listeners and inner tasks use as their Context.
	 */
	private BuyTicketDetailActivity mySelf = this;

	/**
	 * Empty until SubmitOrderTask succeeds. Once set, the details button skips validation and
	 * calls unoinPay directly.
	 */
	String payNumber = "";

	private int id = 0;
	Global g = Global.getInstance();
	private String deleteError = "删除失败";
	private int state = 0;
	private String ticketId = "";
	/**
	 * Selected delivery mode. modes_id 0 means none is chosen. modes_price is a decimal string
	 * that showFee parses, and LoadAreaPriceTask overwrites it when modes_linkToArea is "1".
	 */
	public static int modes_id = 0;
	public static String modes_title = "";
	public static String modes_price = "0";
	public static String modes_linkToArea = "";
	/**
	 * Selected delivery address. address_id 0 means none is explicitly chosen. LoadAddressTask
	 * fills these fields, onResume displays them and SubmitOrderTask sends them.
	 */
	public static int address_id = 0;
	public static String address_name = "";
	public static String address_phone = "";
	public static String address_info = "";
	public static String address_mobilephone = "";
	public static String address_province = "";
	public static String address_city = "";
	public static String address_country = "";
	public static String address_zipcode = "";
	/**
	 * Each entry has the form "id,label". onCreate shows the label, and SubmitOrderTask joins the
	 * ids.
	 */
	ArrayList<String> paramValues;
	int amount = 0;
	/**
	 * 1 hides the delivery mode picker, skips the mode check on submit and sends a fixed
	 * deliveryId.
	 */
	int isFreeShipping;
	float pricePerOne = 0;
	/**
	 * 2 lets the user type a points amount; 3 uses either the full required points or none.
	 * showFee deducts points only for 2 or 3.
	 */
	int scoreWay = 0;
	/**
	 * Points per currency unit: scoreFee is points divided by this value.
	 */
	float scoreRage = 0;
	/**
	 * Points per item, so useScore × amount is both the prefilled value and the cap.
	 */
	int useScore = 0;
	int isScore = 0;
    /**
     * Price multiplier for 62-card payment. It stays 1 (no discount) unless the extra parses to a
     * value strictly between 0 and 1.
     */
    float ratePercent = 1f;
    RadioGroup paymentRadioGroup1;
    RadioGroup paymentRadioGroup2;
    LinearLayout support_layout;
	private LinearLayout selectAddressLayout;
	private LinearLayout buyticketBottomLayout;
	private LinearLayout nullLayout;
	private View addressDetailPanel;
	private ProgressBar loadingPb;
	private LinearLayout addressWrap;
	private RelativeLayout noAddressTipWrap;
	private EditText memoTxt;
	private CheckBox isInvoiceCb;
	private EditText invoiceHead;
	private EditText scoreEt;
	private TextView modesInfoTxt;
	private RelativeLayout selectModesLayout;
	TextView final_price;
	TextView final_discount_price;
	private ImageView order_img;
	private TextView nametxt;
	private LinearLayout textview_layout;
	private TextView details_btn;
	private TextView usernametxt;
	private TextView userphonetxt;
	private TextView addresstxt;
	RelativeLayout money_discount_info;
	private TextView orderpricetxt;
	private TextView ordercnttxt;
	private TextView deliverynametxt;
	/**
	 * Becomes true the first time any text field gains focus and is never reset here. Until then
	 * the layout listener leaves the bottom bar alone.
	 */
	private boolean key_word = false;
	EditText payCardTxt;
	 /**
	  * True while the 62-card option is selected. It decides the payment code, the card-number
	  * check and whether the discount banner shows.
	  */
	 boolean is62Checked=true;

	private View activityRootView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.buy_ticket_details);
		
		Button ib = (Button) findViewById(R.id.reback_btn);
		if (ib != null) {
			ib.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) { 
					mySelf.finish();
				}
			});
		}
        /////让底部跟着输入框联动
        activityRootView = findViewById(R.id.buy_ticket_wrap);
        // The listener is attached before the views it toggles are looked up, but it does nothing
        // until key_word is true, which only a focus change can set.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(activityListener);
        //////让底部跟着输入框联动结束
        
		addressDetailPanel=findViewById(R.id.address_details_pancel);
		loadingPb = (ProgressBar) findViewById(R.id.loading_pb);
		
		// The address panel stays hidden and the spinner shown until LoadAddressTask returns a
		// successful result.
		addressDetailPanel.setVisibility(View.GONE);
		
		loadingPb.setVisibility(View.VISIBLE);
		
		paymentRadioGroup1=(RadioGroup)findViewById(R.id.paymentRadioGroup1);
		paymentRadioGroup2=(RadioGroup)findViewById(R.id.paymentRadioGroup2);
		payCardTxt=(EditText) findViewById(R.id.payCard);
		support_layout=(LinearLayout)findViewById(R.id.support_layout);
		final_discount_price=(TextView)findViewById(R.id.final_discount_price);
		money_discount_info=(RelativeLayout)findViewById(R.id.money_discount_info);
		usernametxt=(TextView)findViewById(R.id.usernametxt);
		userphonetxt=(TextView)findViewById(R.id.userphonetxt);
		addresstxt=(TextView)findViewById(R.id.addresstxt);
		deliverynametxt=(TextView)findViewById(R.id.deliverynametxt);
		modesInfoTxt=(TextView)findViewById(R.id.modes_txt);
		nametxt=(TextView)findViewById(R.id.nametxt);
		order_img=(ImageView)findViewById(R.id.order_img);
		textview_layout=(LinearLayout)findViewById(R.id.textview_layout);
		orderpricetxt=(TextView)findViewById(R.id.orderpricetxt);
		ordercnttxt=(TextView)findViewById(R.id.ordercnttxt);
		details_btn=(TextView)findViewById(R.id.details_btn);
		noAddressTipWrap=(RelativeLayout) findViewById(R.id.noAddressTipWrap);
		addressWrap=(LinearLayout) findViewById(R.id.addressWrap);
		memoTxt=(EditText) findViewById(R.id.memoTxt);
		isInvoiceCb=(CheckBox) findViewById(R.id.isInvoiceCb);
		invoiceHead=(EditText) findViewById(R.id.invoiceHead);
		scoreEt=(EditText) findViewById(R.id.scoreEt);
		buyticketBottomLayout=(LinearLayout) findViewById(R.id.buy_ticket_bottom);
		selectAddressLayout=(LinearLayout) findViewById(R.id.select_address);
		nullLayout = (LinearLayout) findViewById(R.id.null_layout);
		final_price=(TextView)findViewById(R.id.final_price);
		
		// scoreway, scorerage, usescore, payment and amount arrive as strings and are parsed with
		// Integer.parseInt; isFreeShipping and isScore arrive as ints.
		Bundle bundle = this.getIntent().getExtras();
		nametxt.setText(bundle.getString("name"));
		ImageUtil.setImageSource(order_img, bundle.getString("img"));
		ticketId = bundle.getString("id");
		scoreWay = Integer.parseInt(bundle.getString("scoreway"));
		scoreRage = Integer.parseInt(bundle.getString("scorerage"));
		useScore = Integer.parseInt(bundle.getString("usescore"));
		isFreeShipping = bundle.getInt("isFreeShipping");
		int payment=Integer.parseInt(bundle.getString("payment"));
		// Payment 3 offers both payment choices. Any other value hides support_layout, selects the
		// first button of the second group and turns off the card discount.
		if(payment==3)
			support_layout.setVisibility(View.VISIBLE);
		else
		{
			support_layout.setVisibility(View.GONE);
			((RadioButton)paymentRadioGroup2.getChildAt(0)).setChecked(true);
			is62Checked = false;
			// amount and pricePerOne are still 0 and isScore is unread at this point, so later
			// showFee calls replace the totals shown now.
			mySelf.showFee();
		}
		
		
		try
		{
			// A missing or unparsable ratepercent lands in the catch and keeps the multiplier at
			// 1.
			ratePercent=Float.parseFloat(bundle.getString("ratepercent"));
			if(ratePercent>0&&ratePercent<1)
			{
				// Whole tenths print as an integer and others keep one decimal: 0.8 gives "8折" and
				// 0.75 gives "7.5折", since 75 % 10 is 5.
				if((ratePercent*100)%10==0)
					((RadioButton)paymentRadioGroup1.getChildAt(0)).setText("62开头银联卡支付享受"+(int)(ratePercent*10)+"折优惠");
				else
					((RadioButton)paymentRadioGroup1.getChildAt(0)).setText("62开头银联卡支付享受"+(ratePercent*10)+"折优惠");
				
			}
				
		}
		catch(Exception e)
		{
			ratePercent=1;
		}
		((RadioButton)paymentRadioGroup1.getChildAt(0)).setChecked(true);
		
			// Only scoreWay 2 lets the user type a points amount; every other way shows a computed
			// value.
			if (scoreWay != 2) {
				scoreEt.setEnabled(false);
			}
			
			//为了返回时能及时更新
			modes_id = 0;
			modes_title = "";
			modes_price = "0";
			modes_linkToArea = "";
			address_id = 0;
			address_name = "";
			address_phone = "";
			address_info = "";
			address_mobilephone = "";
			address_province = "";
			address_city = "";
			address_country = "";
			address_zipcode="";

		
		// typeNames and paramValues are parallel lists matched by index. Each paramValues entry
		// must split into at least two comma parts, because part 1 is the label shown.
		ArrayList<String> typeNames = bundle.getStringArrayList("typeNames");
		paramValues = bundle.getStringArrayList("paramValues");
		LayoutParams lp1 = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		
		int textColor = mySelf.getResources().getColor(R.color.races_title);
		
		for(int i=0;i<typeNames.size();i++)
		{
			String typeName = typeNames.get(i);
			
			String[] paramsValues = paramValues.get(i).split(",");
			
			TextView tv = new TextView(mySelf); 
			tv.setText(typeName+"："+paramsValues[1]); 
			tv.setTextSize(14);
			tv.setTextColor(textColor);
			tv.setTextSize(14);
			tv.setLayoutParams(lp1);
			
			textview_layout.addView(tv);
		}
		
		amount = Integer.parseInt(bundle.getString("amount"));
		// The points field is prefilled with the maximum this purchase can use: for example, 100
		// points × 2 items gives 200.
		scoreEt.setText(""+(useScore*amount));

		// oriPrice may be a range "a~b". If it does not parse, the part after "~" is taken, so
		// "80~120" gives 120. showFee prices the order with pricePerOne.
		try{
			pricePerOne = Float.parseFloat(bundle.getString("oriPrice"));
		}catch(NumberFormatException e)
		{
			String[] tmpPrice = bundle.getString("oriPrice").split("~");
			if(tmpPrice.length>1)
			{
				try {
					pricePerOne = Float.parseFloat(tmpPrice[1]);
				} catch (NumberFormatException e1) {
					pricePerOne = 0;
				}
			}
		}
		
		orderpricetxt.setText(String.valueOf(pricePerOne));
		ordercnttxt.setText("数量："+amount);
		
		isScore = bundle.getInt("isScore");
		if (isScore == 0) {
			findViewById(R.id.scoreWrap).setVisibility(View.GONE);
		} else {

			findViewById(R.id.scoreWrap).setVisibility(View.VISIBLE);
			// The global integral string is parsed as the user's current points balance.
			int userIntegral = Integer.parseInt(Global.getInstance()
					.getIntegral());

			// For scoreWay 3 it is all or nothing. With 150 points against 200 required, the field
			// becomes 0 and the user pays full price.
			if (scoreWay == 3 && userIntegral < (useScore * amount)) {

				scoreEt.setText("0");
				Toast.makeText(mySelf, "您的积分不足，将按原价购票", Toast.LENGTH_LONG)
						.show();

			}
			
		}
		
		((RadioButton)paymentRadioGroup1.getChildAt(0)).setOnClickListener(new OnClickListener(){
			 
		    // The two RadioGroups cannot exclude each other, so each click handler clears the
		    // other group by hand. This one also shows the card-number field and reprices with the
		    // discount.
		    @Override
		     public void onClick(View v) {
		    	((RadioButton)paymentRadioGroup1.getChildAt(0)).setChecked(true);
		    	paymentRadioGroup2.clearCheck();
		    	RadioButton rb=(RadioButton) v;
		        rb.setChecked(true);
		        payCardTxt.setVisibility(View.VISIBLE);
		        is62Checked = true;
		        mySelf.showFee();
		     }
		    });
		((RadioButton)paymentRadioGroup2.getChildAt(0)).setOnClickListener(new OnClickListener(){
		 
		    // Mirror of the 62-card handler: it hides the card field and reprices without the
		    // discount.
		    @Override
		     public void onClick(View v) {
		    	((RadioButton)paymentRadioGroup2.getChildAt(0)).setChecked(true);
		    	paymentRadioGroup1.clearCheck();
		        payCardTxt.setVisibility(View.GONE);
		        is62Checked = false;
		        mySelf.showFee();
		     }
		    });
		
		// Each text field's focus listener sets key_word so that the keyboard-layout listener
		// starts managing the bottom bar.
		memoTxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){



			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					key_word = true;
				}
			}
		});
		invoiceHead.setOnFocusChangeListener(new View.OnFocusChangeListener(){



			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					key_word = true;
                
				}
			}
		});
		// Losing focus, the Done action and the Enter key each reprice, so an edited points value
		// takes effect whichever way editing ends.
		scoreEt.setOnFocusChangeListener(new View.OnFocusChangeListener(){



			@Override
			public void onFocusChange(View arg0, boolean arg1) { 
				if (arg1) {
					key_word = true;
                
				}
				else
				{	
                    mySelf.showFee();
				}
			}
		});
		scoreEt.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				if (arg1 == EditorInfo.IME_ACTION_DONE) {
					mySelf.showFee();
				}
				// Returning false lets the default editor action handling continue.
				return false;
			}
		});

		scoreEt.setOnKeyListener(new View.OnKeyListener(){
			
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				Log.d("BuyTicketDetail", "keyCode:"+arg1+",KEYCODE_ENTER:"+KeyEvent.KEYCODE_ENTER);
				if (arg1==KeyEvent.KEYCODE_ENTER) {
					mySelf.showFee();
				}
				return false;
			}
		});
		
		payCardTxt.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) {
					key_word = true;
				}
			}
		});
		
		// Opens the address list with type 2. The selection is read back through the static
		// address_ fields in onResume.
		selectAddressLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplication(),
						com.ixdaza.atp.activity.user.DeliveryAddressActivity.class);
				Bundle bundel = new Bundle();
				bundel.putInt("type", 2);
				intent.putExtras(bundel);
				startActivity(intent);
			}
		});
		// The delivery mode screen receives ticketId so it can offer modes for this ticket. The
		// mode text has the same click handler.
		selectModesLayout = (RelativeLayout) findViewById(R.id.select_modes_layout);
		selectModesLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplication(),
						com.ixdaza.atp.activity.ticket.ModesActivity.class);
				Bundle bundel = new Bundle();
				bundel.putString("ticketId", ticketId);
				intent.putExtras(bundel);
				startActivity(intent);
			}
		});
		modesInfoTxt.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplication(),
						com.ixdaza.atp.activity.ticket.ModesActivity.class);
				Bundle bundel = new Bundle();
				bundel.putString("ticketId", ticketId);
				intent.putExtras(bundel);
				startActivity(intent);
			}
		});
		// A new order needs an address, a delivery mode unless shipping is free, a card number
		// when the 62 option is selected, and an invoice head when an invoice is requested. The
		// button stays disabled until SubmitOrderTask finishes, which stops double submission.
		details_btn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if (!(payNumber==null || payNumber.equals(""))) {
					mySelf.unoinPay();
				} else {
					if (! (address_name == null || address_name.equals("") )) {
						
						if (isFreeShipping == 0 && modes_id == 0) {
							
							Toast.makeText(mySelf, "请选择配送方式", Toast.LENGTH_SHORT)
									.show();
						} else if (is62Checked && payCardTxt.getText().toString().replace(" ","").equals("")) {
							
							Toast.makeText(mySelf, "请输入62开头的银联卡号", Toast.LENGTH_SHORT)
									.show();
							
						} else if (isInvoiceCb.isChecked() && invoiceHead.getText().toString().equals("")) {
							
							Toast.makeText(mySelf, "请填写发票抬头", Toast.LENGTH_SHORT)
									.show();
							
						} else {
							details_btn.setEnabled(false);
							SubmitOrderTask task = new SubmitOrderTask();
							task.execute(0);
						}
					} else {
						Toast
								.makeText(mySelf, "请填写收货地址",
										Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		});

		// Formats the card number while the user types at the end. It keeps digits only, requires
		// the prefix 62 and groups digits in fours with spaces. Each setText re-enters this method
		// with count equal to the whole new length, so only a one-character result re-runs the
		// rules, and "6" passes them unchanged.
		payCardTxt.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				 
					
					if(count==1)
					{
					  if(!Character.isDigit(s.charAt(s.length()-1)))
					  {
						  // A typed non-digit is removed by cutting the last character.
						  payCardTxt.setText(s.subSequence(0, s.length()-1));
					  }
					  else if(s.length()==1&&!s.toString().equals("6"))
					  {
						  // The first digit must be 6, otherwise the field is cleared.
						  payCardTxt.setText("");
					  }
					  else if(s.length()==2&&!s.toString().equals("62"))
					  {
						  // The second digit must be 2. Otherwise the field goes back to "6" with
						  // the cursor after it.
						  payCardTxt.setText("6");
						  payCardTxt.setSelection(1);
					  }
					  else
					  {
						// 每四位数字后插入一个空格
						if (s.length() == 4) {
							payCardTxt.setText(s + " ");
							payCardTxt.setSelection(5);
						} 
						if (s.length() == 9) {
							payCardTxt.setText(s + " ");
							payCardTxt.setSelection(10);
						} 
						if (s.length() == 14) {
							payCardTxt.setText(s + " ");
							payCardTxt.setSelection(15);
						} 
						
						// At 19 characters (16 digits and 3 spaces) a fourth space is added, so a
						// fifth group can begin.
						if (s.length() == 19) {
							
							payCardTxt.setText(s + " ");
							payCardTxt.setSelection(20);
							
						} 
					  }
					  
					}else if(count==0)
					{
						
						// Deletion. When the text drops to one of the grouping lengths, its last
						// character is also removed. Backspacing "6212 " to "6212" therefore
						// leaves "621", deleting the space and the digit before it in one step.
						if (s.length() == 4) {
							payCardTxt.setText(s.subSequence(0, s.length()-1));
							payCardTxt.setSelection(3);
						} 
						if (s.length() == 9) {
							payCardTxt.setText(s.subSequence(0, s.length()-1));
							payCardTxt.setSelection(8);
						} 
						if (s.length() == 14) {
							payCardTxt.setText(s.subSequence(0, s.length()-1));
							payCardTxt.setSelection(13);
						} 
						
						if (s.length() == 19) {
							payCardTxt.setText(s.subSequence(0, s.length()-1));
							payCardTxt.setSelection(18);
						} 
					}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		
		// Read from the same "id" extra as ticketId, through toString, and parsed as an int.
		id = Integer.parseInt(bundle.get("id").toString());
		
		if (isFreeShipping == 1) {
			selectModesLayout.setVisibility(View.GONE);
		} else {
			
			selectModesLayout.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	
	
	/**
	 * Starts the UnionPay plugin with the server's payNumber. A return of 2 or -1 leads to a
	 * prompt to install the plugin. The confirm label sits on the negative button and installs the
	 * plugin; the cancel label only closes the dialog.
	 */
	void unoinPay() { 
		int ret = UPPayAssistEx.startPay(mySelf, null, null, payNumber, "00");
		if(ret == 2||ret==-1){ 
			 	AlertDialog.Builder builder = new AlertDialog.Builder(mySelf);
	            builder.setTitle("提示");
	            builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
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
	                                    public void onClick(DialogInterface dialog, int which) {
	                                            dialog.dismiss();
	                                    }
	                            });

	            builder.create().show();
		}
		
	}
	
	/**
	 * When the delivery mode is priced by area, the price for the current province, city and
	 * country is fetched first, and that task then calls showFee. Otherwise the stored modes_price
	 * is used directly.
	 */
	private void defineFee() {
    
		if (modes_linkToArea != null && modes_linkToArea.equals("1")) {
			
			LoadAreaPriceTask task = new LoadAreaPriceTask();
			task.execute(0);
		} else {
			showFee();
		}
	}

	/**
	 * Recomputes both totals from amount, pricePerOne, modes_price, points and ratePercent. With
	 * amount 2, pricePerOne 100, modes_price "10", 200 points and scoreRage 100, scoreFee is 2, the
	 * full total is 208.0 and with ratePercent 0.9 the discounted one is 188.0. Passing false
	 * skips every change to the points field.
	 */
	private void showFee(boolean resetScoreEt) {
		// Refreshes the mode line, because LoadAreaPriceTask may have just changed modes_price.
		if (modes_id > 0) {
			modesInfoTxt.setText(modes_title + "￥" +
							modes_price);
		}
		String scoreEtVal = scoreEt.getText().toString();
		// An empty points field counts as 0 points, so parseInt below does not fail.
		if (scoreEtVal.equals("")) {
			scoreEtVal = "0";
		}
		// scoreFee stays 0 when points are off (isScore other than 1) or when scoreWay is neither
		// 2 nor 3.
		float scoreFee = 0f;

		if (isScore == 1) {
			int userIntegral = Integer.parseInt(Global.getInstance()
					.getIntegral());

			// When the user's balance is below useScore × amount, scoreWay 3 drops to 0 points and
			// scoreWay 2 caps at the balance. Otherwise the field is capped at useScore × amount.
			// scoreFee uses the value after the field is rewritten.
			if (userIntegral < (useScore * amount)) {
				if (scoreWay == 3 && resetScoreEt) {
					scoreEt.setText("0");
				}
				if (scoreWay == 2 && resetScoreEt && Integer.parseInt(scoreEtVal) > userIntegral) {
					scoreEt.setText(userIntegral+"");
					scoreEtVal = userIntegral+"";
					Toast.makeText(mySelf,
							"您目前仅有" + userIntegral + "积分", Toast.LENGTH_SHORT)
							.show();
				}
				scoreFee = Integer.parseInt(scoreEtVal) / scoreRage;

			} else {
				if (Integer.parseInt(scoreEtVal) > useScore * amount) {
					if (resetScoreEt) {
						scoreEt.setText((useScore * amount) + "");
						scoreEtVal = (useScore * amount) + "";
						Toast.makeText(mySelf,
								"此次购买最多可使用" + useScore * amount + "积分",
								Toast.LENGTH_SHORT).show();
					}

				}
			}
			if (scoreWay == 2 || scoreWay == 3) {
				// Integer divided by float gives a fractional fee: 150 points with scoreRage 100
				// gives 1.5.
				scoreFee = Integer.parseInt(scoreEtVal) / scoreRage;
			}
		}

		// The discount banner shows only when the 62 card is selected and ratePercent is a real
		// discount strictly between 0 and 1.
		if (is62Checked) {
			if(ratePercent>0&&ratePercent<1)
			{
				money_discount_info.setVisibility(View.VISIBLE);
			}
			else
			{
				money_discount_info.setVisibility(View.GONE);
			}
		}
		else
		{
			money_discount_info.setVisibility(View.GONE);
		}
		final_price.setText(amount+"件商品"+"￥"+(amount*pricePerOne+Float.parseFloat(modes_price)-scoreFee));
		// Only the goods subtotal is multiplied by ratePercent. The delivery price and points are
		// added and subtracted at full value.
		final_discount_price.setText(amount+"件商品"+"￥"+round(Double.valueOf(amount*pricePerOne*ratePercent+Float.parseFloat(modes_price)-scoreFee),2));
	}
	/**
	 * Rounds half-up to scale decimals, going through Double.toString so the
	 * decimal text is rounded rather than the binary value. For example, 187.995 becomes 188.0. A
	 * null value gives 0.
	 */
	public float round(Double v, int scale) {
		int roundingMode = BigDecimal.ROUND_HALF_UP;

		// A negative scale is rejected before any rounding.
		if (scale < 0) {
			throw new IllegalArgumentException(
					"The scale must be a positive integer or zero");
		}
		BigDecimal b;

		if (v == null)
			b = new BigDecimal("0.0");
		else
			b = new BigDecimal(Double.toString(v.doubleValue()));
		

		// Dividing by one at the given scale is what applies the half-up rounding.
		BigDecimal one = new BigDecimal("1");
		
		Double result = b.divide(one, scale, roundingMode).doubleValue();
		
		// Converting to float means the text can show fewer digits than the scale, for example
		// 188.0 rather than 188.00.
		return result.floatValue();
	}
	/**
	 * The no-argument version always allows showFee to rewrite the points field and show its
	 * capping toasts.
	 */
	private void showFee() {
		
		showFee(true);
	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Shows any choices made in the screens opened from here at once. The address list is then
		// reloaded on every resume, and that reload reprices through defineFee.
		if (modes_id > 0) {
			modesInfoTxt.setText(modes_title + " ￥" +
							modes_price);
		}
		if (address_id > 0) {
    		noAddressTipWrap.setVisibility(View.GONE);
    		addressWrap.setVisibility(View.VISIBLE);
    		usernametxt.setText("收货人："+address_name);
    		userphonetxt.setText(address_mobilephone==null || address_mobilephone.equals("") ? address_phone : address_mobilephone );
    		addresstxt.setText("收货地址："+address_province+address_city+address_country+address_info);
    	}
		LoadAddressTask task = new LoadAddressTask();
		task.execute(0);
		// Umeng analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);  
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the UnionPay result extra "pay_result". "fail" and "cancel" give the same retry
        // message, and any other value leaves the message empty.
        if (data != null) {
            String msg = "";
            /**
            * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
            * */
            String str = data.getExtras().getString("pay_result");
            if (str.equalsIgnoreCase("success")) {
                    msg = "支付成功！";
            } else if (str.equalsIgnoreCase("fail")) {
                    msg = "支付失败,请重新支付！";
            } else if (str.equalsIgnoreCase("cancel")) {
                    msg = "支付失败,请重新支付！";
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("支付结果通知");
            builder.setMessage(msg);
            builder.setInverseBackgroundForced(true);
            builder.setNegativeButton("确认",
                            new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    	
                                    	
                                    	  // Only success sets the global GoToMyOrder action and
                                    	  // closes this screen. Other results only dismiss the
                                    	  // dialog.
                                    	  if (str.equalsIgnoreCase("success")) {
                                    	Global.getInstance().setGlobalAction("GoToMyOrder");
                              			
                              			mySelf.finish();
                                    	  }  
                                    }
                            });
 
            builder.create().show();
        }
    }
    
	/**
	 * Fetches the member's delivery addresses over the network and chooses which one to display.
	 */
	class LoadAddressTask extends AsyncTask<Integer, Integer, String> {  

		List<Map<String, String>> retList = null;
		
		
		@Override
		protected String doInBackground(Integer... params) {
			
			String retStr = "0";
			OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
			// Sets the parser key to "deliveryAddr".
			parser.setKey("deliveryAddr", "");

			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("ispost", "true"); 
			
			Log.d(toString(), "....................cookieMember = "+g.getCookiemeber());
			
			Map<String, Object> xmlStr = (Map<String, Object>)HttpUtil.syncRequest(
					"https://shop.example/api/queryDeliveryAddr.aspx", jl_params, parser);
			
			Log.d(toString(), "..................xmlStr:"+xmlStr.toString());

			// A result other than "1" returns "0". onPostExecute then does nothing, so the spinner
			// keeps showing and the address panel stays hidden.
			if (xmlStr.get("result").toString().equals("1")){
				retStr = "1";
				retList = (List<Map<String, String>>) xmlStr.get("list");
			}
			return retStr;
		}
		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("0")) {
				
				noAddressTipWrap.setVisibility(View.GONE);
	    		addressWrap.setVisibility(View.GONE);
				
				// No addresses: the static fields are cleared and the no-address tip is shown, so
				// the button then asks the user to fill in an address.
				if (retList == null || retList.size() == 0) {
					
					address_name = "";
		    		address_phone = "";
		    		address_info = "";
		    		address_mobilephone = "";
		    		address_province = "";
		    		address_country = "";
		    		address_city = "";
		    		address_zipcode = "";
		    		address_id = 0;
					
					noAddressTipWrap.setVisibility(View.VISIBLE);
				} else {
					
				    
					addressWrap.setVisibility(View.VISIBLE);
					Log.d(toString(), "Load address draw content address_id:"+address_id);
				    Map<String,String> defaultMap = null;
					// An address chosen earlier (address_id > 0) takes priority. Otherwise the
					// entry marked default "1" is used, and failing that the first entry.
					for (Map<String, String> map : retList) {
						if(address_id > 0 && map.get("id").equals(String.valueOf(address_id))){
							defaultMap = map;
							break;
						}
					}
					// 未选中地址时取默认地址，没有默认地址则取第一条
					if(defaultMap == null) {
						defaultMap = retList.get(0);
						for (Map<String, String> map : retList) {
							if(map.get("default").equals("1")){
								defaultMap = map;
								break;
							}
						}
					}
					
				    
				    // The keys, including "provice", must match the server's field names exactly
				    // as spelled here.
				    address_name = defaultMap.get("contact").toString();
		    		address_phone = defaultMap.get("phone").toString();
		    		address_info = defaultMap.get("address").toString();
		    		address_mobilephone = defaultMap.get("mobilephone").toString();
		    		address_province = defaultMap.get("provice").toString();
		    		address_country = defaultMap.get("country").toString();
		    		address_city = defaultMap.get("city").toString();
		    		address_zipcode = defaultMap.get("zipcode").toString();
		    		
		    		usernametxt.setText("收货人："+defaultMap.get("contact"));

		    		// The mobile number is shown when present, otherwise the landline.
		    		userphonetxt.setText(defaultMap.get("mobilephone").equals("") ? defaultMap.get("phone") : defaultMap.get("mobilephone"));

		    		addresstxt.setText("收货地址："+defaultMap.get("provice")+defaultMap.get("city")+defaultMap.get("country")+defaultMap.get("address"));
		    	}
				// Repricing happens after the address fields are set, so an area-based delivery
				// price is looked up for this address.
				defineFee();
				
				addressDetailPanel.setVisibility(View.VISIBLE);
				
				loadingPb.setVisibility(View.GONE); 
				 
				  
				super.onPostExecute(result); 
			}
		}
		
	}
	
	
	
	/**
	 * Asks the server for the delivery price of the chosen mode at the current address region. On
	 * success it writes modes_price from details.deliprice on the background thread; onPostExecute
	 * then reprices or shows the server's message.
	 */
	class LoadAreaPriceTask extends AsyncTask<Integer, Integer, String> {  
		
		Map<String, Object> resultMap;
 
		@Override
		protected String doInBackground(Integer... params) {
			
			String retStr = "0";
			QueryLinkToAreaParser parser = new QueryLinkToAreaParser();

			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("ispost", "true"); 
			jl_params.put("id", ""+modes_id); 
			jl_params.put("province", address_province); 
			jl_params.put("city", address_city); 
			jl_params.put("country", address_country); 
			
			resultMap = (Map<String, Object>)HttpUtil.syncRequest(
					"https://shop.example/api/queryAreaPrice.aspx", jl_params, parser);
			
			Log.d(toString(), resultMap.toString());

			if( resultMap.get("result").toString().equals("1")){
				retStr = "1";
				modes_price = ((Map<String, String>)resultMap.get("details")).get("deliprice").toString();
			}
			return retStr;
		}
		@Override
		protected void onPostExecute(String result) {
			if (result.equals("0")) {
				Toast.makeText(mySelf, resultMap.get("msg").toString(), Toast.LENGTH_SHORT).show();
			} else {
				showFee();
				super.onPostExecute(result); 
			}
		}
		
	}
	
	
	/**
	 * Sends the whole order and, on success, stores the payment number used by unoinPay.
	 */
	class SubmitOrderTask extends AsyncTask<Integer, Integer, String> {  
		
		Map<String, Object> resultMap;
 
		@Override
		protected String doInBackground(Integer... params) {
			
			String retStr = "0";
			SimpleKeyValueXmlParser parser = new SimpleKeyValueXmlParser();
			parser.setKey("details");

			LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
			jl_params.put("CookieMember", g.getCookiemeber());
			jl_params.put("ispost", "true");  
			jl_params.put("ticketId", ticketId);
			String paramStr="";
			// Joins the id part of each paramValues entry: "3,Red" and "7,L" give ",3,7", and
			// removing the leading comma leaves "3,7".
			for(String p:paramValues)
			{
				paramStr = paramStr+","+p.split(",")[0];
			}
			if(paramStr.startsWith(","))
			{
				paramStr=paramStr.substring(1);
			}
			if(paramStr.endsWith(","))
			{
				paramStr=paramStr.substring(0,paramStr.length()-2);
			}
			jl_params.put("paramIDs", ""+paramStr);
			jl_params.put("amount", ""+amount);
			jl_params.put("province", address_province); 
			jl_params.put("city", address_city); 
			jl_params.put("country", address_country); 
			jl_params.put("address", address_info); 
			jl_params.put("contact", address_name); 
			jl_params.put("receiver", address_name); 
			jl_params.put("mobielphone",address_mobilephone);
			jl_params.put("phone", address_phone); 
			jl_params.put("memo", memoTxt.getText().toString());
			jl_params.put("zipcode", address_zipcode); 
			// Free shipping sends the fixed delivery id 38 instead of modes_id.
			jl_params.put("deliveryId", (isFreeShipping==1?38:modes_id)+"");
			jl_params.put("isInvoice", isInvoiceCb.isChecked() ? "1" : "0");
			jl_params.put("invoiceHead", invoiceHead.getText().toString());
			// The points value is sent as currently shown in the field, including any capping
			// applied by showFee.
			jl_params.put("integral", scoreEt.getText().toString());
			jl_params.put("integway", scoreWay+"");
			// Payment code 3 means the 62-card option and 6 means the other one. The card number
			// goes without its grouping spaces.
			jl_params.put("payment", is62Checked?"3":"6");
			jl_params.put("paycard",  payCardTxt.getText().toString().replace(" ", ""));
			
			resultMap = (Map<String, Object>)HttpUtil.syncRequest(
					"https://shop.example/api/submitOrder.aspx", jl_params, parser);
			
			Log.d(toString(), "订单提交返回:"+resultMap.toString());

			if( resultMap.get("result").toString().equals("1")){
				retStr = "1";
				
				Log.d(toString(), "payNumber:"+resultMap.get("paynumber").toString());
				// Written on the background thread and read later by the details button handler on
				// the UI thread.
				payNumber = resultMap.get("paynumber").toString();
				
			}
			return retStr;
		}
		@Override
		protected void onPostExecute(String result) {
			// Re-enabled on both outcomes, so a failed submission can be retried.
			details_btn.setEnabled(true);
			if (result.equals("0")) {
				Toast.makeText(mySelf, resultMap.get("msg").toString(), Toast.LENGTH_SHORT).show();
			} else {

				// Payment opens immediately after a successful submission. The button is relabeled
				// "pay again", and because payNumber is now set, its next click calls unoinPay
				// instead of submitting again.
				mySelf.unoinPay();

            	details_btn.setText("重新付款");
            	
				super.onPostExecute(result); 
			}
		}
		
	}

	///////用于输入法弹出时，隐藏底部购买栏
    ViewTreeObserver.OnGlobalLayoutListener activityListener=new ViewTreeObserver.OnGlobalLayoutListener() {
        // If the window is more than 100 pixels taller than the root layout, the soft keyboard is
        // assumed to be open, and the bottom purchase bar and its spacer are hidden. Otherwise
        // both are shown again.
        @Override
        public void onGlobalLayout() {
    	    if(key_word){
    		    if((activityRootView.getRootView().getHeight()-activityRootView.getHeight())>100){
    		    	buyticketBottomLayout.setVisibility(View.GONE);
    		    	nullLayout.setVisibility(View.GONE);
    		        return;
    		    }
    		    else{
    		    	buyticketBottomLayout.setVisibility(View.VISIBLE);
    		    	nullLayout.setVisibility(View.VISIBLE);
    		    }
    	    }
        	
        }
    };
	
}
