/*
 * Keeps one checked row among its MyRadioLayout children. check() records the id, sets each row
 * checked or not by comparing child ids, then tells the listener. Rows call check() with their own
 * id when their button is tapped.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 商品选项组：子 View 为 MyRadioLayout，竖直排列，同一组只能选中一个（按子 View 的 id）。
 */
public class MyRadioGroup extends LinearLayout {

	/**
	 * View.NO_ID until the first check(), so no row is checked at start.
	 */
	private int mCheckedId = View.NO_ID;
	private OnCheckedChangeListener mListener;

	/** 选中项改变的回调 */
	public interface OnCheckedChangeListener {
		void onCheckedChanged(MyRadioGroup group, int checkedId);
	}

	public MyRadioGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * 选中 id 对应的一项，取消其他项，并通知监听器
	 * @param id 子 View 的 id
	 */
	public void check(int id) {
		// Checking the current id again does nothing. The listener is not called, and the chosen
		// row keeps its count instead of being reset by setChecked.
		if (id == mCheckedId) {
			return;
		}
		mCheckedId = id;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Children that are not MyRadioLayout are skipped. Every row's setChecked resets its
			// count, and only the new row shows its count controls.
			if (child instanceof MyRadioLayout) {
				((MyRadioLayout) child).setChecked(child.getId() == id);
			}
		}
		if (mListener != null) {
			mListener.onCheckedChanged(this, id);
		}
	}

	/** 当前选中项的 id，未选中时为 View.NO_ID */
	public int getCheckedRadioButtonId() {
		return mCheckedId;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
	}
}
