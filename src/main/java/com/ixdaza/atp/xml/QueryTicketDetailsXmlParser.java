/*
 * Turns a ticket-details XML response into nested maps and lists in one pull-parser pass. Each
 * start and end tag goes first to the inherited parseHead, which can end the parse early with its
 * failure map. Inside <details>, boolean flags track how deep the parser is. <types> holds <type>
 * maps whose <params> hold <param> maps, <usedparams> holds <param> maps, and any other child of
 * <details> goes into oneKeyMap. Start tags open the current map or list, and end tags attach it
 * to its parent.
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

public class QueryTicketDetailsXmlParser extends SimpleKeyValueXmlParser {

	/**
	 * Nesting flags: each is set by a container's start tag and cleared by its end tag, and the
	 * START_TAG branch tests them before the plain <types> and <usedparams> names.
	 */
	boolean isParsingDetail = false;
	boolean isParsingType = false;
	boolean isParsingTypeItem = false;
	boolean isParsingTypeParam = false;
	boolean isParasingTypeParamItem = false;
	boolean isParsingUsedParam = false;
	boolean isParsingUsedParamItem = false;
	String listKey="";
	String oneKey="";
	/**
	 * Plain children of <details> are collected here and returned under "details". A repeated tag
	 * name keeps only its last value. Each parse call starts it and the flags afresh.
	 */
	Map<String,Object> oneKeyMap = new HashMap<String, Object>();
	
	public void setKey(String listKey,String oneKey){
		this.listKey = listKey;
		this.oneKey = oneKey;
		
	}
	@Override
	public Object parse(String xmlStr, Handler hanlder) {
		
		Map<String,Object> resultMap = new HashMap<String,Object>();
		oneKeyMap = new HashMap<String, Object>();
		isParsingDetail = isParsingType = isParsingTypeItem = isParsingTypeParam = isParasingTypeParamItem = false;
		// The last two are the inherited header flags; left set after an earlier successful
		// response, they would make parseHead skip the header check on this one.
		isParsingUsedParam = isParsingUsedParamItem = isHeadParsing = isResponseSuccess = false;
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
			List<Map<String, Object>> typesList = null;
			// paramMap serves both kinds of <param>; the flags decide at the end tag which list
			// receives it.
			List<Map<String, String>> params = null;
			List<Map<String, String>> userParamList = null;
			Map<String,Object> typeMap = null;
			Map<String,String> paramMap = null;
			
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
					// parseHead returns a map only when the header carries a failure message, and
					// that map becomes the whole result, with none of the details keys.
					Map<String,String> tmpMap  = parseHead(eventType, localName,
							xmlPullParser);
					
					if (tmpMap != null) {
						resultMap = (Map<String, Object>) (Map) tmpMap;
						return resultMap;
					}
					
					if (localName.equals("details")) {
						isParsingDetail = true;
						continue;
					}
					// Every branch ends in continue, which goes back to the while loop, so at most
					// one branch handles a tag. The type branches come first because a leaf tag
					// inside a type item must go into that item whatever its name.
					if(isParsingDetail){
						
						// Example:
						// <type><name>A</name><params><param><k>v</k></param></params></type>
						// yields the type map {name=A, params=[{k=v}]}.
						if(isParsingType && localName.equals("type")){
							isParsingTypeItem = true;
							typeMap = new HashMap<String, Object>();
							continue;
						}
						
						if(isParsingType && isParsingTypeItem && localName.equals("params")){
							params = new ArrayList<Map<String,String>>();
							isParsingTypeParam = true;
							continue;
						}
						
						if(isParsingType && isParsingTypeItem && isParsingTypeParam && localName.equals("param")){
							isParasingTypeParamItem = true;
							paramMap = new HashMap<String, String>();
							continue;
						}
						
						// nextText reads a leaf's text and leaves the parser on that leaf's end
						// tag, so the END_TAG case never sees leaf end tags and only container end
						// tags change the flags.
						if(isParsingType && isParsingTypeItem && isParsingTypeParam && isParasingTypeParamItem){
							paramMap.put(localName, xmlPullParser.nextText());
							continue;
						}
						
						
						if(isParsingType && isParsingTypeItem){
							typeMap.put(localName, xmlPullParser.nextText());
							continue;
						}
						
						if (localName.equals("types")) {
							isParsingType = true;
							typesList = new ArrayList<Map<String,Object>>();
							continue;
						} 
						
						if (localName.equals("usedparams")) {
							isParsingUsedParam = true;
							userParamList = new ArrayList<Map<String,String>>();
							continue;
						}

						if (isParsingUsedParam && localName.equals("param")) {
							isParsingUsedParamItem = true;
							paramMap = new HashMap<String, String>();
							continue;
						}

						if (isParsingUsedParam && isParsingUsedParamItem) {
							paramMap.put(localName, xmlPullParser.nextText());
							continue;
						}
						// Tags inside <types> or <usedparams> but outside any item are skipped, so
						// they do not land in oneKeyMap.
						if (isParsingType || isParsingUsedParam) {
							continue;
						}
						// nextText throws on a child that has child tags of its own, and that ends
						// in the catch below.
						oneKeyMap.put(localName, xmlPullParser.nextText());
					}
					break;
				case XmlPullParser.END_TAG: 
					localName = xmlPullParser.getName().toLowerCase();
					
					parseHead(eventType, localName,
							xmlPullParser);
					
					if (localName.equals("details")) {
						isParsingDetail = false;
						continue;
					}
					if (localName.equals("types")) {
						isParsingType = false;
						continue;
					}
					if (localName.equals("usedparams")) {
						isParsingUsedParam = false;
						continue;
					}
					// The type-param check runs before the usedparams one, so the flags, not the
					// tag name alone, choose the list a <param> joins.
					if (isParsingType && isParsingTypeItem && isParsingTypeParam && localName.equals("param")) {
						isParasingTypeParamItem = false;
						params.add(paramMap);
						continue;
					}
					if(isParsingType && isParsingTypeItem && localName.equals("params")){
						isParsingTypeParam = false;
						typeMap.put("params", params);
						continue;
					}
					if(isParsingType && isParsingTypeItem && localName.equals("type")){
						isParsingTypeItem = false;
						typesList.add(typeMap);
						continue;
					}
					
					if (isParsingUsedParam
							&& localName.equals("param")) {
						isParsingUsedParamItem = false;
						userParamList.add(paramMap);
						continue;
					}
					break;
				default:
					break;
				}

			}
			
			// typesList and userParamList stay null when the response has no <types> or
			// <usedparams>, so those keys hold null rather than empty lists.
			resultMap.put("types", typesList);
			resultMap.put("userParamList",userParamList);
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
