/*
 * Carries one data-load request as plain properties: which list to load, the cache key suffix, the
 * page size and request parameters, and the entry field and its type used to order cached entries.
 * It also holds the value compared when loading older entries, a flag to skip caching and the
 * direction of the load.
 */
package com.ixdaza.atp.model;

import java.util.Map;

/**
 * 数据加载的查询条件（DataLoadUtil.loadData 用）
 */
public class QueryObj {
	private String queryType;			// JOY_LIFE_NEWS / JOY_LIFE_FIGURE_SHOW / JOY_LIFE_NEW_RECOMMEND
	private String specialKey;			// 缓存键的后缀，null 时用基本键
	/**
	 * Defaults to 0 until set; it sits beside paramMap, which carries its own limit value.
	 */
	private int limit;
	private Map paramMap;				// startId（可选）和 limit
	private String cacheKey;			// 条目中用来比较先后的键
	private String cacheKeyType;		// "NUMBER" 或 "DATE"
	private Object queryValue;			// 向后加载时与 cacheKey 比较的值
	/**
	 * Defaults to false, so a query is cached unless the caller sets this flag.
	 */
	private boolean notNeedCache;
	private String queryDerection;		// "NEW" 刷新, "NORMAL" 读缓存, 其他为加载更多

	public String getQueryType() { return queryType; }
	public void setQueryType(String queryType) { this.queryType = queryType; }

	public String getSpecialKey() { return specialKey; }
	public void setSpecialKey(String specialKey) { this.specialKey = specialKey; }

	public int getLimit() { return limit; }
	public void setLimit(int limit) { this.limit = limit; }

	public Map getParamMap() { return paramMap; }
	public void setParamMap(Map paramMap) { this.paramMap = paramMap; }

	public String getCacheKey() { return cacheKey; }
	public void setCacheKey(String cacheKey) { this.cacheKey = cacheKey; }

	public String getCacheKeyType() { return cacheKeyType; }
	public void setCacheKeyType(String cacheKeyType) { this.cacheKeyType = cacheKeyType; }

	public Object getQueryValue() { return queryValue; }
	public void setQueryValue(Object queryValue) { this.queryValue = queryValue; }

	public boolean getNotNeedCache() { return notNeedCache; }
	public void setNotNeedCache(boolean notNeedCache) { this.notNeedCache = notNeedCache; }

	public String getQueryDerection() { return queryDerection; }
	public void setQueryDerection(String queryDerection) { this.queryDerection = queryDerection; }
}
