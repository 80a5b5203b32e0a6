/*
 * Writes each text field and then each file, streamed in 8 KB chunks, as parts split by a
 * clock-based boundary, then closes the body. The reply is read only on HTTP 200, and any other
 * code throws IOException. The connection must not be connected or written to yet, because this
 * method sets POST and the headers itself.
 */
package com.ixdaza.atp.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * multipart/form-data POST of text fields and files on a connection the caller opened, so the
 * caller can disconnect it to cancel. Returns the reply body (UTF-8).
 */
public class PostFile {
	public static String post(String actionUrl, Map<String, String> params,
			Map<String, File> files, HttpURLConnection conn) throws IOException {
		if (conn == null) {
			throw new IOException("no connection to " + actionUrl);
		}
		// The boundary is fixed before the headers, so Content-Type and every part delimiter use
		// the same value.
		String boundary = "----atp" + System.currentTimeMillis();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (Map.Entry<String, String> e : params.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n")
					.getBytes("UTF-8"));
		}
		byte[] buffer = new byte[8192];
		for (Map.Entry<String, File> e : files.entrySet()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
					+ "\"; filename=\"" + e.getValue().getName()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(e.getValue());
			try {
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The closing delimiter adds "--" after the boundary to end the multipart body.
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.flush();
		out.close();

		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " from " + actionUrl);
		}
		// The upload buffer is reused, and the reply is decoded only after all its bytes have
		// arrived.
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return body.toString("UTF-8");
	}
}
