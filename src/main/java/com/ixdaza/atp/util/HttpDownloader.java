/*
 * Downloads a URL to a file in the app cache directory and reports progress through an optional
 * Handler. download returns the saved path, or an empty string on failure. The message what codes
 * are -1 for an error, 0 for the start with the content length in arg1, 1 for progress, 2 for
 * finished and -2 for stopped; the last three carry the bytes read in arg1. setStop ends the read
 * loop after the current chunk, and the partial file is then deleted.
 */
package com.ixdaza.atp.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader {

	String savedPath;
	/**
	 * A progress message goes out once per 500 reads, which with full 128-byte reads is about
	 * every 64,000 bytes. The counter is a field, so it carries over between calls on the same
	 * instance.
	 */
	int MSG_SEND_FREQUENCY = 500;
	int msg_send_count = 0;
	boolean stop = false;
	public String download(String strUrl, String description, Handler handler) {
		Log.d(toString(), "DownloadUrl:" + strUrl);
		if (!URLUtil.isNetworkUrl(strUrl)) {
			sendMsg(handler, -1);
			return "";
		}

		FileOutputStream fos = null;
		InputStream is = null;

		if (description == null) {
			description = "";
		}
		if (description == "") {
			// With no description the file name is the text after the last slash, so a URL ending
			// in /img/b.jpg is saved as b.jpg.
			description = strUrl.substring(strUrl.lastIndexOf("/") + 1);
		}

		try {

			savedPath = Util.getCacheDir() + description;
		} catch (IOException e) {
			sendMsg(handler, -1);
			return "";
		}
		int downloadLen = 0;
		try {
			URL myURL = new URL(strUrl);
			URLConnection conn = myURL.openConnection();
			conn.connect();

			sendMsg(handler, 0, conn.getContentLength());

			is = conn.getInputStream();
			if (is == null) {
				throw new RuntimeException("Stream is null");
			}
			File myTempFile = new File(savedPath);
			if (!myTempFile.exists()) {
				myTempFile.createNewFile();
			}
			fos = new FileOutputStream(myTempFile);
			byte buf[] = new byte[128];
			do {
				int numread = is.read(buf);
				if (numread <= 0) {
					break;
				} else {
					downloadLen += numread;
					msg_send_count++;

					if (msg_send_count >= MSG_SEND_FREQUENCY) {
						msg_send_count = 0;
						sendMsg(handler, 1, downloadLen);
					}

				}
				fos.write(buf, 0, numread);
			} while (!stop);

		} catch (Exception e) {
			sendMsg(handler, -1);
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception ee) {
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ee) {
			}

			// 下载被中止时删除未完成的文件
			if (stop) {

				File file = new File(savedPath);
				if (file.exists()) {
					file.delete();
				}

			}
		}

		// download never clears stop, so after setStop(true) later calls also end as stopped until
		// setStop(false) is called.
		if (!stop) {
			sendMsg(handler, 2, downloadLen);
		} else {
			sendMsg(handler, -2, downloadLen);
		}
		return savedPath;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public String getSavedPath(){
		return this.savedPath;
	}
	
	private void sendMsg(Handler handler, int what, int arg1) {

		if (handler == null)
			return;
		Message m = new Message();
		m.what = what;

		m.arg1 = arg1;
		handler.sendMessage(m);

	}

	private void sendMsg(Handler handler, int what) {
		sendMsg(handler, what, 0);
	}

}
