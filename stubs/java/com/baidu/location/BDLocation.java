/*
 * Just latitude and longitude, unlike Baidu's class.
 */
package com.baidu.location;

/**
 * Stand-in for Baidu's location result: not the real SDK.
 */
public class BDLocation {

	private double latitude;
	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
