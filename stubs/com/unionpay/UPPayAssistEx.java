// Plain stand-in for the bank-card payment plugin (no payment here). startPay opens PayActivity for a
// result, which answers pay_result "cancel": nothing is ever paid. Only a test's own call to
// setAnswerForTests may make it answer something else, e.g. "success" or "fail".
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {
	private static final int REQUEST_CODE = 10;

	private static String answer = "cancel";

	/** Starts the payment of the transaction number tn; 0 means the plugin was started. */
	public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra("tn", tn);
		intent.putExtra("mode", mode);
		activity.startActivityForResult(intent, REQUEST_CODE);
		return 0;
	}

	/** The plugin is never missing here (startPay never returns -1 or 2), so there is nothing to install. */
	public static void installUPPayPlugin(Context context) {
	}

	/** For tests only: the pay_result the next payment answers. */
	public static void setAnswerForTests(String payResult) {
		answer = payResult;
	}

	/** The answer PayActivity gives; a test's answer holds for that one payment, then it is unpaid again. */
	public static String getAnswer() {
		String given = answer;
		answer = "cancel";
		return given;
	}
}
