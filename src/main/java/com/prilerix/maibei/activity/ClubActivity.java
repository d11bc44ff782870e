/*
 * Loads one local image into the page's ImageView each time the page is started and clears it
 * again in onStop. Setting the layout in onStart rather than onCreate means the view and picture
 * are rebuilt on every return.
 */
package com.prilerix.maibei.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

/**
 * 该页面含有图片，在页面呈现时手动加载
 */

public class ClubActivity extends BaseActivity {

	private ImageView ivPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_club);

		initView();
		loadPic();
	}

	private void initView() {
		ivPic = (ImageView) findViewById(R.id.iv_club);
	}

	private void loadPic() {
		ivPic.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.icon_service));
	}

	/**
	 * 在退出页面时手动清除ImageView缓存
	 */
	@Override
	protected void onStop() {
		// Runs before super.onStop so the drawable is released while the view is still attached.
		CleanImgCache.cleanImageViewCache(ivPic);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
