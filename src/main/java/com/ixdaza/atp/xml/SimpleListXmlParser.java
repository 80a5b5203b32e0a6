/*
 * Turns a response made of repeated elements named by idenKey into a list of string maps, one per
 * element, keyed by child tag name. After the inherited header check, a start tag named idenKey
 * opens a new item, and each later start tag stores its text in that item. The matching end tag
 * appends the item to the list returned under "list".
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

public class SimpleListXmlParser extends SimpleKeyValueXmlParser {

	
	boolean isParsingListItem=false;
	/**
	 * Matched case-insensitively against tag names; the no-argument constructor keeps this
	 * default.
	 */
	String idenKey = "ad";
	
	public SimpleListXmlParser(){
		
	}
	public SimpleListXmlParser(String idenKey){
		this.idenKey = idenKey;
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
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String,String> item = null;
			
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
						// The header's failure map replaces the result, so "list" is absent.
						resultMap = (Map<String, Object>) (Map) tmpMap;
						return resultMap;
					}
					// Placed before the idenKey check so an item's own start tag is never read
					// with nextText(). item is null outside an item, so tags between items are
					// ignored.
					if (isParsingListItem && item != null) {
						item.put(localName, xmlPullParser.nextText());
					}

					if (localName.equalsIgnoreCase(idenKey)) {
						isParsingListItem = true;
						item = new HashMap<String, String>();
					}
					break;
				case XmlPullParser.END_TAG: 
					
					localName = xmlPullParser.getName().toLowerCase();
					parseHead(eventType, localName,
							xmlPullParser);
					if (localName.equalsIgnoreCase(idenKey)) {
						isParsingListItem = false;

						// An idenKey element with no children still adds an empty map.
						list.add(item);
						item = null;
					}
					break;
				default:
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
