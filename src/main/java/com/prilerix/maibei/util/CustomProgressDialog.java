/*
 * Dialog subclass whose static show builds, configures and displays the dialog in one call, then
 * returns it so the caller can dismiss it later.
 */
package com.prilerix.maibei.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.prilerix.maibei.R;

/**
 * 转圈的进度对话框，带一行提示文字
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * 显示进度对话框
	 * @param message 提示文字，为空时不显示
	 * @param cancelable 能否用返回键取消
	 * @param cancelListener 取消时的回调，可为 null
	 */
	public static CustomProgressDialog show(Context context, CharSequence message, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// The theme and layout must provide a view with id message; if they do not, findViewById
		// returns null and the next lines throw.
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.Custom_ProgressDialog);
		dialog.setContentView(R.layout.progress_custom);
		TextView tvMessage = (TextView) dialog.findViewById(R.id.message);
		if (message == null || message.length() == 0) {
			tvMessage.setVisibility(View.GONE);
		} else {
			tvMessage.setText(message);
		}
		dialog.setCancelable(cancelable);
		// Touching outside never cancels, even when cancelable is true, so only the back key can
		// cancel.
		dialog.setCanceledOnTouchOutside(false);
		// This listener runs on cancel but not on a plain dismiss().
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
		return dialog;
	}
}
