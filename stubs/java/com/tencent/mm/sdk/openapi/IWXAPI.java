package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Stand-in for WeChat's API interface: not the real SDK.
 */
public interface IWXAPI {

	boolean registerApp(String appId);

	/**
	 * Takes PayReq, where WeChat's API takes BaseReq.
	 */
	boolean sendReq(PayReq req);
}
