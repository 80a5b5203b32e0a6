/*
 * Two-level in-memory bitmap cache, shared through a lazily created singleton. New bitmaps go into
 * a hard-reference map kept in access order. When that map grows past 30 entries, its least
 * recently used entry moves into a soft-reference map that the garbage collector may clear.
 * Lookups check the hard map first and then the soft map, moving soft hits back to the hard map.
 * Every public method first hashes the key with Util.hashUrl, so stores and lookups must pass the
 * same raw key.
 */
package com.ixdaza.atp.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

	/*
	 * 图片内存缓存
	 */
	public class ImageMemoryCache   {

		/**
		 * Size bound for the hard map before entries overflow; each map starts at half this
		 * capacity.
		 */
		private static final int HARD_CACHE_CAPACITY = 30;  				//硬引用缓存容量,还是转换为 软引用
		private static ImageMemoryCache cache = null;					
		private ImageMemoryCache(){}
		
		
		public static ImageMemoryCache getInstance(){
		      if(cache==null){
		          cache = new ImageMemoryCache();
		      }
		      return cache;
		}
		
		
		public void removeByKey(String key){

			key = Util.hashUrl(key);
			synchronized (mHardBitmapCache) {
				Bitmap bitmapHard =  mHardBitmapCache.get(key);
				if(bitmapHard != null){
					mHardBitmapCache.remove(key);
					Log.d(toString(), "removefrom hardbitmapcache");
				}
			
				
				// The soft entry is dropped whether or not its bitmap has already been cleared.
				SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(key);
				if(bitmapReference!=null){
					Bitmap bitmap = bitmapReference.get();
					if(bitmap!=null){
						mSoftBitmapCache.remove(key);
						Log.d(toString(), "removefrom bitmapReference");
					}else{
						mSoftBitmapCache.remove(key);
					}
				}
			}
			
		}
		
		private final static ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(HARD_CACHE_CAPACITY / 2);
		
		
		    //当硬引用缓存容量已满时，会使用一个碰撞缓存，用来存放从硬引用缓存中清除出来的图片  
		    @SuppressWarnings("serial")
			private HashMap<String,Bitmap> mHardBitmapCache = new LinkedHashMap<String,Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		        @Override  
		        protected boolean removeEldestEntry(Map.Entry<String,Bitmap> eldest) {  
		            // This runs after each put: the 31st entry raises the size to 31, so the
		            // eldest entry is copied to the soft map and evicted.
		            if (size() > HARD_CACHE_CAPACITY) {  
		                // 当硬引用缓存容量已满时，会使用一个碰撞缓存，用来存放从硬引用缓存中清除出来的图片  
		                mSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));  
		                return true;  
		            } else  
		                return false;  
		        }  
		    }; 	
		 
		
		public Bitmap getBitmapFromCache(String url) {  
		    
			url = Util.hashUrl(url);
			
			// 先从缓存中获取Bitmap  
		    Bitmap bitmap;  
		    synchronized (mHardBitmapCache) {
			    bitmap = mHardBitmapCache.get(url);  
			    if (bitmap != null) {  
			        // 如果找到的话，把元素移到LinkedHashMap的末尾，从而保证在LRU算法中是最后被删除  
			        mHardBitmapCache.remove(url);  
			        // The map is in access order, so get has already moved the hit; removing and
			        // re-putting it also leaves it as the newest entry.
			        mHardBitmapCache.put(url, bitmap);  
			        return bitmap;  
			    }  
			}
		    
			//如果硬引用缓存中找不到，到软引用缓存中找  
			SoftReference<Bitmap> bitmapReference = mSoftBitmapCache.get(url);  
			// A cleared soft reference counts as a miss, and its stale entry is removed.
			if (bitmapReference != null) {  
			    bitmap = bitmapReference.get();  
			    if (bitmap != null) {  
			        // 将图片移回硬缓存  
			        synchronized (mHardBitmapCache) {
			        	mHardBitmapCache.put(url, bitmap);
			        }
			        mSoftBitmapCache.remove(url);  
			        return bitmap;  
			    } else {  
			        mSoftBitmapCache.remove(url);  
			    }  
			}  
		  
			return null;  
		   
		}  

		
		public void addBitmapToCache(String url, Bitmap bitmap) {
			
			// Null bitmaps are logged and not stored.
			if (bitmap != null) {  
				
				url = Util.hashUrl(url);
				
				Log.d("1", "添加至缓存");
			    // 添加图片到缓存向  
			    synchronized (mHardBitmapCache) {
			    	if(mHardBitmapCache.size()>HARD_CACHE_CAPACITY){}
			    	Log.d("2", "添加至缓存" + url + "#####" + bitmap.toString());
			    	mHardBitmapCache.put(url, bitmap);
				}
			    
			} else {  
			    Log.d(toString(), "无法添加为NULL的图像");
			}  
			
		}

}
