package com.ixdaza.atp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.activity.notice.NoticeActivity;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 点击推送通知：附加字段带title的是公告，打开公告页；其余为消息，打开应用进入消息中心
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()))
			return;
		String title = "";
		try {
			String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			if (extra != null)
				title = new JSONObject(extra).optString("title");
		} catch (Exception e) {
			Log.e("MyReceiver", "extra error", e);
		}
		Intent i = new Intent();
		if (!title.equals("")) {
			i.setClass(context, NoticeActivity.class);
			i.putExtra("title", title);
		} else {
			MainActivity.ispush = true;
			i.setClass(context, MainActivity.class);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
