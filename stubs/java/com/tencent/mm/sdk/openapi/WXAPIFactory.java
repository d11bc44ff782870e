package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for WeChat's API factory: not the real SDK. No WeChat app is present, so the API
 * it returns registers nothing and sends no request (both answer false): nothing is paid.
 */
public class WXAPIFactory {

	/**
	 * Context and appId are ignored, unlike WeChat's factory.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return false;
			}

			@Override
			public boolean sendReq(PayReq req) {
				return false;
			}
		};
	}
}
