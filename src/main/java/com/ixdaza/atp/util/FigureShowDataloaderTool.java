/*
 * Caches figure lists on disk through DiskCache and fetches fresh ones from the server. Each list
 * is stored under DISK_CACHE_KEY, with "_" plus the prekey appended when one is given. Saving also
 * stores the current Date under the matching DISK_CACHE_VERION key, and cacheDataNotExpire reads
 * that Date to judge freshness. loadDataFromServ returns the parsed list, or null.
 */
package com.ixdaza.atp.util;

import android.util.Log;

import com.ixdaza.atp.xml.OneKeyAndListXmlParser;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 图赏数据加载工具类..
 */
public class FigureShowDataloaderTool extends DataLoaderTool {
	
	private static final String DISK_CACHE_KEY = "JOY_LIFE_FIGURE_SHOW_CACHE_OBJ";
	private static final String DISK_CACHE_VERION = "JOY_LIFE_FIGURE_SHOW_CACHE_OBJ_VERION";
	
	
	private DiskCache diskCache;
	
	public FigureShowDataloaderTool(){
		diskCache = DiskCache.getInstance();
	}
	

	@Override
	public List loadDataFromCache(String prekey) {
		List cacheObj = null;
		if (prekey != null){
			// A null prekey reads the key with no suffix, so the null case and each prekey have
			// separate entries; prekey "p1" reads DISK_CACHE_KEY + "_p1".
			cacheObj = (List) diskCache.get(DISK_CACHE_KEY + "_" + prekey);
		}else{
			cacheObj = (List) diskCache.get(DISK_CACHE_KEY);
		}
		return cacheObj;
	}

	@Override
	public void saveDataToCache(Object obj, String prekey) {
		
		if (obj != null){
			Log.d(toString(), "开始缓存------" + obj.toString());
			Log.d(toString(), "prekey-----" + prekey + "----");
			if (prekey != null){
				diskCache.store(DISK_CACHE_KEY + "_" + prekey, obj);
				// The timestamp goes under the version key that pairs with the data key; a null
				// obj stores neither.
				diskCache.store(DISK_CACHE_VERION + "_" + prekey, new Date());
			}else{
				diskCache.store(DISK_CACHE_KEY, obj);
				diskCache.store(DISK_CACHE_VERION, new Date());
			}
			Log.d(toString(), "结束缓存------");
		}

		
	}

	@Override
	public boolean cacheDataNotExpire(String prekey) {
		Date cacheVerion = null;
		Log.d(toString(), "prekey-----" + prekey + "----");
		String vesionKey = "";
		if (prekey != null){
			vesionKey = DISK_CACHE_VERION + "_" + prekey;
		}else{
			vesionKey = DISK_CACHE_VERION;
		}
		cacheVerion = (Date) DiskCache.getInstance().get(vesionKey);
		
		// With no timestamp the list was never saved through this class, so it counts as expired.
		if (cacheVerion == null){
			return false;
		}
		
		Date now = new Date();
		
		// The age is in milliseconds and stays valid below 86,400,000, which is one day; a list
		// saved 25 hours ago gives 90,000,000 and returns false.
		Long diff = (now.getTime() - cacheVerion.getTime());
		
		Log.d(toString(), "缓存版本差异时间：" + diff);
		
		// 缓存有效期为一天
		return diff < (24 * 60 * 60 * 1000);

	}

	@Override
	public List loadDataFromServ(Map params) {
		
		Object startId = params.get("startId");
		// params must hold a non-null "limit" or toString throws; a missing startId sends an empty
		// nextTime.
		String limit = params.get("limit").toString();
		
		List figureShowList = null;
		OneKeyAndListXmlParser parser = new OneKeyAndListXmlParser();
		parser.setKey("figureshow","");
		
		LinkedHashMap<String, String>  jl_params = new LinkedHashMap<String, String>();
		jl_params.put("nextTime", startId==null?"":startId.toString());
		jl_params.put("limit", String.valueOf(limit));
		
		Map<String,Object> xmlStr = (Map) HttpUtil.syncRequest("http://www.event-site.example/FigureShow_queryFigureShow.do", jl_params, parser);
		
		Log.d(toString(),xmlStr.toString());
		// Only a result of "1" yields the list; any other result returns null.
		if(xmlStr.get("result").toString().equals("1"))
			figureShowList = (List) xmlStr.get("list");

		return figureShowList;
	}

}
