/*
 * An ImageView subclass with only the XML constructor; taps are handled by a PhotoViewAttacher set
 * on it.
 */
package com.prilerix.maibei.widget.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 图片预览页的图片控件；点击由 PhotoViewAttacher 处理（不缩放）。
 */
public class PhotoView extends ImageView {

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
