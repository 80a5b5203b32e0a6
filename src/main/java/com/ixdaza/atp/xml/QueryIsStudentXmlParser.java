/*
 * Picks ten named fields out of an XML response into a details map, wherever they appear in the
 * document. Each START_TAG first goes through the inherited parseHead, and a non-null map from it
 * is returned as the whole result. Otherwise the tag name is matched, without regard to case,
 * against the fixed list. The result carries details plus result and msg: result is "1" on
 * success, or "0" on a null string or a parse error.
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
 * 查询 身份认证 的解析器
 */
public class QueryIsStudentXmlParser extends SimpleKeyValueXmlParser{
	
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	boolean isPlayer = false;
	
	String listKey = "";
	String oneKey = "";
	
	Map<String,Object> oneKeyMap = new HashMap<String,Object>();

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
					Map<String, String> tmpMap = parseHead(eventType,
							localName, xmlPullParser);
					if (tmpMap != null) {
						return tmpMap;
					}
					
					// No flag decides where a tag belongs, so a matching tag is picked up at any
					// depth. Values are stored under the key as spelled in the code, not the
					// lower-cased tag, so <STUDENTENDTIME>x</STUDENTENDTIME> lands under
					// studentEndTime. A repeated tag overwrites the earlier value.
					if (localName.equalsIgnoreCase("isStudent"))
						oneKeyMap.put("isStudent", xmlPullParser.nextText()); 
					if (localName.equalsIgnoreCase("username"))
						oneKeyMap.put("username", xmlPullParser.nextText()); 
					if (localName.equalsIgnoreCase("birth"))
						oneKeyMap.put("birth", xmlPullParser.nextText()); 
					if (localName.equalsIgnoreCase("school"))
						oneKeyMap.put("school", xmlPullParser.nextText());  
					if (localName.equalsIgnoreCase("studentid"))
						oneKeyMap.put("studentid", xmlPullParser.nextText()); 
					if (localName.equalsIgnoreCase("studentEndTime"))
						oneKeyMap.put("studentEndTime", xmlPullParser.nextText()); 
					if (localName.equalsIgnoreCase("admissionTime"))
						oneKeyMap.put("admissionTime", xmlPullParser.nextText());  
					if (localName.equalsIgnoreCase("stuphotos1"))
						oneKeyMap.put("stuphotos1", xmlPullParser.nextText());  
					if (localName.equalsIgnoreCase("stuphotos2"))
						oneKeyMap.put("stuphotos2", xmlPullParser.nextText());  
					// nextText needs a text-only element, so any of these tags with child elements
					// makes it throw, and the whole response becomes result "0".
					if (localName.equalsIgnoreCase("photo"))
						oneKeyMap.put("photo", xmlPullParser.nextText());  
					break;
				case XmlPullParser.END_TAG:
					localName = xmlPullParser.getName().toLowerCase();
					// END_TAGs go to parseHead too, but its return is ignored here. The END_TAGs
					// of matched fields never arrive, because nextText consumed them.
					parseHead(eventType, localName, xmlPullParser);
					break;
				}
			}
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
