/*
 * ImageView subclass whose only change is to report every touch event as consumed.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 服务页可拖动的图标。
 * 自己接下每个触摸事件（包括 ACTION_DOWN），这样后续的 MOVE/UP 才会交给外部设置的 OnTouchListener。
 */
public class HomeIocView extends ImageView {

	public HomeIocView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// super runs first so normal ImageView handling such as pressed state and clicks still
		// happens, and then true is returned whatever super returned.
		super.onTouchEvent(event);
		return true;
	}
}
