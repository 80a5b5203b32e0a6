/*
 * Contract that each query type's loader fulfils for DataLoadUtil: fetch from the server, and
 * save, load and expiry-check a cache under a key prefix.
 */
package com.ixdaza.atp.util;

import java.util.List;
import java.util.Map;

/**
 * 
 * 数据加载工具类
 */
public abstract class DataLoaderTool {
    abstract public void saveDataToCache(Object cacheObj ,String cacheKeyParam);
    abstract public List loadDataFromCache(String cacheKeyParam);
    abstract public boolean cacheDataNotExpire(String cacheKeyParam);
    abstract public List loadDataFromServ(Map paramMap);
}
