/*
 * Fetches one network-provider location in a blocking call and reports it through a
 * NetworkLocationResult callback. getLocation registers a listener, sleeps the calling thread,
 * reads the provider's last known location, unregisters and then calls back. The listener only
 * unregisters on its first fix, because the result comes from getLastKnownLocation and not from
 * the listener.
 */
package com.ixdaza.atp.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Network positioning class, to obtain network partition geographic information
 * 
 * 
 */
public class NetworkLocation {
	private String NPR = LocationManager.NETWORK_PROVIDER;

	private LocationListener locationLsr;
	private LocationManager locationMgr;
	private Location location;

	private NetworkLocationResult nlResult;

	@SuppressWarnings("unused")
	private Context context;
	private boolean enabled;

	public NetworkLocation(Context context) {
		this.context = context;
		locationLsr = new LocationListener() {
			@Override
			public void onLocationChanged(Location currLocation) {
				stop();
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
		locationMgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// The enabled state is read only here, so enabling the provider later does not change what
		// enabled() or getLocation see on this instance.
		enabled = locationMgr.isProviderEnabled(NPR);
	}

	/**
	 * Whether to open the Internet positioning
	 * @return
	 */
	public boolean enabled() {
		return enabled;
	}

	/**
	 * Calls after networking locating is enabled
	 * @param result
	 */
	public void getLocation(NetworkLocationResult result) {
		nlResult = result;
		if (!enabled) {
			nlResult.providerDisabled();
		} else {
			// Registering asks the provider for updates every 200 ms with no distance limit; the
			// reported location is read separately below.
			locationMgr.requestLocationUpdates(NPR, 200, 0, locationLsr);
			try {
				// Blocks the caller for 1.5 s before the last known location is read; an interrupt
				// only shortens the wait.
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Location location = locationMgr.getLastKnownLocation(NPR);
			stop();
			if(location == null){
				// The null location is passed on as is.
				nlResult.canNotGetLocation(location);
			}else{
				nlResult.myLocation(location);
			}
		}
	}

	/**
	 * Stop location
	 */
	public void stop() {
		try {
			if (locationMgr != null && locationLsr != null) {
				locationMgr.removeUpdates(locationLsr);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public abstract static class NetworkLocationResult {
		public abstract void myLocation(Location location);

		public abstract void canNotGetLocation(Location location);

		public abstract void providerDisabled();
	}

}
