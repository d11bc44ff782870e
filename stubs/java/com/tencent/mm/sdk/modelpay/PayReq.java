package com.tencent.mm.sdk.modelpay;

/**
 * Stand-in for WeChat's pay request: not the real SDK. Holds the fields only.
 */
public class PayReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
