/*
 * Reports connectivity and GPS state through the ConnectivityManager and LocationManager system
 * services, and turns numeric status codes into short toast messages. wifiInfo and mobileInfo each
 * check one transport, netInfo checks both and tells the user when neither is up, and
 * showNetStatus picks one message per code. All methods are static and keep no state, so they can
 * be called in any order. The Context is used only to reach system services or to show toasts, so
 * the toast-showing methods must be called from a thread that can show toasts, normally the main
 * thread.
 */
package com.prilerix.maibei.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

public class NetUtil {
	/**
	 * Returns true only when a Wi-Fi NetworkInfo exists and its state is exactly CONNECTED. A
	 * device with no Wi-Fi entry gets null info, which leaves the state null and the result false.
	 * CONNECTING, SUSPENDED or DISCONNECTED also give false.
	 */
	public static boolean wifiInfo(Context mContext) {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State wifi = null;
		boolean flag = false;
		if (info != null) {
			wifi = info.getState();
		}
		// With the constant on the left, a null state simply compares unequal instead of throwing.
		if (NetworkInfo.State.CONNECTED == wifi) {
			flag = true;
		}
		return flag;
	}
	/**
	 * Same rule as wifiInfo, applied to the mobile data network: null info or any state other than
	 * CONNECTED gives false.
	 */
	public static boolean mobileInfo(Context mContext) {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobile = null;
		boolean flag = false;
		if (info != null) {
			mobile = info.getState();
		}
		if (NetworkInfo.State.CONNECTED == mobile) {
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 判断GPS是否打开
	 * @param mContext
	 * @return GPS是否打开
	 */
	public static boolean isGpsOPen(Context mContext) {
		// This only tells whether the GPS provider is switched on in settings, not whether a
		// position fix is available.
		LocationManager alm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		return alm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Returns true when either Wi-Fi or mobile is CONNECTED. Callers can use it as a guard before
	 * a request, because it already shows the user a "no network" toast when it returns false.
	 */
	public static boolean netInfo(Context mContext) {
		ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi_info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile_info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State wifi = null;
		NetworkInfo.State mobile = null;
		boolean status = false;
		if (wifi_info != null) {
			wifi = wifi_info.getState();
		}
		if (mobile_info != null) {
			mobile = mobile_info.getState();
		}
		// A missing NetworkInfo leaves its state null, which counts as not connected. So a device
		// lacking one transport depends only on the other.
		if (NetworkInfo.State.CONNECTED != wifi && NetworkInfo.State.CONNECTED != mobile) {
			Toast.makeText(mContext, "当前无网络连接,请稍后再试", Toast.LENGTH_SHORT).show();
		} else {
			status = true;
		}
		return status;
	}
	
	/**
	 * Codes that match no case show nothing, because there is no default branch. Callers may pass
	 * any server code without checking it first. The negative codes are client-side network
	 * failures; UpdateUtil passes -1 when its version check fails.
	 */
	public static void showNetStatus(Context mContext, int errcode) {
		switch (errcode) {
		// 网络状态错误，自定义错误码
		case -1:
			// The three network messages are worded the same and differ only in the code pair, so
			// a user's report still shows which failure happened.
			Toast.makeText(mContext, "(-1,-1) 网络连接错误,请稍后重试", Toast.LENGTH_SHORT).show();
			break;
		case -2:
			Toast.makeText(mContext, "(-1,-2) 网络连接错误,请稍后重试", Toast.LENGTH_SHORT).show();
			break;
		case -3:
			Toast.makeText(mContext, "(-1,-3) 网络连接错误,请稍后重试", Toast.LENGTH_SHORT).show();
			break;
		// 注册
		case 1011:
			Toast.makeText(mContext, "手机号码不符合规范", Toast.LENGTH_SHORT).show();
			break;
		case 1012:
			Toast.makeText(mContext, "对不起，该手机号已被注册", Toast.LENGTH_SHORT).show();
			break;
		case 1013:
			Toast.makeText(mContext, "对不起，密码不符合规范", Toast.LENGTH_SHORT).show();
			break;
		case 1014:
			Toast.makeText(mContext, "对不起，手机号或者密码不符合规范", Toast.LENGTH_SHORT).show();
			break;
		// 登录
		case 1021:
			Toast.makeText(mContext, "对不起，账号不存在，请重新登陆", Toast.LENGTH_SHORT).show();
			break;
		case 1022:
			Toast.makeText(mContext, "对不起，该手机号不符合规范", Toast.LENGTH_SHORT).show();
			break;
		case 1023:
			Toast.makeText(mContext, "对不起，密码错误，请重新登陆", Toast.LENGTH_SHORT).show();
			break;
		case 1024:
			Toast.makeText(mContext, "对不起，该号码已被冻结", Toast.LENGTH_SHORT).show();
			break;
		// 修改用户信息
		case 1032:
			Toast.makeText(mContext, "对不起，用户信息修改失败", Toast.LENGTH_SHORT).show();
			break;
		// 爱车信息
		case 1033:
			Toast.makeText(mContext, "对不起，传入数据有误", Toast.LENGTH_SHORT).show();
			break;
		case 1034:
			Toast.makeText(mContext, "对不起，数据库中无此车信息", Toast.LENGTH_SHORT).show();
			break;
		case 1035:
			Toast.makeText(mContext, "对不起，没有关联的爱车", Toast.LENGTH_SHORT).show();
			break;
		case 1036:
			Toast.makeText(mContext, "对不起，没有用户信息", Toast.LENGTH_SHORT).show();
			break;
		case 1038: // 用户反馈
			Toast.makeText(mContext, "对不起，反馈失败", Toast.LENGTH_SHORT).show();
			break;
		case 1039: // 添加用户收货地址
			Toast.makeText(mContext, "对不起，添加用户收货地址失败", Toast.LENGTH_SHORT).show();
			break;
		case 1041:
			Toast.makeText(mContext, "对不起，没有重置信息", Toast.LENGTH_SHORT).show();
			break;
		case 1042:
			Toast.makeText(mContext, "对不起，重置密码超时,请重试", Toast.LENGTH_SHORT).show();
			break;
		case 1043:
			Toast.makeText(mContext, "对不起，没有该用户", Toast.LENGTH_SHORT).show();
			break;
		case 1044:
			Toast.makeText(mContext, "对不起，密码错误", Toast.LENGTH_SHORT).show();
			break;
		case 1049:
			Toast.makeText(mContext, "原密码不能与新密码相同", Toast.LENGTH_SHORT).show();
			break;
		// 团购信息
		case 2011:
			Toast.makeText(mContext, "对不起，无该团购信息数据", Toast.LENGTH_SHORT).show();
			break;
		// 首页信息
		case 3011:
			Toast.makeText(mContext, "对不起，获取首页信息失败", Toast.LENGTH_SHORT).show();
			break;
		// 订单提交
		case 5011:
			Toast.makeText(mContext, "对不起，订单提交失败，请重新提交", Toast.LENGTH_SHORT).show();
			break;
		// 抢购
		case 5012:
			Toast.makeText(mContext, "对不起，抢购已经结束", Toast.LENGTH_SHORT).show();
			break;
		case 5013:
			Toast.makeText(mContext, "对不起，商品已经被抢完", Toast.LENGTH_SHORT).show();
			break;
		case 5014:
			Toast.makeText(mContext, "对不起，订单数据错误", Toast.LENGTH_SHORT).show();
			break;
		// 取消订单
		case 5015:
			Toast.makeText(mContext, "对不起，该订单无法取消", Toast.LENGTH_SHORT).show();
			break;
		// 订单详情
		case 5016:
			Toast.makeText(mContext, "对不起，订单信息错误", Toast.LENGTH_SHORT).show();
			break;
		case 5017: // 收货
			Toast.makeText(mContext, "对不起，该订单不属于已付款并可以收货状态", Toast.LENGTH_SHORT).show();
			break;
		case 5018:
			Toast.makeText(mContext, "对不起，暂时无法收货", Toast.LENGTH_SHORT).show();
			break;

		case 5021:
			Toast.makeText(mContext, "对不起，购买数量已超过最大可购买量", Toast.LENGTH_SHORT).show();
			break;
		// 微信支付
		case 5041:
			Toast.makeText(mContext, "对不起，微信支付获取token失败", Toast.LENGTH_SHORT).show();
			break;
		case 5042:
			Toast.makeText(mContext, "对不起，微信预支付获取preid失败", Toast.LENGTH_SHORT).show();
			break;
		// 文章
		case 6011:
			Toast.makeText(mContext, "对不起，文章分类ID不存在或无效", Toast.LENGTH_SHORT).show();
			break;
		case 6012:
			Toast.makeText(mContext, "对不起，文章ID不存在", Toast.LENGTH_SHORT).show();
			break;
		case 6013:
			Toast.makeText(mContext, "对不起，文章获取失败", Toast.LENGTH_SHORT).show();
			break;
		// 评论
		case 6014:
			Toast.makeText(mContext, "对不起，评论发表失败", Toast.LENGTH_SHORT).show();
			break;

		// 6016 means there are no more comments to load, so it reads as a notice rather than an
		// error, though it goes through the same toast path.
		case 6016:
			Toast.makeText(mContext, "没有更多评论了", Toast.LENGTH_SHORT).show();
			break;
		// 短信获取
		case 9099:
			Toast.makeText(mContext, "对不起，短信获取失败，请重新获取", Toast.LENGTH_SHORT).show();
			break;
		// 服务器错误
		case 10119:
			// This only shows a toast asking the user to log in again; nothing here clears the
			// session or opens a login screen.
			Toast.makeText(mContext, "对不起，服务器错误，请重新登陆", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
