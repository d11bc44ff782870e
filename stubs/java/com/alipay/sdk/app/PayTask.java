package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for Alipay's PayTask: not the real SDK. No payment is made: pay() answers that the
 * user cancelled, unless a test has set the next answer with setNextResult.
 */
public class PayTask {

	/** 用户取消支付的结果 */
	public static final String CANCELLED = "resultStatus={6001};memo={用户中途取消};result={}";

	private static String nextResult;

	public PayTask(Activity activity) {
	}

	/** 仅供测试：下一次 pay() 的结果 */
	public static synchronized void setNextResult(String result) {
		nextResult = result;
	}

	public String pay(String payInfo) {
		synchronized (PayTask.class) {
			String result = nextResult != null ? nextResult : CANCELLED;
			// Cleared after use, so a set result answers one pay() call only.
			nextResult = null;
			return result;
		}
	}
}
