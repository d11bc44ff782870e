/*
 * Shows a membership sign-up promotion made of two images plus a third image that acts as a button
 * and opens RegActivity. Layout, views, listener and drawables are all set up in onStart, and all
 * three images are released by CleanImgCache in onStop. Because of this, the view references are
 * rebuilt each time the screen comes back to the foreground.
 */
package com.prilerix.maibei.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

/**
 * 会员注册广告页面
 * 
 */
public class AdvertiseVipActivity extends BaseActivity {

	private ImageView ivPic2, ivPic1,lijizhuceButton;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_advertise_vip);
		initView();
		loadPic();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		ivPic1 = (ImageView) findViewById(R.id.iv_advertise_vip_1);
		ivPic2 = (ImageView) findViewById(R.id.iv_advertise_vip_2);
		lijizhuceButton = (ImageView) findViewById(R.id.btn_adv_zc);
		// Reattached on every onStart, because setContentView there creates new views each time.
		lijizhuceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AdvertiseVipActivity.this, RegActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * 加载图片
	 */
	private void loadPic() {
		ivPic1.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
				R.drawable.zcxhy1));
		ivPic2.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
				R.drawable.zcxhy3));
		lijizhuceButton.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
				R.drawable.zcxhy2));
	}

	@Override
	protected void onStop() {
		CleanImgCache.cleanImageViewCache(ivPic1);
		CleanImgCache.cleanImageViewCache(ivPic2);
		// The button's picture is cleared as well; loadPic sets it again on the next onStart.
		CleanImgCache.cleanImageViewCache(lijizhuceButton);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
