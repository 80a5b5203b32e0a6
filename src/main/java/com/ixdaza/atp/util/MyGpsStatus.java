package com.ixdaza.atp.util;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Iterator;

/**
 * Get the GPS status information
 * 
 * 
 */
public class MyGpsStatus {

	private Context context;
	private LocationManager locationMgr;
	private GpsStatus gpsStatus;
	private long startTime;
	private long timeout;
	boolean enabled;
	private int gpsStatusChangeNum;
	private MyGpsStatusResult result;

	public MyGpsStatus(Context context) {
		this.context = context;
		this.gpsStatusChangeNum = 0;
		locationMgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		enabled = false;
		// This is compared against elapsed milliseconds in the satellite-status handler, so the
		// default is 300 ms.
		timeout = 300;
	}

	public boolean enabled() {
		// Reads the provider state again on every call and stores it in the field.
		this.enabled = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return enabled;
	}

	/**
	 * Get GPS information
	 * 
	 * @param result
	 */
	public void getGpsStatus(MyGpsStatusResult result) {
		this.result = result;
		if (!locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// No listeners are registered in this branch, so no later callbacks arrive.
			result.providerDisabled("GPS PROVIDER DISABLED");
		} else {
			// Start of the timeout window. Each call restarts it.
			startTime = Calendar.getInstance().getTimeInMillis();
			// The location listener is empty, but this request keeps the GPS provider running so
			// status events arrive. Updates come at most every 500 ms, with no minimum distance.
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					500, 0, locationListener);
			locationMgr.addGpsStatusListener(gpsListener);
		}
	}

	/**
	 * To stop the GPS information receiving.
	 */
	public void stop() {
		try {
			if (locationMgr != null ){
				if(locationListener != null){
					locationMgr.removeUpdates(locationListener);
				}
				if(gpsListener != null){
					locationMgr.removeGpsStatusListener(gpsListener);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * A local location data and GPS data when the change monitor class
	 */
	private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			Iterator<GpsSatellite> itr;
			int prn = 0;
			String satellitesInfo = "";
			
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				// Time to first fix, from a status read now: no satellite event may have come yet
				MyGpsStatus.this.gpsStatus = locationMgr.getGpsStatus(null);
				int timeToFirstFix = MyGpsStatus.this.gpsStatus.getTimeToFirstFix();
				Location loc = locationMgr
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				MyGpsStatus.this.result.myLocation(timeToFirstFix, loc);
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: 
				gpsStatusChangeNum++;
				// Passing null makes the manager allocate a new GpsStatus on each event.
				MyGpsStatus.this.gpsStatus = locationMgr.getGpsStatus(null);
				// Get satellite list
				itr = MyGpsStatus.this.gpsStatus.getSatellites().iterator();
				GpsSatellite gs;
				while (itr.hasNext()) {
					// Running count of listed satellites, not the satellite's PRN, which
					// gs.getPrn() gives.
					prn++;
					gs = itr.next();
					// The common information
					satellitesInfo = satellitesInfo + "No " + prn + " satellite:\n"
							+ "Azimuth:" + gs.getAzimuth();
					satellitesInfo = satellitesInfo + " Elevation:" + gs.getElevation();
					satellitesInfo = satellitesInfo + " PRN:" + gs.getPrn();
					satellitesInfo = satellitesInfo + " SNR:" + gs.getSnr();
					satellitesInfo = satellitesInfo + " HasAlmanac:" + gs.hasAlmanac();
					satellitesInfo = satellitesInfo + " hasEphemeris:" + gs.hasEphemeris() + "\n";
				}
				// For example, the third event with two satellites starts with "(3)Total 2
				// Satellites" followed by two entries.
				satellitesInfo = "(" + gpsStatusChangeNum + ")Total " + prn + " Satellites\n" + satellitesInfo;
				MyGpsStatus.this.result.myGpsStatus(prn, satellitesInfo);
				// Over the time
				long now = Calendar.getInstance().getTimeInMillis();
				// Fires on every satellite event once the timeout has passed, until stop() removes
				// the listener.
				if (now - timeout > startTime) {
					MyGpsStatus.this.result.onTimeOut();
				}
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				MyGpsStatus.this.result.gpsSystemStarted();
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				MyGpsStatus.this.result.gpsSystemStopped();
				break;
			}
		}
	};

	/**
	 * The location change class
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	public static abstract class MyGpsStatusResult {

		/**
		 * millisec is the time to first fix. loc is the last known GPS location and may be null.
		 */
		public abstract void myLocation(int millisec, Location loc);

		/**
		 * Get satellite information
		 * 
		 * @param satellitesNum
		 *            the quantity of the satellite
		 * @param satellitesInfo
		 *            the information of the satellite
		 */
		public abstract void myGpsStatus(int satellitesNum, String satellitesInfo);

		/**
		 * System time detection
		 */
		public abstract void onTimeOut();

		/**
		 * Positioning service is not open
		 * 
		 * @param warning
		 *            the warning information
		 */
		public abstract void providerDisabled(String warning);

		/**
		 * GPS system is stopped.
		 */
		public abstract void gpsSystemStopped();

		/**
		 * GPS system is started
		 */
		public abstract void gpsSystemStarted();
	}
}
