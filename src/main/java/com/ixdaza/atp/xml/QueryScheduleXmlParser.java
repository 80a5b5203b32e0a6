/*
 * Parses a schedule XML reply into a map with "result", "msg" and a "list" of game maps. Each game
 * map holds the game's leaf fields and, from its details element, an "items" list. Each item is a
 * map of its leaf fields, with nested player1 and player2 maps. Four flags track which container
 * is open: game, details, item and player. Each leaf is sent with nextText to the innermost map.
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

public class QueryScheduleXmlParser extends SimpleKeyValueXmlParser {
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	boolean isPlayerItem =false;
	boolean isDetailsItem=false;
	boolean isPlayerListItem=false;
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
			Map<String, Object> detailItem=null;
			Map<String, Object> gameItem =null;
			Map<String, Object> playerMaps=null;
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
					//解析赛程信息
					if (isParsingListItem && gameItem != null) {
						if (localName.equalsIgnoreCase("details") ) {
							isDetailsItem = true;
							listItem = new ArrayList<Map<String, Object>>();
							break;
						}else if(localName.equalsIgnoreCase("item")){
							isPlayerItem =true;
							detailItem=new HashMap<String, Object>();
							break;
						}else if(localName.equalsIgnoreCase("player1")){
							isPlayerListItem=true;
							playerMaps=new HashMap<String, Object>();
							break;
						}else if(localName.equalsIgnoreCase("player2")){
							isPlayerListItem=true;
							playerMaps=new HashMap<String, Object>();
							break;
						}
						
					}
					// With no nested container open, a tag inside a game is read as a game field.
					if (gameItem != null && !isDetailsItem && !isPlayerItem && !isPlayerListItem) {
						
							gameItem.put(localName, xmlPullParser.nextText());
						
					}
					
					// Inside an item but outside a player, the leaf goes into the current item's
					// map.
					if (gameItem != null && isDetailsItem && isPlayerItem && !isPlayerListItem) {
						detailItem.put(localName, xmlPullParser.nextText());
					}
					if (gameItem != null && isDetailsItem && isPlayerItem && isPlayerListItem) {
						playerMaps.put(localName, xmlPullParser.nextText());
					}
					
					
					// The game flag is set after the checks above, so the first game tag is not
					// stored as a field. gameItem is then set back to null when the game ends.
					if (localName.equalsIgnoreCase("game")) {
						isParsingListItem = true;
						gameItem = new HashMap<String, Object>();
					}

					
					
					break;
				case XmlPullParser.END_TAG:
					// 获取事件标记名
					localName = xmlPullParser.getName().toLowerCase();

					parseHead(eventType, localName, xmlPullParser);
					
					// Example:
					// <game><name>A</name><details><item><round>1</round><player1><n>X</n></player1></item></details></game>
					// adds {name=A, items=[{round=1, player1={n=X}}]} to the list.
					if(localName.equalsIgnoreCase("game")){
						isParsingListItem = false;
						list.add(gameItem);

						gameItem =null;
					}
					if(localName.equalsIgnoreCase("item")){
						isPlayerItem = false;
						listItem.add(detailItem);
					}
					if(localName.equalsIgnoreCase("details")){
						isDetailsItem=false;
						gameItem.put("items", listItem);
					}
					// The player maps are stored under their tag names on the current item, which
					// must already be open.
					if(localName.equalsIgnoreCase("player1")){
						isPlayerListItem=false;
						detailItem.put("player1", playerMaps);
					}
					if(localName.equalsIgnoreCase("player2")){
						isPlayerListItem=false;
						detailItem.put("player2", playerMaps);
					}
					break;
				}
			}
			resultMap.put("list", list);
			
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
