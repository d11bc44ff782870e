/*
 * A ViewPager subclass with only the XML constructor, adding no behaviour of its own.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 首页广告、商品图片和图片预览用的 ViewPager（布局里使用，行为同 ViewPager）。
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
