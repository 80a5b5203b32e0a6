/*
 * Parses an order-detail XML response into a details map. The leaf children of the details element
 * become flat entries, and its params/param section becomes a list of maps under params. Each tag
 * first passes through the inherited parseHead, and a non-null map from it is returned at once as
 * the whole result. Three flags track whether the parser is inside details, params and a single
 * param; together they decide which map a leaf's text goes to.
 */
package com.ixdaza.atp.xml;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 查询用户订单详情的解析器
 */
public class QueryMyOrderDetailsXmlParser extends SimpleKeyValueXmlParser{

	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	boolean isParsingParam = false;
	boolean isParsingParams = false;

	String listKey = "";
	String oneKey = "";
	Map<String, Object> oneKeyMap = new HashMap<String, Object>();

	public void setKey(String listKey, String oneKey) {
		this.listKey = listKey;
		this.oneKey = oneKey;
	}

	@Override
	public Object parse(String xml, Handler hanlder) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			if (xml == null) {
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
			List<Map<String, Object>> paramList = null;
			Map<String, Object> paramItem = null;
			// 通过循环，一条一条的读取记录，知道文档结束
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xmlPullParser.next();
				// 判断当前的事件类型
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String localName = xmlPullParser.getName().toLowerCase();
					Map<String, String> tmpMap = parseHead(eventType,
							localName, xmlPullParser);
					if (tmpMap != null) {
						return tmpMap;
					}
					if (isParsingOneKey) {
						if (localName.equalsIgnoreCase("params")) {
							isParsingParams = true;
							paramList = new ArrayList<Map<String, Object>>();
							// continue restarts the while loop, skipping the details check and the
							// param-field step below, so the params and param tags are never read
							// as text.
							continue;
						} else if (localName.equalsIgnoreCase("param")) {
							isParsingParam = true;
							paramItem = new HashMap<String, Object>();
							continue;
						} else if (!isParsingParam && !isParsingParams)
							oneKeyMap.put(localName, xmlPullParser.nextText());
					}
					// The flag is raised after the branch above, so the details tag itself is not
					// read with nextText.
					if (localName.equalsIgnoreCase("details")) {
						isParsingOneKey = true;
					}
					// A leaf goes to paramItem only while both params and param are open. The
					// branch above keeps those same leaves out of oneKeyMap, so each leaf lands in
					// exactly one map.
					if(isParsingParam && isParsingParams && paramItem != null) 
						paramItem.put(localName, xmlPullParser.nextText());
					break;
				case XmlPullParser.END_TAG:
					localName = xmlPullParser.getName().toLowerCase();
					parseHead(eventType, localName, xmlPullParser);
					// paramList is stored under "params" when details closes. It is null if no
					// params element appeared. For
					// <details><id>7</id><params><param><k>a</k></param></params></details> the
					// result is details={id=7, params=[{k=a}]}.
					if (localName.equalsIgnoreCase("details")) {
						isParsingOneKey = false;
						oneKeyMap.put("params", paramList);
					}
					if(localName.equalsIgnoreCase("param")) {
						isParsingParam = false;
						// paramList is created only by a params tag inside details, so a param has
						// to sit there for this add to have a list.
						paramList.add(paramItem);
					}
					if(localName.equalsIgnoreCase("params")) {
						isParsingParams = false;
					}
					break;
				}
			}
			// details is set on success even when no details element appeared.
			resultMap.put("details", oneKeyMap);
			resultMap.put("result", "1");
			resultMap.put("msg", "消息处理成功");
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", "0");
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
		}
		return resultMap;
	}
}
