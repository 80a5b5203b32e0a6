/*
 * Parses an XML response into a map holding a list of flat records and one flat group of fields. A
 * pull parser reads the string. setKey must be called first to name the record element (listKey)
 * and the group element (oneKey). Both default to empty, which turns that part off. Each START_TAG
 * first goes through the inherited parseHead, and a non-null map from it ends the parse as the
 * whole result. Otherwise the leaf children of an open record or group are read with nextText into
 * the current map. The returned map carries list, the group under the lower-cased oneKey, and
 * result and msg, with result set to "1" on success or "0" on failure.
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
 * SimpleKeyValueXmlParser某个为List的解析器
 * 如：<data><length>5</length><list><item></item>..<item></item></list></data>
 */
public class OneKeyAndListXmlParser extends SimpleKeyValueXmlParser{
	
	/**
	 * These flags and oneKeyMap are fields; each parse call starts them afresh, so a second response
	 * keeps nothing of the first and the map returned earlier is not changed.
	 */
	boolean isParsingListItem = false;
	boolean isParsingOneKey = false;
	String listKey = "";
	String oneKey = "";
	
	Map<String, String> oneKeyMap = new HashMap<String, String>();

	public void setKey(String listKey, String oneKey) {
		this.listKey = listKey;
		this.oneKey = oneKey;
	}

	@Override
	public Object parse(String xml,Handler hanlder) {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		oneKeyMap = new HashMap<String, String>();
		// Besides this class's own flags, the two inherited flags isHeadParsing and
		// isResponseSuccess are also cleared here.
		isParsingListItem = isParsingOneKey = isHeadParsing = isResponseSuccess = false;
		try {
			// A null string means no response arrived, so the result has result "0" and the
			// network message, with no list key at all.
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
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			Map<String, String> item = null;
			// 通过循环，一条一条的读取记录，知道文档结束
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The parser advances before the switch, so the first event handled is the root
				// START_TAG rather than START_DOCUMENT.
				eventType = xmlPullParser.next();
				// 判断当前的事件类型
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String localName = xmlPullParser.getName().toLowerCase();
					// When parseHead returns null, the tag falls through to the key/list handling
					// below.
					Map<String, String> tmpMap = parseHead(eventType,
							localName, xmlPullParser);
					if (tmpMap != null) {
						return tmpMap;
					}
					// 解析xml中的键值对
					if (isParsingOneKey)
						oneKeyMap.put(localName, xmlPullParser.nextText());
					// The flag is raised only after the check above, so the oneKey element itself
					// is never read with nextText; only its children are. nextText needs a
					// text-only element, so a child with its own child elements makes it throw,
					// and the catch reports result "0".
					if (localName.equalsIgnoreCase(oneKey)
							&& !oneKey.equals("")) {
						isParsingOneKey = true;
					}
					if (isParsingListItem && item != null)
						item.put(localName, xmlPullParser.nextText());
					// Records follow the same order: the listKey tag opens a new item but is not
					// stored in it.
					if (localName.equalsIgnoreCase(listKey)
							&& !listKey.equals("")) {
						isParsingListItem = true;
						item = new HashMap<String, String>();
					}
					break;
				case XmlPullParser.END_TAG:
					localName = xmlPullParser.getName().toLowerCase();
					parseHead(eventType, localName, xmlPullParser);
					// nextText already consumed the END_TAG of each leaf it read, so the END_TAGs
					// reaching here belong to containers such as the record itself.
					if (localName.equalsIgnoreCase(listKey)) {
						isParsingListItem = false;
						list.add(item);
						item = null;
					}
					if (localName.equalsIgnoreCase(oneKey)) {
						isParsingOneKey = false;
					}
					break;
				}
			}
			// With listKey "item", oneKey "info", and parseHead returning null for every tag, the
			// input <data><info><total>5</total></info><item><id>1</id></item></data> yields
			// list=[{id=1}] and info={total=5}.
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
