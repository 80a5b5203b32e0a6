// Plain stand-in for the map vendor's location fix. Without a fix the coordinates are Double.MIN_VALUE,
// the type is 0 and the city is null.
package com.baidu.location;

public class BDLocation {
	private double latitude = Double.MIN_VALUE;
	private double longitude = Double.MIN_VALUE;
	private float radius;
	private int locType;
	private String city;

	BDLocation() {
	}

	BDLocation(double latitude, double longitude, float radius, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.locType = 1;
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	/** Android's coordinates, not converted. */
	public String getCoorType() {
		// Fixed here; Baidu's BDLocation gives the type chosen in the client's options, such as
		// bd09ll.
		return "wgs84";
	}

	/** 1 with a fix, 0 without. */
	public int getLocType() {
		return locType;
	}

	public String getCity() {
		return city;
	}
}
