/*
 * Serves paged lists of map rows for a query type, choosing between a server fetch and a
 * disk-cached list. loadData looks up the shared DataLoaderTool for the type and copies the
 * query's key, key type, limit and cache prefix into fields. The private helpers read those
 * fields, so they only work after loadData has set them for the current call. Rows are compared by
 * one key through compareValue; the merge and paging steps treat the cache as ordered by that key
 * with larger values first, and it is never written with more than 100 rows.
 */
package com.ixdaza.atp.util;

import android.util.Log;

import com.ixdaza.atp.model.QueryObj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 加载数据的工具类
 */
public class DataLoadUtil {
    
    /**
     * One tool instance per query type, shared by all DataLoadUtil objects; an unregistered type
     * leaves dataLoaderTool null, and the first call on it throws.
     */
    private static Map<String,DataLoaderTool> dataLoaderToolMap = new HashMap<String,DataLoaderTool>();
    
    private int limit;
    Map paramMap;
    private static final int DISK_CACHE_LIMIT = 100 ;
    private String cacheKey;
    private String cacheKeyType;
    private String specialCachePreKey = null;
    
    static{
	dataLoaderToolMap.put("JOY_LIFE_NEWS", new NewsDataloaderTool());
	dataLoaderToolMap.put("JOY_LIFE_FIGURE_SHOW", new FigureShowDataloaderTool());
	dataLoaderToolMap.put("JOY_LIFE_NEW_RECOMMEND", new NewsRecommendDataloaderTool());
    }
    
    List cacheList = new ArrayList();
    
    DataLoaderTool dataLoaderTool;
    
    public Object loadData(final QueryObj queryObj){
	specialCachePreKey = queryObj.getSpecialKey();
	
	String queryType = queryObj.getQueryType();
	limit = queryObj.getLimit();
	dataLoaderTool = dataLoaderToolMap.get(queryType);
	
	paramMap = queryObj.getParamMap();
	cacheKey = queryObj.getCacheKey();        //get条数对比用的KEY
	cacheKeyType = queryObj.getCacheKeyType();
	queryObj.getQueryValue();
	boolean notNeedCache = queryObj.getNotNeedCache();
	
	List returnList = null ;
	//不需要缓存，直接取服务器数据
	if(notNeedCache){
	    returnList = dataLoaderTool.loadDataFromServ(paramMap);
	} else {
	    //从磁盘中加载
	    cacheList = dataLoaderTool.loadDataFromCache(specialCachePreKey);
	    //缓存中有效，从缓存中读数据
	    if(hasValidCache(cacheList)){
		//刷新
		if(queryObj.getQueryDerection().equals("NEW")){			//刷新时默认返回服务器端的数据，要判断与原缓存数据是否连续
		    // On a refresh the server result is returned as is; only the cache is merged with it,
		    // by saveNewDataToCache.
		    returnList = dataLoaderTool.loadDataFromServ(paramMap);
		    saveNewDataToCache(returnList ,cacheList);
		} else if(queryObj.getQueryDerection().equals("NORMAL")){
		    returnList = cacheList;
		} else {
		    // Any other direction pages from the boundary value via getMoreData; the cache is
		    // non-empty here, which getMoreData needs to read its first and last rows.
		    returnList = getMoreData(queryObj ,cacheList);
		}
	    } else {
		//缓存无效时，从数据库中获取
		Log.d(toString(), "缓存无效从数据库获取----");
		returnList = dataLoaderTool.loadDataFromServ(paramMap);
		//暂时不与原来的缓存合并
		saveDataToCache(returnList);
	    }
	}
	
	return returnList;
    }
    
    /**
     * The query value is checked against the last (smallest) and first (largest) cached keys.
     * Above the first, the server list replaces the cache. Between them, the page comes from the
     * cache. At or below the last, the server is asked, and its rows are appended to the cache
     * only on an exact match with the last key.
     */
    private List getMoreData(final QueryObj queryObj, List cacheList){
	List returnList = null;
	
	cacheKey = queryObj.getCacheKey();        //get条数对比用的KEY
	
	//边界数据
	int cacheSize = cacheList.size();
	Map lastMap = (Map) cacheList.get(cacheSize - 1);
	Object last = lastMap.get(cacheKey);
	
	Object value = queryObj.getQueryValue();		//get向前或向后用
	
	cacheKeyType = queryObj.getCacheKeyType();
	
	//1、加载向后下一页
	Float compareResult = compareValue(cacheKeyType, value, last);
	if(compareResult>0){	
	    
	    //判断是否比缓存中最前的数据还要靠前  否：从缓存中查找位置  是：取服务器数据
	   Map firstMap = (Map) cacheList.get(0);
	   Object first = firstMap.get(cacheKey);
	   compareResult = compareValue(cacheKeyType, value, first);
	   //返回服务器数据
	   if(compareResult > 0){	
	       returnList = dataLoaderTool.loadDataFromServ(paramMap); 
	       //直接覆盖之前的缓存
	       saveDataToCache(returnList);
	   } else {
	       // Example: cached keys 10 down to 1, value 6, limit 3: i stops at key 5, and 10-5-1 = 4
	       // rows follow, so the rows with keys 5, 4 and 3 come from the cache.
	       for(int i = 0 ; i < cacheSize ; i ++){
		   Map tempMap = (Map) cacheList.get(i);
		   Object tempObj = tempMap.get(cacheKey);
		   compareResult = compareValue(cacheKeyType, value, tempObj);
		   if(compareResult > 0){
		       if((cacheSize - i -1) >= limit){
			   returnList = cacheList.subList(i,i+limit);
		       } else {
			   //从服务端获取数据合并缓存数据
			   returnList = dataLoaderTool.loadDataFromServ(paramMap);
			   
			   // Server rows are appended only while the cache holds fewer than 100 rows; the
			   // server list is returned either way.
			   if(cacheList.size()<DISK_CACHE_LIMIT && returnList !=null && returnList.size()>0){
			       //合并
				cacheList.addAll(returnList);		//缓存不够大时 合并缓存
				saveDataToCache(cacheList);
			   }
		       }
		       break;
		   }
	       }
	   }
	} else {	
	    //直接从服务端获取
	    returnList = dataLoaderTool.loadDataFromServ(paramMap); 
	    if(returnList != null && returnList.size()>0){
        	    // Equal keys mean the server page continues exactly where the cache ends;
        	    // otherwise the cache is written back unchanged.
        	    if(compareResult ==0){
        		//合并缓存
        		cacheList.addAll(returnList);
        	    }
        	    saveDataToCache(cacheList);
	    }
	    return returnList;
	}
	
	
	return returnList;
    }
    
    

    
    /**
     * 存储新获取的数据到缓存之前判断与现存缓存之间是否数据连贯
     * @param tempList
     * @param cacheList
     */
    private void saveNewDataToCache(List tempList ,List cacheList){
	if(tempList==null || tempList.size()==0){
	} else {
	    if(cacheList == null || cacheList.size() == 0){
		saveDataToCache(tempList);
	    } else {
		//影响比较的关键参数  1、比较key值类型 2、比较的key值
		//判断新数据与老数据在进行比较时是否有共同元素
		Map tempMap = (Map) tempList.get(tempList.size()-1);
		Map cacheMap = (Map) cacheList.get(0);
		
		double compareResult = 0d;
		compareResult = compareValue(cacheKeyType, tempMap.get(cacheKey), cacheMap.get(cacheKey));
		Log.d(toString(), cacheKey+"--key");
		
		if(tempMap.get(cacheKey) != null){
	            Log.d(toString(), tempMap.get(cacheKey).toString()+"--新");
		}
		
		if(cacheMap.get(cacheKey) != null){
		    Log.d(toString(), cacheMap.get(cacheKey).toString()+"--老");
		}
		
		//新数据的最后一条比缓存的第一条还要大，直接覆盖缓存
		if(compareResult >0){
		    Log.d(toString(), "直接覆盖缓存");
		    saveDataToCache(tempList);
		} else {
		    //从缓存队列中查找衔接位置
		    int stopIndex = cacheList.size();
		    // Example: new keys 20..15, cache 17..10: the first cached key below 15 is 14 at index
		    // 3, so 20..15 followed by 14..10 is saved, dropping the repeated 17, 16 and 15. If no
		    // cached key is smaller, nothing is saved.
		    for(int i = 0 ; i < stopIndex ; i ++){
			Map firstMap = (Map) cacheList.get(i);
			
			compareResult = compareValue(cacheKeyType, tempMap.get(cacheKey), firstMap.get(cacheKey));
			Log.d(toString(), "比较缓存---"+tempMap.get(cacheKey).toString()+"--"+cacheMap.get(cacheKey).toString());
			if(compareResult > 0){
			    tempList.addAll(cacheList.subList(i, stopIndex));		//合并列表
			    saveDataToCache(tempList);
			    return;
			}
		    }
		}
	    }
	}
    }
    
    /**
     * 比较两个值的大小
     * @param valueType
     * @param value
     * @param last
     * @return
     */
    private Float compareValue(String valueType ,Object value, Object last){
	// Returns value minus last: the float difference for NUMBER keys, the millisecond difference
	// of the parsed dates for DATE keys, and 0 for any other type, which callers read as equal.
	Float rtnFloat = 0f;
	if(valueType == "NUMBER"){
	    rtnFloat = Float.parseFloat(value.toString()) - Float.parseFloat(last.toString());
	} else if(valueType == "DATE"){
	    Log.d(toString(), "时间一："+value);
	    Log.d(toString(), "时间二："+last);
	    rtnFloat = (float) (Util.parseDate(value.toString()).getTime() - Util.parseDate(last.toString()).getTime());
	}
	return rtnFloat;
    }
    
    /**
     * 从高速缓存中查看是否有效
     * @return
     */
    private boolean hasValidCache(List cacheList){
	// The cache counts as valid only when the list is non-empty and the tool reports the entry
	// under the current prefix as not expired.
	boolean hasValid = false;
	
	Log.d(toString(), "判断缓存有效性");
	//首先从缓存中找，暂时从缓存中取所有数据
	if(cacheList != null && cacheList.size() != 0){
	    Log.d(toString(), "缓存中的数据大小-----"+cacheList.size());
	    if(dataLoaderTool.cacheDataNotExpire(specialCachePreKey)){
		hasValid = true;
		Log.d(toString(), "缓存有效-----------");
	    }
	}
	
	return hasValid;
    }
    
    /**
     * 保存数据到高速缓存中
     * @param cacheObj
     */
    private void saveDataToCache(List cacheObj){
	if(cacheObj != null && cacheObj.size() > 0){
	    Log.d(toString(), "需要缓存的数据大小:"+cacheObj.size());
	    if(cacheObj.size() <= DISK_CACHE_LIMIT){
		Log.d(toString(), "实际缓存的数据大小:"+cacheObj.size());
		dataLoaderTool.saveDataToCache(cacheObj ,specialCachePreKey);
	    } else {
		// Lists over 100 rows are cut to their first 100, copied into a new list before saving.
		List cacheNew = new ArrayList(cacheObj.subList(0, DISK_CACHE_LIMIT));
		dataLoaderTool.saveDataToCache(cacheNew,specialCachePreKey);
		Log.d(toString(), "实际缓存的数据大小:"+cacheNew.size());
	    }
	}
    }
}
