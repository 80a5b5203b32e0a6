/*
 * Receives location fixes, stores the latitude and longitude as strings in the Global singleton,
 * and stops the attached LocationClient after the first usable fix, so that locating runs once per
 * start. A caller must set the client before fixes arrive for this one-shot stop to happen.
 */
package com.ixdaza.atp.service;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.ixdaza.atp.cc.Global;

/**
 * 当定位有结果时触发此监听，并设置了locationclient时会自动关闭 
 *
 */
public class ATPLocationListener implements BDLocationListener {
	
  
        /**
         * Client stopped after a usable fix; when it is null, nothing is stopped.
         */
        private LocationClient locationClient  ;

	public LocationClient getLocationClient() {
	    return locationClient;
        }

        public void setLocationClient(LocationClient locationClient) {
            this.locationClient = locationClient;
        }

        @Override
	public void onReceiveLocation(BDLocation location) {
		//当精确定位失败时不处理
		if(location == null || location.getLatitude()==Double.MIN_VALUE || location.getLongitude()==Double.MIN_VALUE){
		    return ;
		}
		Global.getInstance().setCoor1(location.getLatitude()+"");
		Global.getInstance().setCoor2(location.getLongitude()+"");
		if(locationClient != null){
		    //关闭定位
		    locationClient.stop();
		}
		Log.d("ATPLocationListener", "ATPLocationListener:location:"+Global.getInstance().getCoor1()+","+Global.getInstance().getCoor2());
	}

	@Override
	public void onReceivePoi(BDLocation location) {
	}

}
