/*
 * Shows one local service image while the page is visible and clears it from the ImageView in
 * onStop. Because the layout is set and the image loaded in onStart, each return to the page
 * reloads the picture.
 */
package com.prilerix.maibei.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

/**
 * 该页面与ClubActivity 相同逻辑
 * （参照ClubActivity 注释）
 */

public class ChatActivity extends BaseActivity {

	private ImageView ivPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_chat);

		initView();
		loadPic();
	}

	private void initView() {
		ivPic = (ImageView) findViewById(R.id.iv_chat);
	}

	private void loadPic() {
		ivPic.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.icon_service));
	}

	@Override
	protected void onStop() {
		// Clears the ImageView before the superclass stops, so the bitmap is not held while the
		// page is in the background.
		CleanImgCache.cleanImageViewCache(ivPic);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
