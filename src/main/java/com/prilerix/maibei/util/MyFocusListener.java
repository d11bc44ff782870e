/*
 * Focus listener that captures an EditText's hint once, at construction, and clears it while the
 * field has focus. The captured text is restored when focus leaves.
 */
package com.prilerix.maibei.util;

import android.view.View;
import android.widget.EditText;

/**
 * 输入框获得焦点时隐藏提示文字，失去焦点时恢复
 */
public class MyFocusListener implements View.OnFocusChangeListener {

	private EditText editText;
	private CharSequence hint;

	public MyFocusListener(EditText editText) {
		this.editText = editText;
		// Captured only here, so a hint set later through setHint is replaced by this value on the
		// next loss of focus.
		this.hint = editText.getHint();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		editText.setHint(hasFocus ? null : hint);
	}
}
