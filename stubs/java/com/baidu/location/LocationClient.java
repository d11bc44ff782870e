/*
 * Options are ignored and each start() reports once, unlike Baidu's client, which applies the scan
 * span and can keep reporting.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu's location client: not the real SDK.
 * start() reports one position to the registered listeners on the main thread: the system
 * property maibei.location ("lat,lng") if set, else the default position below (Guangzhou).
 */
public class LocationClient {

	public static final double DEFAULT_LAT = 23.129163;
	public static final double DEFAULT_LNG = 113.264435;

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void start() {
		started = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = currentLocation();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	private static BDLocation currentLocation() {
		BDLocation location = new BDLocation();
		location.setLatitude(DEFAULT_LAT);
		location.setLongitude(DEFAULT_LNG);
		String value = System.getProperty("maibei.location");
		if (value != null) {
			String[] parts = value.split(",");
			try {
				double lat = Double.parseDouble(parts[0].trim());
				double lng = Double.parseDouble(parts[1].trim());
				location.setLatitude(lat);
				location.setLongitude(lng);
			} catch (RuntimeException e) {
				// 格式不对时用默认位置
			}
		}
		return location;
	}
}
