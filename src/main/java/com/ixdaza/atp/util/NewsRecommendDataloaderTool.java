/*
 * Loads recommended news entries from the server and caches them on disk for one day, in the same
 * way as NewsDataloaderTool but under its own keys, so the two lists never overwrite each other.
 * loadDataFromServ fetches up to limit items after a start marker. saveDataToCache stores the list
 * with its save time, and cacheDataNotExpire ages that time. A non-null preKey splits the cache
 * per caller.
 */
package com.ixdaza.atp.util;

import android.text.format.DateUtils;
import android.util.Log;

import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据加载工具类，用于从JSON链接或者同类链接中获取数据, 该数据的特点是：有上下文关系，有最新一条数据标记，
 * 获取指定id后的limit条内容
 * 
 * 
 */
public class NewsRecommendDataloaderTool extends DataLoaderTool {
	private DiskCache diskCache = DiskCache.getInstance();
	private static final String DISK_CACHE_KEY = "JOY_LIFE_NEWS_RECOMMEND_CACHE_OBJ";
	private static final String DISK_CACHE_VERION = "JOY_LIFE_NEWS_RECOMMEND_CACHE_OBJ_VERION";

	@Override
	@SuppressWarnings("rawtypes")
	public List loadDataFromCache(String preKey) {
		if(preKey!=null){
			// With preKey "abc" the entry read is DISK_CACHE_KEY + "_abc"; saving and expiry build
			// keys by the same rule.
			return (List)diskCache.get( DISK_CACHE_KEY + "_" + preKey);
		}else{
			return (List)diskCache.get( DISK_CACHE_KEY );
		}
		
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List loadDataFromServ(Map params) {
		// 解析参数
		Object startId = params.get("startId");
		// limit must be present in params because toString is called on it; a missing startId is
		// sent as an empty nextTime.
		String limit = params.get("limit").toString();
		// 获取数据
		// 解析器
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("new", "");

		LinkedHashMap<String, String> jl_params = new LinkedHashMap<String, String>();
		jl_params.put("nextTime", startId==null? "" : startId.toString() );
		jl_params.put("limit", String.valueOf(limit));
		Map<String, Object> xmlStr = (Map<String, Object>) HttpUtil.syncRequest(
				"http://www.tennis-event.example/News_recommendNews.do", jl_params, parser);
		Log.d(this.toString(), xmlStr.toString());
		// Only a "result" of "1" yields the parsed list; any other value returns null.
		if (xmlStr.get("result").toString().equals("1")) {
			// 将页面信息加载到列表中，如果出现异常表示数据有问题,或者网络连接有问题
			return (List) xmlStr.get("list");
		}
		return null;
	}

	@Override
	public void saveDataToCache(Object cacheObj, String preKey) {
		// Nothing is stored for a null object, and the earlier save time stays in place.
		if (null != cacheObj) {
			Log.d(this.toString(), "开始缓存------" + cacheObj.toString());
			Log.d(this.toString(), "prekey-----" + preKey + "----");
			if(preKey!=null){
				diskCache.store(DISK_CACHE_KEY + "_" + preKey, cacheObj);
				// The save time is stored under a separate key, so freshness is checked without
				// reading the list itself.
				diskCache.store(DISK_CACHE_VERION + "_" + preKey, new Date());
			}else{
				diskCache.store(DISK_CACHE_KEY , cacheObj);
				diskCache.store(DISK_CACHE_VERION , new Date());
			}
			
			Log.d(this.toString(), "结束缓存------");
		}
	}

	@Override
	public boolean cacheDataNotExpire(String preKey) {
		Log.d(this.toString(), "prekey-----" + preKey + "----");
		String cvkey = null;
		if (preKey != null)
			cvkey = DISK_CACHE_VERION + "_" + preKey;
		else
			cvkey = DISK_CACHE_VERION;
		Date lastTime = (Date) DiskCache.getInstance().get(cvkey);
		if (null != lastTime) {
			Date curr = new Date();
			// Example: a save 25 hours ago gives r = 90,000,000 ms, not below DAY_IN_MILLIS
			// (86,400,000), so the method returns false; a missing timestamp also returns false.
			long r = curr.getTime() - lastTime.getTime();
			Log.d(this.toString(), "缓存版本差异时间：" + r);
			// cache is valid for one day
			if (r < DateUtils.DAY_IN_MILLIS)
				return true;
		}
		return false;
	}

}
