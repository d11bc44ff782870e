/*
 * Configures a caller-supplied location client for a single fix in bd09ll coordinates. It attaches
 * one static listener that writes the received latitude and longitude into MyApplication, where
 * other code reads them. InitLocation only sets options and registers the listener; it does not
 * start the client.
 */
package com.prilerix.maibei.util;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位：设置定位客户端的参数，收到的位置存入 MyApplication
 */
public class BDLocation {

	/** 把位置存入 MyApplication 的监听（所有界面共用一个） */
	private static final BDLocationListener LISTENER = new BDLocationListener() {
		@Override
		public void onReceiveLocation(com.baidu.location.BDLocation location) {
			// A null fix is ignored, so the previously stored coordinates stay in place.
			if (location == null) {
				return;
			}
			MyApplication.getInstance().setUserLat(location.getLatitude());
			MyApplication.getInstance().setUserLng(location.getLongitude());
		}
	};

	private LocationClient mLocationClient;

	public BDLocation(Context context, LocationClient mLocationClient) {
		this.mLocationClient = mLocationClient;
	}

	/**
	 * 百度经纬度坐标，定位一次
	 */
	public void InitLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09ll");
		// A scan span of 0 requests one location instead of periodic updates.
		option.setScanSpan(0);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(LISTENER);
	}
}
