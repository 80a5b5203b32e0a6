/*
 * Parses an order-query XML reply into a map with a "result" code ("1" on success, "0" on
 * failure), a "msg" text, a "list" of per-order maps and, when oneKey is set, a map of that
 * element's leaf children. Tags are read with a pull parser in one pass. Field flags record which
 * container is open: order, params or param. Leaf text is routed to the order map, the current
 * param map or oneKeyMap. Any exception, including one thrown by nextText on a non-leaf element,
 * produces the "0" failure result.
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

public class QueryMyOrderXmlParser extends SimpleKeyValueXmlParser {
	/**
	 * These flags and oneKeyMap are instance fields that parse never resets, so they keep their
	 * values from one parse call to the next on the same parser.
	 */
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	boolean isParsingParam =false;
	boolean isParsingParams=false;
	String listKey="";
	String oneKey="";
	Map<String,String> oneKeyMap=new HashMap<String, String>();
	/**
	 * oneKey names the element whose leaf children are collected into oneKeyMap. An empty oneKey
	 * disables that collection and keeps the entry out of the result.
	 */
	public void setKey(String listKey,String oneKey){
		this.listKey=listKey;
		this.oneKey=oneKey;
	}
	@Override
	public Object parse(String xmlStr, Handler hanlder) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// A null reply is reported as a connection failure without parsing.
		if (xmlStr == null) {
			resultMap.put("result", "0");
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
			return resultMap;
		}

		try {
			InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes());
			XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			// 现在准备读取InputStream流，设置编码为UTF-8.
			xmlPullParser.setInput(inputStream, "UTF-8");
			// 返回当前事件类型
			int eventType = xmlPullParser.getEventType();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> paramList = null;
			Map<String, Object> paramItem=null;
			Map<String, Object> item = null;
			// 数据没有结束就一直解析
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xmlPullParser.next();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 获取事件标记名
					String localName = xmlPullParser.getName().toLowerCase();
					// A non-null map from parseHead replaces the whole result and ends parsing at
					// once.
					Map<String, String> tmpMap = parseHead(eventType, localName, xmlPullParser);
					if (tmpMap != null) {
						resultMap = (Map<String, Object>) (Map) tmpMap;

						return resultMap;
					}
					//解析订单详细信息
					if(isParsingOneKey){
						
						// nextText reads a leaf's text and leaves the parser on that leaf's end
						// tag, so the END_TAG case never sees it. The oneKey tag itself is not
						// stored, because the flag is set only after this check.
						oneKeyMap.put(localName, xmlPullParser.nextText());
					}
					// 解析订单详细信息
					if (localName.equalsIgnoreCase(oneKey) && !oneKey.equals("")) {
						isParsingOneKey = true;
						
					}
					//解析订单信息
					if (isParsingListItem && item != null) {
						// params and param only open containers. A tag is stored as an order field
						// only when no params block is open.
						if (localName.equalsIgnoreCase("params")) {
							isParsingParams = true;
							paramList = new ArrayList<Map<String, Object>>();
						}else if(localName.equalsIgnoreCase("param")){
							isParsingParam =true;
							paramItem=new HashMap<String, Object>();
							
						}else if(!isParsingParam && !isParsingParams){
							item.put(localName, xmlPullParser.nextText());
						}

					}
					// Inside a param, every child tag is stored as text; the param tag itself is
					// skipped because it only opened paramItem.
					if(isParsingListItem && isParsingParam && isParsingParams && paramItem != null){
						
						if(!localName.equalsIgnoreCase("param")){
							
							paramItem.put(localName, xmlPullParser.nextText());
						}
					}
					
					// The order flag is set after the checks above, so the order tag itself is
					// never stored as a field of its own map.
					if (localName.equalsIgnoreCase("order")) {
						isParsingListItem = true;
						item = new HashMap<String, Object>();
					}

					break;
				case XmlPullParser.END_TAG:
					// 获取事件标记名
					localName = xmlPullParser.getName().toLowerCase();

					parseHead(eventType, localName, xmlPullParser);
					if (localName.equalsIgnoreCase(oneKey) ) {
						isParsingOneKey = false;
					}
					if (localName.equalsIgnoreCase("order")) {
						isParsingListItem = false;
						// Example:
						// <order><no>5</no><params><param><k>a</k></param></params></order> yields
						// the list entry {no=5, params=[{k=a}]}.
						list.add(item);

						item = null;
					}
					if(localName.equalsIgnoreCase("param")){
						isParsingParam = false;
						paramList.add(paramItem);
					}
					if(localName.equalsIgnoreCase("params")){
						isParsingParams=false;
						item.put("params", paramList);
					}
					break;
				}
			}
			resultMap.put("list", list);
			if (oneKey != null && !oneKey.equals("")) {
				resultMap.put(oneKey.toLowerCase(), oneKeyMap);
			}
			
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
