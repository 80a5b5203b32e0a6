/*
 * Reads the optional title from the JSON extra once for both broadcast kinds. It then either
 * updates the shared unread count and returns, or builds the launch intent.
 */
package com.ixdaza.atp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixdaza.atp.MainActivity;
import com.ixdaza.atp.activity.notice.NoticeActivity;
import com.ixdaza.atp.cc.Global;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送通知：附加字段带title的是公告，其余为消息。收到消息时未读消息数加一；
 * 点击通知时公告打开公告页，消息打开应用进入消息中心
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean received = JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction());
		if (!received && !JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()))
			return;
		String title = "";
		try {
			String extra = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
			if (extra != null)
				title = new JSONObject(extra).optString("title");
		} catch (Exception e) {
			Log.e("MyReceiver", "extra error", e);
		}
		if (received) {
			if (title.equals(""))
				Global.getInstance().setMessageCnt(Global.getInstance().getMessageCnt() + 1);
			return;
		}
		Intent i = new Intent();
		if (!title.equals("")) {
			i.setClass(context, NoticeActivity.class);
			i.putExtra("title", title);
		} else {
			MainActivity.ispush = true;
			i.setClass(context, MainActivity.class);
		}
		// NEW_TASK is required because a receiver's Context is not an Activity, so the activity
		// starts in its own task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
