/*
 * Three helpers that ignore null and detach drawables from views. The image-view version clears
 * both the image and the background, while the layout versions clear only the background.
 */
package com.prilerix.maibei.util;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 释放控件的图片：去掉图片和背景（不回收位图，位图可能还在缓存中被别处使用）；控件为 null 时不做任何事
 */
public class CleanImgCache {

	@SuppressWarnings("deprecation")
	public static void cleanImageViewCache(ImageView imageView) {
		if (imageView != null) {
			imageView.setImageDrawable(null);
			imageView.setBackgroundDrawable(null);
		}
	}

	@SuppressWarnings("deprecation")
	public static void cleanRelativeCache(RelativeLayout layout) {
		if (layout != null) {
			layout.setBackgroundDrawable(null);
		}
	}

	@SuppressWarnings("deprecation")
	public static void cleanLinearCache(LinearLayout layout) {
		if (layout != null) {
			layout.setBackgroundDrawable(null);
		}
	}
}
