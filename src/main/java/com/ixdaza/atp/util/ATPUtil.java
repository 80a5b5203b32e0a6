/*
 * Creates Baidu location clients and wraps HTML fragments into full pages for WebViews. Every
 * format method goes through page, which adds the UTF-8 meta tag, a device-width viewport that
 * cannot be zoomed and base styles. The caller's CSS is appended after the base rules, so it
 * overrides them.
 */
package com.ixdaza.atp.util;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.ixdaza.atp.service.ATPLocationListener;

/**
 * 定位客户端和网页内容的包装
 */
public class ATPUtil {

	/** 百度定位客户端，定位结果由ATPLocationListener写入Global的坐标 */
	public static LocationClient getBaiduLocationClient(Context context) {
		// Each call builds a new client and listener pair, and the listener is given the client
		// before it is registered; nothing here starts the client.
		LocationClient client = new LocationClient(context);
		ATPLocationListener listener = new ATPLocationListener();
		listener.setLocationClient(client);
		client.registerLocationListener(listener);
		return client;
	}

	private static String page(String css, String body) {
		return "<!DOCTYPE html><html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>"
				+ "<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no'/>"
				+ "<style>body{margin:0;padding:8px;background:#EEEEEE;color:#333;font-size:15px;line-height:1.6;word-wrap:break-word;}"
				+ "img{max-width:100%;height:auto;}" + css + "</style></head><body>" + body + "</body></html>";
	}

	public static String formatHtmlData(String data) {
		return page(".content-wrap{width:100%;}.content{padding:4px;}", data);
	}

	public static String formatHtmlDataClub(String data) {
		// Club pages add styles for the title, divider, description, date, tips, and centered
		// activity and check-in blocks, which the body HTML picks up through these class names.
		return page(".content-wrap{width:100%;}.content{padding:4px;}.title{font-size:18px;font-weight:bold;color:#000;}"
				+ ".lin{border-top:1px solid #CCC;margin:6px 0;}.desc,.date{color:#8C8C8C;font-size:12px;}.contents{margin:8px 0;}"
				+ ".tips{color:#EB6100;font-size:13px;}.activities,.checkin{text-align:center;margin:10px 0;}", data);
	}

	public static String formatInteractionHtmlData(String data) {
		return page("", data);
	}

	public static String formatHtmlDataForNews(String data) {
		return page("", data);
	}

	public static String formatHtmlDataNewVideoDetails(String data) {
		return page("video{max-width:100%;}", data);
	}
}
