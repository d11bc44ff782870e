/*
 * Builds one option row from the radio_button layout and wires its three controls. Tapping the
 * button asks the parent MyRadioGroup to check this row's id. The minus and plus icons change the
 * count, and each change goes to MyLayoutEvents with this row's tag. setChecked resets the count
 * to its floor and shows or hides the count controls, while setNum is the only path here that
 * reports a count.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.prilerix.maibei.R;

/**
 * 商品选项的一行（布局 radio_button）：单选按钮加数量（减号、数量、加号）。
 * 只有选中的一行显示数量；数量改变时通过 MyLayoutEvents.calcuTotalPrice(num, tag) 报告。
 * tag 小于 groupCount 的是主选项，数量从 1 起；其余是补充装，数量从 0 起。
 */
public class MyRadioLayout extends LinearLayout {

	private RadioButton rbButton;
	private ImageView ivSubstract;
	private TextView tvNum;
	private ImageView ivPlus;
	private MyLayoutEvents events;
	private int tag;
	/**
	 * Lowest count the minus icon allows, fixed in the constructor.
	 */
	private int minNum;
	private int num;

	/** 数量改变的回调 */
	public interface MyLayoutEvents {
		void calcuTotalPrice(int num, int tag);
	}

	/**
	 * @param groupCount 主选项组的个数（fitgoods 的键数）
	 * @param tag 报告给 calcuTotalPrice 的标记
	 */
	public MyRadioLayout(Context context, AttributeSet attrs, int groupCount, int tag) {
		super(context, attrs);
		this.tag = tag;
		// With groupCount 2, tags 0 and 1 get a floor of 1 and tag 2 gets a floor of 0.
		minNum = tag < groupCount ? 1 : 0;
		LayoutInflater.from(context).inflate(R.layout.radio_button, this, true);
		rbButton = (RadioButton) findViewById(R.id.rb_button);
		ivSubstract = (ImageView) findViewById(R.id.iv_substract);
		tvNum = (TextView) findViewById(R.id.tv_num);
		ivPlus = (ImageView) findViewById(R.id.iv_plus);
		rbButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Inside a group, the group decides by comparing this view's id; outside one, the
				// row simply checks itself.
				if (getParent() instanceof MyRadioGroup) {
					((MyRadioGroup) getParent()).check(getId());
				} else {
					setChecked(true);
				}
			}
		});
		ivSubstract.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minus stops at minNum; plus has no upper limit here.
				if (num > minNum) {
					setNum(num - 1);
				}
			}
		});
		ivPlus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setNum(num + 1);
			}
		});
		// Rows start unchecked, so the count controls stay hidden until the row is chosen.
		setChecked(false);
	}

	public void setEvents(MyLayoutEvents events) {
		this.events = events;
	}

	public void setText(String text) {
		rbButton.setText(text);
	}

	/** 选中时数量回到起始值并显示数量，未选中时隐藏数量 */
	void setChecked(boolean checked) {
		rbButton.setChecked(checked);
		// The count goes back to minNum without calling calcuTotalPrice; only plus and minus
		// report a count.
		num = minNum;
		tvNum.setText(String.valueOf(num));
		// INVISIBLE rather than GONE keeps the space, so checked and unchecked rows keep the same
		// layout.
		int visibility = checked ? View.VISIBLE : View.INVISIBLE;
		ivSubstract.setVisibility(visibility);
		tvNum.setVisibility(visibility);
		ivPlus.setVisibility(visibility);
	}

	private void setNum(int num) {
		this.num = num;
		tvNum.setText(String.valueOf(num));
		if (events != null) {
			events.calcuTotalPrice(num, tag);
		}
	}
}
