/*
 * Shows one full-screen advertisement image loaded from a local drawable. The layout is set and
 * the image loaded in onStart, and CleanImgCache releases the image in onStop, so every return to
 * the foreground rebuilds the view and loads the picture again.
 */
package com.prilerix.maibei.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

/**
 * 广告图片页面
 * 
 */
public class AdvActivity extends BaseActivity {

	private ImageView ivAdvertise;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_adv_advertise);
		initView();
		loadPic();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		ivAdvertise = (ImageView) findViewById(R.id.iv_adv_advertise);
	}

	/**
	 * 加载图片
	 */
	private void loadPic() {
		ivAdvertise.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
					R.drawable.mbjs));
	}

	@Override
	protected void onStop() {
		// Released before super.onStop; loadPic restores it on the next onStart.
		CleanImgCache.cleanImageViewCache(ivAdvertise);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
