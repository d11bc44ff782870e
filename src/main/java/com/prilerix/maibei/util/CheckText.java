/*
 * Validation helpers for form input. Each shows a short toast with the reason and returns false at
 * the first rule that fails, or returns true when the value passes.
 */
package com.prilerix.maibei.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 输入检查：不合格时提示原因并返回 false
 */
public class CheckText {

	/** 手机号：1 开头的 11 位数字 */
	public static boolean checkPhone(Context context, String phone) {
		if (Utils.isEmpty(phone)) {
			Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
			return false;
		}
		// matches must cover the whole string: a 1 followed by exactly ten digits; e.g.
		// 12345678901 passes, while a 10-digit string or one with a leading plus sign fails.
		if (!phone.matches("1\\d{10}")) {
			Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** 密码：至少 6 位 */
	public static boolean checkPwd(Context context, String pwd) {
		if (Utils.isEmpty(pwd)) {
			Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
			return false;
		}
		// length counts every character, including spaces, so six spaces pass once Utils.isEmpty
		// has accepted the value.
		if (pwd.length() < 6) {
			Toast.makeText(context, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * 检查是否为空
	 * @param name 提示中的名称，如“验证码”
	 * @return 不为空时 true
	 */
	public static boolean checkIsEmpty(Context context, String value, String name) {
		// Unlike the other checks, a value containing only whitespace also counts as empty here.
		if (value == null || value.trim().length() == 0) {
			Toast.makeText(context, name + "不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
