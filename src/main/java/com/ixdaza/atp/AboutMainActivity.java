/*
 * Fills the about screen with the app's label and version name and gives it a back button that
 * finishes the activity, while resume and pause are reported to the Umeng analytics agent.
 */
package com.ixdaza.atp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * 关于：应用名称和版本
 */
public class AboutMainActivity extends Activity {
	private AboutMainActivity mySelf = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_main);

		Button reback = (Button) findViewById(R.id.reback_btn);
		reback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mySelf.finish();
			}
		});

		// Stays empty if the package lookup throws, so the screen then shows the prefix with
		// nothing after it.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		((TextView) findViewById(R.id.about_name)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.about_version)).setText("版本：" + version);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
