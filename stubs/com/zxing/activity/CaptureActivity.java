// Plain stand-in for the QR-code scanner screen (no camera here). It scans nothing: given the text in its
// intent's extra "result" (as a test supplies) it returns RESULT_OK with that "result", else it cancels.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra("result");
		if (text != null)
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
