/*
 * Parses a list of checktable records into a result map; each record has flat fields plus two
 * nested player groups. Every tag first goes through the inherited parseHead, and a non-null map
 * from it is returned at once. Inside a checktable, leaf children go into the record until player1
 * or player2 opens. From then until that player closes, leaf children go into a per-player map
 * instead. Both player maps are gathered in a list, which is stored in the record under maps when
 * player2 closes. An optional oneKey group, named through setKey, is collected as a flat map.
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
 * 解析checktable列表（含player1、player2）的解析器
 */
public class QueryCheckTableXmlParser extends SimpleKeyValueXmlParser{
	
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	boolean isPlayerItem = false;
	
	String listKey = "";
	String oneKey = "";
	
	/**
	 * oneKeyMap is a field, made afresh for each response.
	 */
	Map<String,String> oneKeyMap = new HashMap<String,String>();

	public void setKey(String listKey, String oneKey) {
		this.listKey = listKey;
		this.oneKey = oneKey;
	}

	@Override
	public Object parse(String xml,Handler hanlder) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		try {
			if(xml==null){
				resultMap.put("result", "0");
				resultMap.put("msg", "网络连接失败，请检查一下网络设置");
				return resultMap;
			}
			oneKeyMap = new HashMap<String,String>();
			// The flags are reset here, after the null check, so a response that stopped
			// mid-record does not leave this one in record or player mode.
			isParsingListItem = isParsingOneKey = isPlayerItem = false;
			InputStream inStream = new ByteArrayInputStream(xml.getBytes());
			XmlPullParserFactory pullFactory = XmlPullParserFactory
					.newInstance();
			XmlPullParser xmlPullParser = pullFactory.newPullParser();
			// 设置要解析的xml
			xmlPullParser.setInput(inStream, "UTF-8");
			// 获取当前的事件类型
			int eventType = xmlPullParser.getEventType();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> listItem = null;
			Map<String, Object> playerMaps = null;
			Map<String, Object> item = null;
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
					if (tmpMap != null)
						return tmpMap;
					if (isParsingOneKey)
						oneKeyMap.put(localName, xmlPullParser.nextText());
					if (localName.equalsIgnoreCase(oneKey)
							&& !oneKey.equals(""))
						isParsingOneKey = true;
					if (isParsingListItem && item != null) {
						// player1 starts a fresh list of player maps, and player2 reuses that
						// list. So player1 must come before player2 in a checktable; otherwise the
						// add on close throws and the catch turns the whole response into result
						// "0".
						if (localName.equalsIgnoreCase("player1")) {
							isPlayerItem = true;
							playerMaps = new HashMap<String, Object>();
							listItem = new ArrayList<Map<String, Object>>();
						} else if (localName.equalsIgnoreCase("player2")) {
							isPlayerItem = true;
							playerMaps = new HashMap<String, Object>();
						} else if(!isPlayerItem)
							item.put(localName, xmlPullParser.nextText());
					}
					// A leaf inside a player lands here and never in the record, because the
					// record branch above needs isPlayerItem to be false. The player tags
					// themselves are excluded so they are not read as text.
					if (isParsingListItem && isPlayerItem
							&& playerMaps != null && !localName.equalsIgnoreCase("player1")
							&& !localName.equalsIgnoreCase("player2"))
						playerMaps.put(localName, xmlPullParser.nextText());
					// The flag is set last, so the checktable tag itself is not read with
					// nextText.
					if (localName.equalsIgnoreCase("checktable")) {
						isParsingListItem = true;
						item = new HashMap<String, Object>();
					}
					break;
				case XmlPullParser.END_TAG:
					localName = xmlPullParser.getName().toLowerCase();
					parseHead(eventType, localName, xmlPullParser);
					if (localName.equalsIgnoreCase(oneKey))
						isParsingOneKey = false;
					if (localName.equalsIgnoreCase("checktable")) {
						isParsingListItem = false;
						list.add(item);
						item = null;
					}
					if (localName.equalsIgnoreCase("player1")) {
						isPlayerItem = false;
						listItem.add(playerMaps);
					}
					if (localName.equalsIgnoreCase("player2")) {
						isPlayerItem = false;
						listItem.add(playerMaps);
						// For example,
						// <checktable><id>3</id><player1><name>A</name></player1><player2><name>B</name></player2></checktable>
						// yields {id=3, maps=[{name=A}, {name=B}]}. A record with no player2 gets
						// no maps key.
						item.put("maps", listItem);
					}
					break;
				}
			}
			// list holds one map per checktable, in document order, and is empty when none
			// appeared.
			resultMap.put("list", list);
			if (oneKey != null && !oneKey.equals(""))
				resultMap.put(oneKey.toLowerCase(), oneKeyMap);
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
