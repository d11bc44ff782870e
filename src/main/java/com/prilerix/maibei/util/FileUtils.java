/*
 * Holds a bitmap size helper: bytes per row times the number of rows; e.g. a 100x50 ARGB_8888
 * bitmap is 400 * 50 = 20,000 bytes.
 */
package com.prilerix.maibei.util;

import android.graphics.Bitmap;

/**
 * 文件和图片的工具方法
 */
public class FileUtils {

	/** 位图占用的字节数，bitmap 为 null 时返回 0 */
	public static int getBitmapSize(Bitmap bitmap) {
		if (bitmap == null) {
			return 0;
		}
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
