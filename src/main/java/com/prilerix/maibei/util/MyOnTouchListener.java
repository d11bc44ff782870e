/*
 * Touch listener that returns false for every event, so the view it is attached to handles touches
 * normally.
 */
package com.prilerix.maibei.util;

import android.view.MotionEvent;
import android.view.View;

import com.prilerix.maibei.widget.MyViewPager;

/**
 * 首页轮播图的触摸监听：不拦截触摸，轮播图照常滑动（自动轮播由 HomeFragment 自己控制）
 */
public class MyOnTouchListener implements View.OnTouchListener {

	public MyOnTouchListener(MyViewPager viewPager) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
