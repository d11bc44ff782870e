/*
 * Shows the user agreement layout only while the screen is visible, swapping in an empty layout in
 * onStop and restoring it in onStart.
 */
package com.prilerix.maibei.activity;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;

/**
 * 用户协议
 */
public class UserAgreeActivity extends BaseActivity {

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_useragree);
	}

	@Override
	protected void onStop() {
		super.onStop();
		setContentView(R.layout.view_null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
