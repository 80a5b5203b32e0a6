/*
 * Collects the leaf children of each result element in an XML response into a details map and
 * returns that map on its own. Unlike its siblings, it keys on the fixed tag name result and does
 * not call parseHead. On a null string or a parse error, it returns result "0" with the network
 * message instead.
 */
package com.ixdaza.atp.xml;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 查询用户信息的解析器
 */
public class QueryBindWeiboXmlParser extends SimpleKeyValueXmlParser{
	
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	boolean isPlayer = false;
	
	String listKey = "";
	String oneKey = "";
	
	/**
	 * oneKeyMap is a field, made anew by each parse, so no entries of an earlier call remain.
	 */
	Map<String,Object> oneKeyMap = new HashMap<String,Object>();

	public void setKey(String listKey, String oneKey) {
		this.listKey = listKey;
		this.oneKey = oneKey;
	}

	@Override
	public Object parse(String xml,Handler hanlder) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		oneKeyMap = new HashMap<String,Object>();
		try {
			if(xml==null){
				resultMap.put("result", "0");
				resultMap.put("msg", "网络连接失败，请检查一下网络设置");
				return resultMap;
			}
			InputStream inStream = new ByteArrayInputStream(xml.getBytes());
			XmlPullParserFactory pullFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			// 设置要解析的xml
			xmlPullParser.setInput(inStream, "UTF-8");
			// 获取当前的事件类型
			int eventType = xmlPullParser.getEventType();
			// 通过循环，一条一条的读取记录，知道文档结束
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xmlPullParser.next();
				// 判断当前的事件类型
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String localName = xmlPullParser.getName().toLowerCase();
					if (isParsingOneKey)
						oneKeyMap.put(localName, xmlPullParser.nextText());
					// The flag is raised after the check above, so the result tag itself is not
					// read as text. For example, <result><uid>9</uid></result> gives
					// details={uid=9}, and a repeated child name overwrites the earlier value.
					if (localName.equalsIgnoreCase("result")) 
						isParsingOneKey = true;
					
					break;
				case XmlPullParser.END_TAG:
					localName = xmlPullParser.getName().toLowerCase();
					if (localName.equalsIgnoreCase("result"))
						isParsingOneKey = false;
					break;
				}
			}
			// On success the map holds only details; result and msg are set only on the null and
			// error paths.
			resultMap.put("details", oneKeyMap);
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", "0");
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
		}
		return resultMap;
	}
}
