/*
 * Process-wide state holder. onCreate publishes the instance for static access, restores the
 * signed-in user's fields from the preferences given by Utils.getSP, and creates the location
 * client. Other code then reads and changes these fields through the accessors, and registers
 * activities so that exit can finish them all. Setters change only the in-memory values; nothing
 * here writes them back to preferences.
 */
package com.prilerix.maibei.util;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;

import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用全局对象：登录用户的信息（启动时从 loginInfo 恢复）、用户位置、定位客户端和打开的界面
 */
public class MyApplication extends Application {

	/**
	 * Assigned in onCreate, so getInstance returns null before the Application object has been
	 * created.
	 */
	private static MyApplication instance;

	/** 定位客户端，由 BDLocation 设置参数并监听 */
	public LocationClient mLocationClient;

	private String phone;
	private String pwd;
	private String userId;
	private String nickName;
	private String portrait;
	private boolean login;

	private double userLat;
	private double userLng;

	private List<Activity> activities = new ArrayList<Activity>();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		SharedPreferences sp = Utils.getSP(this);
		phone = sp.getString("phone", null);
		pwd = sp.getString("password", null);
		userId = sp.getString("userId", null);
		nickName = sp.getString("nickName", null);
		login = sp.getBoolean("isLogin", false);
		// The portrait key is prefixed with the stored userId; e.g. userId 42 reads the key
		// 42portrait, and when no userId is stored the string concatenation yields nullportrait.
		portrait = sp.getString(userId + "portrait", null);
		mLocationClient = new LocationClient(this);
	}

	public void addActivity(Activity activity) {
		// A duplicate registration is ignored, so each activity appears at most once.
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public void remove(Activity activity) {
		activities.remove(activity);
	}

	/** 关闭所有登记的界面 */
	public void exit() {
		// Iterates over a copy so that any remove call made while activities finish cannot disturb
		// the loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Cleared afterwards so the list keeps no references to the finished activities.
		activities.clear();
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getLoginUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public double getUserLat() {
		return userLat;
	}

	public void setUserLat(double userLat) {
		this.userLat = userLat;
	}

	public double getUserLng() {
		return userLng;
	}

	public void setUserLng(double userLng) {
		this.userLng = userLng;
	}
}
