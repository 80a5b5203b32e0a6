/*
 * Sends one blocking request and either hands the reply text to a parser or wraps it in a map.
 * request builds the query from params in insertion order, leaving out the ispost marker, and uses
 * a 10 s connect timeout and a 20 s read timeout. It returns the UTF-8 body only for HTTP 200; any
 * other status or any exception gives null.
 */
package com.ixdaza.atp.util;

import android.util.Log;

import com.ixdaza.atp.xml.IXmlParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 同步请求服务器：带ispost参数时以表单POST（由此处编码），否则以GET（参数值由调用方预先编码）。
 * 失败时把null交给解析器；没有解析器时返回result和原文r0。
 */
public class HttpUtil {

	public static Object syncRequest(String url, LinkedHashMap<String, String> params, IXmlParser parser) {
		String body = request(url, params);
		if (parser != null) {
			// The parser always receives the raw body, null included, with a null second argument,
			// and its return value is passed back as is.
			return parser.parse(body, null);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", body == null ? "0" : "1");
		result.put("r0", body == null ? "" : body);
		return result;
	}

	private static String request(String url, LinkedHashMap<String, String> params) {
		HttpURLConnection conn = null;
		try {
			boolean isPost = params != null && params.containsKey("ispost");
			StringBuilder query = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (e.getKey().equals("ispost"))
						continue;
					String value = e.getValue() == null ? "" : e.getValue();
					if (query.length() > 0)
						query.append('&');
					// For example, {a=x y, ispost=1} posts "a=x+y", while without ispost, {a=x} on
					// a url that already holds "?" is sent as a GET with "&a=x" appended.
					query.append(e.getKey()).append('=').append(isPost ? URLEncoder.encode(value, "UTF-8") : value);
				}
			}
			if (!isPost && query.length() > 0)
				url += (url.contains("?") ? "&" : "?") + query;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (isPost) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(query.toString().getBytes("UTF-8"));
				os.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Collects every byte before decoding, so a multi-byte character is never split across
			// buffer reads.
			while ((n = is.read(buf)) > 0)
				bos.write(buf, 0, n);
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			Log.e("HttpUtil", "request error: " + url, e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
