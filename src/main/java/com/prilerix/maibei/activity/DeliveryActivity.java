/*
 * Shows three local images for the page. In onStart it sets the layout, looks up the three
 * ImageViews and loads a drawable into each. In onStop it clears all three, so the pictures are
 * reloaded every time the page is shown again.
 */
package com.prilerix.maibei.activity;

import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

/**
 * 该页面含有图片，在页面呈现时手动加载，退出时清除
 */

public class DeliveryActivity extends BaseActivity {

	private ImageView ivPic1;
	private ImageView ivPic2;
	private ImageView ivPic3;

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_delivery);
		
		initView();
		loadPics();
	}
	
	private void initView() {
		ivPic1 = (ImageView) findViewById(R.id.iv_delivery_pic1);
		ivPic2 = (ImageView) findViewById(R.id.iv_delivery_pic2);
		ivPic3 = (ImageView) findViewById(R.id.iv_delivery_pic3);
	}
	
	/**
	 * 加载本地图片
	 */
	private void loadPics() {
		ivPic1.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.tou));
		ivPic2.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.ksps1));
		ivPic3.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.ksps2));
	}
	
	@Override
	protected void onStop() {
		// Each of the three views is cleared separately, matching the three loads in loadPics.
		CleanImgCache.cleanImageViewCache(ivPic1);
		CleanImgCache.cleanImageViewCache(ivPic2);
		CleanImgCache.cleanImageViewCache(ivPic3);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
