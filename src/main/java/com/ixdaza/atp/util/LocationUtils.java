/*
 * Location callback that reads the fix's latitude, longitude, radius, coordinate type and location
 * type without keeping any of them; point-of-interest results are ignored.
 */
package com.ixdaza.atp.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class LocationUtils {
	
	/**
	 * 实现实位回调监听
     */
    public static class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
        	
        	//Receive Location 
        	location.getLatitude(); 
        	location.getLongitude(); 
        	location.getRadius(); 
        	location.getCoorType();
        	location.getLocType();
        	
        }
        
        @Override
        public void onReceivePoi(BDLocation poiLocation) {
        }
		
    }

}
