/*
 * Builds the quoted key=value order string for a mobile payment and signs it. The signature is the
 * lowercase MD5 hex of that string with the merchant key appended, computed with
 * LruCacheUtil.hashKeyForDisk. getSignType supplies the matching sign_type field.
 */
package com.prilerix.maibei.util;

/**
 * 支付宝支付：生成订单信息并签名（MD5）。商户参数不属于本应用，这里是占位值
 */
public class AliPayUtil {

	public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";
	public static final String SELLER = "YOUR_ALIPAY_SELLER_ID";
	public static final String KEY = "YOUR_ALIPAY_MD5_KEY";
	public static final String NOTIFY_URL = "http://server.example/notify/alipay";

	/**
	 * 订单信息
	 * @param orderNo 订单号
	 * @param subject 商品名称
	 * @param body 商品描述
	 * @param price 金额（元）
	 */
	public static String getOrderInfo(String orderNo, String subject, String body, String price) {
		// Values are placed between double quotes without any escaping, so orderNo, subject, body
		// and price must not contain a quote or an ampersand.
		return "partner=\"" + PARTNER + "\""
				+ "&seller_id=\"" + SELLER + "\""
				+ "&out_trade_no=\"" + orderNo + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\""
				+ "&total_fee=\"" + price + "\""
				+ "&notify_url=\"" + NOTIFY_URL + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\"";
	}

	/** 签名：订单信息加商户密钥的 MD5 */
	public static String sign(String content) {
		// Produces 32 lowercase hex characters; the digest covers the content exactly as given, so
		// the content must be the final order string.
		return LruCacheUtil.hashKeyForDisk(content + KEY);
	}

	public static String getSignType() {
		return "sign_type=\"MD5\"";
	}
}
