/*
 * Independent static helpers with no shared state: hashing keys into file names, finding the
 * external app directory, parsing numbers and dates, URL encoding, checking phone and mail
 * formats, flattening XML replies, slowing ViewPager scrolls and splitting tennis scores.
 */
package com.ixdaza.atp.util;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 常用工具：缓存目录、地址哈希、编码、格式校验、比分拆分等
 */
public class Util {

	/** 地址或键的MD5（十六进制），用作缓存文件名 */
	public static String hashUrl(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			// Falls back to the decimal String.hashCode when MD5 or UTF-8 is unavailable, which
			// gives a shorter name.
			return String.valueOf(url.hashCode());
		}
	}

	/** 外部存储上的应用目录atp（以"/"结尾，StudentActivity的照片也存在这里），无法创建（存储不可用）时抛出IOException */
	public static String getCacheDir() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "atp");
		// Checked on every call, so a deleted directory is created again; mkdirs also creates any
		// missing parents.
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("can not create " + dir);
		return dir.getAbsolutePath() + "/";
	}

	public static boolean isNumber(String str) {
		if (str == null)
			return false;
		try {
			// Only text in int range counts: "12" passes, while " 12", "1.5" and "3000000000"
			// fail.
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static Date parseDate(String str) {
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String format : formats) {
			try {
				// Formats are tried longest first, because "yyyy-MM-dd" would also accept a string
				// with a time and drop the time; null comes back when none of them parse.
				return new SimpleDateFormat(format).parse(str);
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static String URLEncoder(String str) {
		if (str == null)
			return "";
		try {
			return java.net.URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			return str;
		}
	}

	/** 手机号：1开头的11位数字 */
	public static boolean checkMobilePhone(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	public static boolean checkMail(String mail) {
		return mail != null && mail.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/** 把返回的xml展开为 标签->文本（只取叶子元素） */
	public static Map<String, Object> xmlElements(String xml) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
		String tag = null;
		StringBuilder text = new StringBuilder();
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				// Tags are lowercased and used alone as keys, so a repeated tag keeps its last
				// text and nested names are not told apart. A parent's end tag adds nothing,
				// because tag was reset at the child's end.
				tag = parser.getName().toLowerCase();
				text.setLength(0);
			} else if (event == XmlPullParser.TEXT && tag != null) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_TAG) {
				if (tag != null)
					map.put(tag, text.toString().trim());
				tag = null;
			}
		}
		return map;
	}

	/** 设置ViewPager翻页动画的时长（毫秒） */
	public static void flySetViewPagerDuration(ViewPager viewPager, final int duration) {
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			// Swaps in a scroller through reflection, reusing ViewPager's own interpolator, so
			// every page scroll lasts duration; if a field is missing, only a log line is written.
			scroller.set(viewPager, new Scroller(viewPager.getContext(), (Interpolator) interpolator.get(null)) {
				@Override
				public void startScroll(int startX, int startY, int dx, int dy, int d) {
					super.startScroll(startX, startY, dx, dy, duration);
				}
			});
		} catch (Exception e) {
			Log.e("Util", "flySetViewPagerDuration", e);
		}
	}

	/**
	 * 比分拆分，比分串以胜者在前，如"6-4 3-6 7-6(5)"：player1/player2 各为
	 * [第一盘, 第二盘, 第三盘, 赢得盘数]
	 */
	public static Map<String, Object> ScoreFormat(String score, boolean isDouble) {
		String[] player1 = { "", "", "", "0" };
		String[] player2 = { "", "", "", "0" };
		int won1 = 0, won2 = 0, i = 0;
		// "6-4 3-6 7-6(5)" gives player1 6, 3, 7 and player2 4, 6, 6, with 2 and 1 sets won.
		// Parentheses and brackets are removed and only the first three sets are kept. A set that
		// is not numeric is stored but counts for neither player.
		for (String set : score.trim().split("[\\s,;]+")) {
			String[] games = set.replaceAll("\\(.*?\\)|\\[|\\]", "").split("[-:/]");
			if (games.length < 2 || i > 2)
				continue;
			player1[i] = games[0].trim();
			player2[i] = games[1].trim();
			if (isNumber(player1[i]) && isNumber(player2[i])) {
				if (Integer.parseInt(player1[i]) > Integer.parseInt(player2[i]))
					won1++;
				else
					won2++;
			}
			i++;
		}
		player1[3] = won1 + "";
		player2[3] = won2 + "";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("player1", player1);
		map.put("player2", player2);
		return map;
	}

	/** 全角字符转半角，避免TextView中文排版参差 */
	public static String filterChineseWord(String str) {
		if (str == null)
			return "";
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The ideographic space becomes a plain space, and full-width forms shift down by
			// 65248 to ASCII: full-width 'Ａ' (65313) becomes 'A' (65).
			if (c[i] == 12288)
				c[i] = ' ';
			else if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
}
