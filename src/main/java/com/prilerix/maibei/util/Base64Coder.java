/*
 * Thin wrapper over the Android Base64 class; with the DEFAULT flags the output contains line
 * breaks.
 */
package com.prilerix.maibei.util;

import android.util.Base64;

/**
 * Base64 编码
 */
public class Base64Coder {

	/** 编码并按 76 个字符换行 */
	public static String encodeLines(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
}
