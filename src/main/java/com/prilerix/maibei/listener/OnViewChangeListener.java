/*
 * Single-method callback through which a paging view reports the index of the page it has just
 * moved to.
 */
package com.prilerix.maibei.listener;

/**
 * 页面切换监听：MyScrollLayout 切到第 position 页时回调
 */
public interface OnViewChangeListener {

	void OnViewChange(int position);
}
