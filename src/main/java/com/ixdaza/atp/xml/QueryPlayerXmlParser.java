/*
 * Parses a player-query XML reply into a map with "result", "msg", "list" and, when oneKey is set,
 * a map of that element's leaf children. A player1 element starts a new list and its own map. A
 * player2 element starts another map. When player2 closes, both maps go into the entry
 * {maps=[player1 map, player2 map]}, which is appended to "list". Child tags inside a player are
 * read as text with nextText.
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

public class QueryPlayerXmlParser extends SimpleKeyValueXmlParser {
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	String listKey="";
	String oneKey="";
	Map<String,String> oneKeyMap=new HashMap<String, String>();
	public void setKey(String listKey,String oneKey){
		this.listKey=listKey;
		this.oneKey=oneKey;
	}
	@Override
	public Object parse(String xmlStr, Handler hanlder) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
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
			List<Map<String, Object>> listItem = null;
			Map<String, Object> playerMaps = null;
			Map<String, Object> item = null;
			// 数据没有结束就一直解析
			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = xmlPullParser.next();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 获取事件标记名
					String localName = xmlPullParser.getName().toLowerCase();
					// A non-null map from parseHead is returned as the whole result.
					Map<String, String> tmpMap = parseHead(eventType, localName, xmlPullParser);
					if (tmpMap != null) {
						return tmpMap;
					}
					//解析球员详细信息
					if(isParsingOneKey){
						
						oneKeyMap.put(localName, xmlPullParser.nextText());
					}
					// 解析球员详细信息
					if (localName.equalsIgnoreCase(oneKey) && !oneKey.equals("")) {
						isParsingOneKey = true;
						
					}
					// While a player is open, every child tag is taken as a leaf and stored under
					// its lower-cased name.
					if (isParsingListItem && item != null) {

	
							item.put(localName, xmlPullParser.nextText());
						

					}
					// player1 must come before player2, because only player1 creates listItem, and
					// the player2 end tag adds to it.
					if (localName.equalsIgnoreCase("player1")) {
						isParsingListItem = true;
						item = new HashMap<String, Object>();
						listItem=new ArrayList<Map<String,Object>>();
					}
					if (localName.equalsIgnoreCase("player2")) {
						isParsingListItem = true;
						item = new HashMap<String, Object>();
						playerMaps=new HashMap<String, Object>();
					}

					
					
					break;
				case XmlPullParser.END_TAG:
					// 获取事件标记名
					localName = xmlPullParser.getName().toLowerCase();

					parseHead(eventType, localName, xmlPullParser);
					if (localName.equalsIgnoreCase(oneKey) ) {
						isParsingOneKey = false;
					}
					if (localName.equalsIgnoreCase("player1")) {
						isParsingListItem = false;
						listItem.add(item);
					}
					// Example: <player1><n>A</n></player1><player2><n>B</n></player2> adds
					// {maps=[{n=A},{n=B}]} to the list.
					if (localName.equalsIgnoreCase("player2")) {
						isParsingListItem = false;
						listItem.add(item);
						playerMaps.put("maps", listItem);
						list.add(playerMaps);
					}
					
					break;
				}
			}
			// "list" holds one entry per player2 end tag. The oneKey map is added only when a key
			// was set.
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
