/*
 * Text watcher that recomputes a button's enabled state after each edit from the trimmed length of
 * an EditText's text; only afterTextChanged does any work.
 */
package com.prilerix.maibei.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * 输入的内容（去掉首尾空格）达到最少字数时按钮才可点击
 */
public class MyTextWatcher implements TextWatcher {

	private EditText editText;
	private Button button;
	private int minLength;

	public MyTextWatcher(EditText editText, Button button, int minLength) {
		this.editText = editText;
		this.button = button;
		this.minLength = minLength;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// e.g. minLength 4 with the text "  ab  " trims to 2 and disables the button; since this
		// runs only on edits, the button's state before the first edit is whatever it was set to.
		button.setEnabled(editText.getText().toString().trim().length() >= minLength);
	}
}
