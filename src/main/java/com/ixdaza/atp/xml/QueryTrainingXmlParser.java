/*
 * Collects a training-list XML response into a list of maps, one per <train> element, in one
 * pull-parser pass after the inherited header check. Plain children of a <train> become entries in
 * its map, and its <details> section becomes a list of <item> maps stored under "items". When
 * setKey names a oneKey, the children of that element go into a separate flat map, returned under
 * the lowercased key. Boolean fields mark the section being read: start tags create the maps and
 * end tags attach them.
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

public class QueryTrainingXmlParser extends SimpleKeyValueXmlParser{
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	boolean isPlayerItem = false;
	boolean isDetailsItem = false;
	String listKey="";
	String oneKey="";
	Map<String,String> oneKeyMap = new HashMap<String, String>();
	
	/**
	 * oneKey selects the element whose children go into oneKeyMap; with the empty default, that
	 * map is left out of the result.
	 */
	public void setKey(String listKey,String oneKey){
		this.listKey = listKey;
		this.oneKey = oneKey;
		
	}
	@Override
	public Object parse(String xmlStr, Handler hanlder) {
		
		Map<String,Object> resultMap = new HashMap<String,Object>();
		if(xmlStr == null){
			resultMap.put("result", "0");
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
			return resultMap;
		}
		try {

			InputStream inputStream = new ByteArrayInputStream(xmlStr.getBytes());
			// 获取XmlPullParserFactory实例
			XmlPullParserFactory pullFactory = XmlPullParserFactory.newInstance();
			// 获得XmlPullParser解析器
			XmlPullParser xmlPullParser = pullFactory.newPullParser();

			// 通过XmlPullParser的setInput()方法输入解析文件

			xmlPullParser.setInput(inputStream, "UTF-8");
			// 得到当前事件代码
			int eventType = xmlPullParser.getEventType();
			// 通过一个循环解析所有标签，直到END_DOCUMENT
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> listItem = null;
			
			Map<String,Object> item = null;
			Map<String,Object> trainItem = null;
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
					
					Map<String,String> tmpMap  = parseHead(eventType, localName,
							xmlPullParser);
					
					if (tmpMap != null) {
						// The header's failure map is returned as is, without "list".
						return tmpMap;
					}
					// Tested before oneKey is matched, so the oneKey element's own start tag is
					// not read with nextText; only its children are.
					if (isParsingOneKey) {
						oneKeyMap.put(localName, xmlPullParser.nextText());
					}
					if (localName.equalsIgnoreCase(oneKey)
							&& !oneKey.equals("")) {
						isParsingOneKey = true;
					}

					// Inside a <train>, <details> opens the item list and <item> opens one entry.
					// Other tags count as the train's own fields only outside both, so an item's
					// fields do not leak into the train map.
					if (isParsingListItem && item != null) {
						if (localName.equalsIgnoreCase("details")) {
							isDetailsItem = true;
							listItem = new ArrayList<Map<String, Object>>();
						}else if(localName.equalsIgnoreCase("item")){
							isPlayerItem = true;
							trainItem = new HashMap<String, Object>();
						}else if(!isPlayerItem && !isDetailsItem){
							item.put(localName, xmlPullParser.nextText());
						}
						
					}
					// Item fields also need isDetailsItem. The <item> tag itself is excluded
					// because trainItem was just created for it above.
					if (isParsingListItem && isPlayerItem && isDetailsItem && trainItem != null && !localName.equalsIgnoreCase("item")) {
							trainItem.put(localName, xmlPullParser.nextText());
					}
					

					// Checked last so that the <train> start tag is not read as text by the
					// branches above.
					if (localName.equalsIgnoreCase("train")) {
						isParsingListItem = true;
						item = new HashMap<String, Object>();
					}

					break;
				case XmlPullParser.END_TAG: 
					
					localName = xmlPullParser.getName().toLowerCase();
					parseHead(eventType, localName,
							xmlPullParser);


					if (localName.equalsIgnoreCase(oneKey)) {
						isParsingOneKey = false;
					}

					// Example:
					// <train><no>1</no><details><item><name>x</name></item></details></train> adds
					// {no=1, items=[{name=x}]} to list.
					if (localName.equalsIgnoreCase("train")) {
						isParsingListItem = false;
						list.add(item);
						item = null;
					}

					if (localName.equalsIgnoreCase("item")) {
						isPlayerItem = false;
						listItem.add(trainItem);
					}
					if (localName.equalsIgnoreCase("details")) {
						isDetailsItem = false;
						item.put("items", listItem);
					}
					break;
				default:
					break;
				}

			}
			
			resultMap.put("list", list);
			// oneKeyMap is stored under the lowercased key, and its entries are keyed by
			// lowercased tag names.
			if(oneKey!=null && !oneKey.equals("")){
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
