/*
 * Base pull parser for the app's XML responses: it checks the response header and flattens the
 * children of one body element into a string map. parse reads every tag once and passes each start
 * and end tag to parseHead first; a header failure returns parseHead's map at once. The header and
 * body flags are fields, so parse clears them at the start. The subclasses call the same parseHead
 * with these shared flags.
 */
package com.ixdaza.atp.xml;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SimpleKeyValueXmlParser implements IXmlParser{
	boolean isHeadParsing = false;
	boolean isResponseSuccess = false;
	boolean isParsingBody = false;
	/**
	 * Compared with the lowercased tag name using equals, so only a lowercase key can match.
	 */
	String key = "body";

	public void setKey(String key){
		this.key = key;
	}
	@Override
	public Object parse(String xmlStr, Handler hanlder) {
		Map<String,String> resultMap = new HashMap<String,String>();
		// Cleared on each call because parseHead skips its checks once isResponseSuccess is set.
		isHeadParsing = isResponseSuccess = isParsingBody = false;
		try {

			// A null xmlStr throws here inside the try, so it ends as the failure map rather than
			// as an exception.
			InputStream inputStream = new ByteArrayInputStream(
					xmlStr.getBytes());
			// 获取XmlPullParserFactory实例
			XmlPullParserFactory pullFactory = XmlPullParserFactory
					.newInstance();
			// 获得XmlPullParser解析器
			XmlPullParser xmlPullParser = pullFactory.newPullParser();

			// 通过XmlPullParser的setInput()方法输入解析文件

			xmlPullParser.setInput(inputStream, "UTF-8");
			// 得到当前事件代码
			int eventType = xmlPullParser.getEventType();
			// 通过一个循环解析所有标签，直到END_DOCUMENT
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// 通过一个switch语句，根据事件类型通过if语句判断其相应的标签
				// 然后用相应的处理方法进行处理获得值
				eventType = xmlPullParser.next();
				String localName = "";
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:
					localName = xmlPullParser.getName().toLowerCase();
					Map<String,String> tmpMap = parseHead(eventType, localName,
							xmlPullParser);
					
					if (tmpMap != null) {
						return tmpMap;
					}
					if(localName.equals(key)){
						isParsingBody = true;
					}
					
					// The body element's own start tag is excluded because nextText on a tag with
					// child elements throws.
					if (isParsingBody && !localName.equals(key)) {
						resultMap.put(localName,
								xmlPullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG: 
					localName = xmlPullParser.getName().toLowerCase();
					parseHead(eventType, localName,
							xmlPullParser);
					
					if(localName.equals(key)){
						isParsingBody = false;
					}
					break;
				default:
					break;
				}

			}
			resultMap.put("result", "1");
			resultMap.put("msg", "消息处理成功");
		} catch (Exception e) {
			resultMap.put("result", "0");
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
		}
		
		return resultMap;
		
	}
	
	/**
	 * Reads the <result> header. A <flag> of "0" marks success, and a <msg> inside <result> before
	 * success returns {result=0, msg=text}; otherwise the method returns null. After success and
	 * </result>, it does nothing, so later <msg> tags in the body stay data. Example:
	 * <result><flag>1</flag><msg>busy</msg></result> returns {result=0, msg=busy}, and with flag 0
	 * it returns null. A <msg> placed before <flag> is reported as failure whatever the flag says.
	 */
	protected Map<String,String> parseHead(int eventType, String localName,
			XmlPullParser xmlPullParser) throws XmlPullParserException,
			IOException {
		Map<String,String> resultMap = null;
		if (!isResponseSuccess || isHeadParsing) {
			if (eventType == XmlPullParser.START_TAG) {
				if (localName.equalsIgnoreCase("result")) {
					isHeadParsing = true;
				}
				if (isHeadParsing && localName.equalsIgnoreCase("flag")) {
					if (xmlPullParser.nextText().equals("0")) {
						isResponseSuccess = true;
					}

				}
				if (isHeadParsing && !isResponseSuccess
						&& localName.equalsIgnoreCase("msg")) {
					
					resultMap = new HashMap<String,String>();
					resultMap.put("result", "0");
					resultMap.put("msg", xmlPullParser.nextText());
					
				}
			}
			// End tags always yield null; callers pass them in only so that isHeadParsing is
			// cleared.
			if (eventType == XmlPullParser.END_TAG) {
				if (localName.equalsIgnoreCase("result")) {
					isHeadParsing = false;
				}
			}
		}
		return resultMap;
	}
}
