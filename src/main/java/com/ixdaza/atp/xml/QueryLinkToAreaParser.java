/*
 * Reads flag, msg and deliPrice from an XML response, wherever those tags appear. flag is mapped
 * into the result code, msg is copied straight into the result map, and deliPrice goes into
 * details. It does not call parseHead, and a null string or a parse error gives result "0" with
 * the network message.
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
 * 解析flag、msg与deliPrice的解析器
 */
public class QueryLinkToAreaParser extends SimpleKeyValueXmlParser{
	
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

					if (localName.equalsIgnoreCase("flag")){
						// flag为0表示成功
						String flag = xmlPullParser.nextText();
						// flag "0" becomes result "1", and any other value becomes "0". For
						// example, <flag>0</flag> gives result 1 and <flag>3</flag> gives result
						// 0. Without a flag tag, no result key is set at all.
						if(flag.equals("0"))
							flag = "1";
						else 
							flag = "0";
						resultMap.put("result", flag);
					}
					else if (localName.equalsIgnoreCase("msg")){
						// A later msg tag overwrites an earlier one, and on the error path the
						// catch writes its own msg over both.
						resultMap.put("msg", xmlPullParser.nextText());
					}
					else if (localName.equalsIgnoreCase("deliPrice"))
						oneKeyMap.put(localName, xmlPullParser.nextText());

					break;
				case XmlPullParser.END_TAG:
					break;
				}
			}
			// deliPrice is stored under the lower-cased tag name, so callers find it as deliprice,
			// for example details={deliprice=12}.
			resultMap.put("details", oneKeyMap);
			
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("result", "0");
			resultMap.put("msg", "网络连接失败，请检查一下网络设置");
		}
		return resultMap;
	}
}
