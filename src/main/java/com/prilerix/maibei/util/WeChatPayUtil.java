/*
 * Payment request helpers: a random nonce of 32 hex characters, the current Unix time in seconds,
 * and an uppercase MD5 signature over the parameters in the given order with the API key appended.
 */
package com.prilerix.maibei.util;

import org.apache.http.NameValuePair;

import java.util.List;
import java.util.Random;

/**
 * 微信支付：随机串、时间戳和请求签名（MD5）。商户密钥不属于本应用，这里是占位值
 */
public class WeChatPayUtil {

	public static final String API_KEY = "YOUR_WECHAT_API_KEY";

	/** 32 位随机串 */
	public static String genNonceStr() {
		// The MD5 of a random long, so the result is always 32 lowercase hex characters built from
		// 64 random bits.
		return LruCacheUtil.hashKeyForDisk(String.valueOf(new Random().nextLong()));
	}

	/** 时间戳（秒） */
	public static long genTimeStamp() {
		return System.currentTimeMillis() / 1000;
	}

	/** 签名：按顺序拼成 name=value&...&key=密钥，取 MD5 的大写 */
	public static String genAppSign(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair param : params) {
			// Pairs are joined in list order, so order changes the signature; e.g. a=1, b=2 gives
			// a=1&b=2&key= followed by the key, and a null value is appended as the text null.
			sb.append(param.getName()).append('=').append(param.getValue()).append('&');
		}
		sb.append("key=").append(API_KEY);
		return LruCacheUtil.hashKeyForDisk(sb.toString()).toUpperCase();
	}
}
