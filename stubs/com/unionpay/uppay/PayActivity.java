// Plain stand-in for the payment plugin's screen: it pays nothing and at once returns RESULT_OK with
// pay_result set to UPPayAssistEx's answer ("cancel" unless a test set another).
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unionpay.UPPayAssistEx;

public class PayActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK, new Intent().putExtra("pay_result", UPPayAssistEx.getAnswer()));
		finish();
	}
}
