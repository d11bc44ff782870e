/*
 * Draws the 26 letters of LETTERS in equal slots down its height and turns a touch into a slot
 * index. While the finger is down or moving, each new index is highlighted and passed as a section
 * to the list adapter's SectionIndexer, and the list jumps to the returned position. Lifting the
 * finger clears the highlight.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 品牌列表右侧的 A-Z 索引条。
 * 手指按下或滑过某个字母时，列表跳到该字母（没有则下一个字母）的第一项；
 * 位置由列表适配器的 SectionIndexer 给出，section 为字母在 LETTERS 中的序号。
 */
public class MySidebar extends View {

	/** 索引字母，也是 BrandAdapter 的 sections */
	public static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Colors are ARGB: normal text, the touched letter, and a translucent dark background shown
	 * while touched.
	 */
	private static final int NORMAL_COLOR = 0xFF555555;
	private static final int CHOSEN_COLOR = 0xFF1E88E5;
	private static final int PRESSED_BG = 0x33000000;

	private ListView mListView;
	/**
	 * -1 means no touch is in progress; onDraw then draws neither background nor highlight.
	 */
	private int mChosen = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MySidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics()));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** 设置要跳转的列表 */
	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mChosen != -1) {
			canvas.drawColor(PRESSED_BG);
		}
		// Each letter gets an equal slot; a height of 520 gives 20 per letter.
		float itemHeight = (float) getHeight() / LETTERS.length;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChosen ? CHOSEN_COLOR : NORMAL_COLOR);
			// Ascent is negative, so subtracting ascent and descent and halving places the
			// baseline that centres the text in its slot.
			float y = itemHeight * i + (itemHeight - fm.ascent - fm.descent) / 2;
			canvas.drawText(LETTERS[i], getWidth() / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Maps y to a slot: y 100 in a height of 520 gives 100 / 520 * 26 = 5, which is
		// LETTERS[5], F. The clamp keeps moves above or below the view on A or Z.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(index, LETTERS.length - 1));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Only a change of letter moves the list, so small moves within one slot do nothing.
			if (index != mChosen) {
				mChosen = index;
				scrollList(index);
				invalidate();
			}
			break;
		// Any other action, such as lifting or cancel, clears the highlight.
		default:
			mChosen = -1;
			invalidate();
			break;
		}
		return true;
	}

	/** 列表跳到该字母的第一项 */
	private void scrollList(int section) {
		if (mListView == null) {
			return;
		}
		ListAdapter adapter = mListView.getAdapter();
		// Adapters without SectionIndexer are ignored, and a negative position is not applied.
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(section);
			if (position >= 0) {
				mListView.setSelection(position);
			}
		}
	}
}
