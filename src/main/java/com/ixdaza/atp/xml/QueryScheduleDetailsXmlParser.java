/*
 * Parses a schedule-detail XML reply into "list", "details", "result" and "msg". Each item element
 * becomes a map of its leaf children in "list". Top-level id and score go into "details". The
 * player1 and player2 maps are gathered into a list that is stored under "details" as "players"
 * when player2 closes. The isParsingListItem and isPlayer flags decide whether a leaf belongs to
 * details, the current item or the current player.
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

public class QueryScheduleDetailsXmlParser extends SimpleKeyValueXmlParser {
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	String listKey="";
	String oneKey="";
	Map<String,Object> oneKeyMap=new HashMap<String, Object>();
	public void setKey(String listKey,String oneKey){
		this.listKey=listKey;
		this.oneKey=oneKey;
	}
	boolean isPlayer =false;
	@Override
	public Object parse(String xmlStr, Handler hanlder) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		if (xmlStr == null) {
			resultMap.put("result", "0");
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
			return resultMap;
		}
		
		try {
			// The details map and the flags are reset on each call, so a reused parser starts
			// empty.
			oneKeyMap = new HashMap<String, Object>();
			isParsingListItem = isPlayer = false;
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
					Map<String, String> tmpMap = parseHead(eventType, localName, xmlPullParser);
					if (tmpMap != null) {
						return tmpMap;
					}
					
					// id and score go to details only outside an item or player, whose own
					// children they are otherwise.
					if(localName.equalsIgnoreCase("id") && !isParsingListItem && !isPlayer){
						oneKeyMap.put("id", xmlPullParser.nextText());
						
					}
					if(localName.equalsIgnoreCase("score") && !isParsingListItem && !isPlayer){
						oneKeyMap.put("score", xmlPullParser.nextText());
					}
					
					// The break skips the checks below, so the item tag itself is not stored as a
					// field.
					if (localName.equalsIgnoreCase("item") ) {
						isParsingListItem = true;
						item = new HashMap<String, Object>();
						break;
					}
					if (isParsingListItem && item != null) {
						
						
						item.put(localName, xmlPullParser.nextText());
						
						
					}
					// A player tag only opens a new map and then breaks, so the tag's name is not
					// stored. Only player1 starts a new players list.
					if (localName.equalsIgnoreCase("player1")) {
						isPlayer = true ;
						playerMaps=new HashMap<String, Object>();
						listItem=new ArrayList<Map<String,Object>>();
						break;
					}
					if (localName.equalsIgnoreCase("player2")) {
						isPlayer = true ;
						playerMaps=new HashMap<String, Object>();
						break;
					}

					// Each child tag of a player is read as leaf text into that player's map.
					if (isPlayer && playerMaps != null) {
						
						
						playerMaps.put(localName, xmlPullParser.nextText());
						
						
					}
					
					
					break;
				case XmlPullParser.END_TAG:
					// 获取事件标记名
					localName = xmlPullParser.getName().toLowerCase();
					
					parseHead(eventType, localName, xmlPullParser);
					if (localName.equalsIgnoreCase("player1")) {
						isPlayer = false;
						listItem.add(playerMaps);
					}
					// Example: <player1><n>A</n></player1><player2><n>B</n></player2> sets details
					// to include players=[{n=A},{n=B}].
					if (localName.equalsIgnoreCase("player2")) {
						isPlayer = false;
						listItem.add(playerMaps);
						oneKeyMap.put("players", listItem);
					}
					if (localName.equalsIgnoreCase("item")) {
						isParsingListItem = false;
						list.add(item);
					}
					break;
				}
			}
			// "details" is always present on success. It is empty when the reply has no top-level
			// id, score or players.
			resultMap.put("list", list);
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
