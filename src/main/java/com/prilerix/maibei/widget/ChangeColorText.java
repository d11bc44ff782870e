/*
 * Custom view that draws an icon above a centered text label and blends both from their normal
 * look toward a highlight color by a level from 0 to 1. The constructor reads the icon, color,
 * text and text size from XML attributes. setIconAlpha stores the level and invalidates the view.
 * onDraw paints each element twice, first normally and then tinted at that level, so intermediate
 * levels give a cross-fade.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.prilerix.maibei.R;

/**
 * 主界面底部的标签指示器：上方图标，下方文字。
 * setIconAlpha(0..1) 决定高亮色的深浅：0 为灰色，1 为完全的高亮色（XML 属性 color）。
 */
public class ChangeColorText extends View {

	/**
	 * Base text color drawn under the highlight layer.
	 */
	private static final int NORMAL_COLOR = 0xFF666666;

	private Drawable mIcon;
	/**
	 * Default highlight, kept when the XML color attribute is absent.
	 */
	private int mColor = 0xFF2E9E3E;
	private String mText = "";
	private float mAlpha;
	private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ChangeColorText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 12 sp converted to pixels, used when the textSize attribute is missing.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				getResources().getDisplayMetrics());
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorText);
		Drawable icon = a.getDrawable(R.styleable.ChangeColorText_icon);
		if (icon != null) {
			// mutate gives this view its own drawable state, so the color filter and alpha set in
			// onDraw do not leak into other users of the same resource.
			mIcon = icon.mutate();
		}
		mColor = a.getColor(R.styleable.ChangeColorText_color, mColor);
		if (a.getString(R.styleable.ChangeColorText_text) != null) {
			mText = a.getString(R.styleable.ChangeColorText_text);
		}
		textSize = a.getDimension(R.styleable.ChangeColorText_textSize, textSize);
		a.recycle();
		mTextPaint.setTextSize(textSize);
	}

	/**
	 * 设置高亮程度并重绘
	 * @param alpha 0（未选中）到 1（选中）
	 */
	public void setIconAlpha(float alpha) {
		mAlpha = alpha;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The level is scaled to 0..255 and rounded up; e.g. 0.5 gives 127.5, which becomes 128,
		// so any level above 0 shows some tint.
		int alpha = (int) Math.ceil(255 * mAlpha);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		int textHeight = (int) Math.ceil(fm.descent - fm.ascent);
		// The icon is a square that fits both the padded width and the height left after the text
		// line; e.g. a 100x120 view with no padding and a 16 px text line gives min(100, 104) =
		// 100.
		int iconSize = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom() - textHeight);
		int left = (getWidth() - iconSize) / 2;
		// Centers the icon and text block vertically; with the same numbers, (120 - 16 - 100) / 2
		// = 2.
		int top = (getHeight() - textHeight - iconSize) / 2;
		if (mIcon != null && iconSize > 0) {
			// 先画原图标，再按 alpha 叠一层高亮色的同形图标
			mIcon.setBounds(left, top, left + iconSize, top + iconSize);
			// The drawable keeps the tint from the previous frame, so the filter and alpha are
			// reset before the plain pass.
			mIcon.setColorFilter(null);
			mIcon.setAlpha(255);
			mIcon.draw(canvas);
			// SRC_IN paints the highlight color only where the icon is opaque, which keeps its
			// shape.
			mIcon.setColorFilter(mColor, PorterDuff.Mode.SRC_IN);
			mIcon.setAlpha(alpha);
			mIcon.draw(canvas);
		}
		float x = (getWidth() - mTextPaint.measureText(mText)) / 2;
		// ascent is negative, so subtracting it places the baseline one ascent below the icon; a
		// negative iconSize is treated as 0.
		float y = top + Math.max(iconSize, 0) - fm.ascent;
		mTextPaint.setColor(NORMAL_COLOR);
		mTextPaint.setAlpha(255);
		canvas.drawText(mText, x, y, mTextPaint);
		mTextPaint.setColor(mColor);
		mTextPaint.setAlpha(alpha);
		canvas.drawText(mText, x, y, mTextPaint);
	}
}
