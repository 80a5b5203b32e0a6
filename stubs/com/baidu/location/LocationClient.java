// Plain stand-in for the map vendor's location client (no vendor service here). It reports the device's
// position from Android's own LocationManager (the newest last known fix of any provider) and the city
// from Geocoder, to its registered listeners on the main thread, on start() and on requestLocation()
// while started. With no position it reports a BDLocation without a fix.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final Geocoder geocoder;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
		this.geocoder = new Geocoder(this.context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Reports once per call and never again by itself; Baidu's client keeps reporting at the scan
	 * span set in its options.
	 */
	public void start() {
		started = true;
		locate();
	}

	public boolean isStarted() {
		return started;
	}

	/** Reports again while started; 0 when a report is under way, 1 when not started. */
	public int requestLocation() {
		if (!started)
			return 1;
		locate();
		return 0;
	}

	public void stop() {
		started = false;
	}

	/** The Geocoder that names the city (tests give it addresses through its shadow). */
	public Geocoder getGeocoder() {
		return geocoder;
	}

	private void locate() {
		new Thread() {
			public void run() {
				final BDLocation location = fix();
				handler.post(new Runnable() {
					public void run() {
						if (started) {
							for (BDLocationListener listener : listeners)
								listener.onReceiveLocation(location);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Reads only fixes already stored and asks for no new one, so a device with none reports no
	 * fix; Baidu's client works out a fresh position.
	 */
	private BDLocation fix() {
		Location best = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getAllProviders()) {
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			// no location permission: no position
		}
		if (best == null)
			return new BDLocation();
		String city = null;
		try {
			List<Address> addresses = geocoder.getFromLocation(best.getLatitude(), best.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty())
				city = addresses.get(0).getLocality();
		} catch (Exception e) {
			// no geocoder or no network: no city
		}
		return new BDLocation(best.getLatitude(), best.getLongitude(), best.getAccuracy(), city);
	}
}
