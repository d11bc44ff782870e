/*
 * Shows three fixed local pictures and ties them to visibility. onStart inflates the layout, looks
 * up the three ImageViews and loads their drawables through Utils.getLocalPic. onStop passes them
 * to CleanImgCache and swaps in an empty layout, so the fields point at live views only between
 * onStart and onStop.
 */
package com.prilerix.maibei.activity;

import android.os.Bundle;
import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

/**
 * 分期安装界面
 */
public class InstallActivity extends BaseActivity {

	private ImageView ivPic1, ivPic2, ivPic3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Inflating here rather than in onCreate builds fresh views each time the screen returns
		// after onStop replaced the layout.
		setContentView(R.layout.activity_install);
		initView();
	    loadPics();
	}

	private void initView() {
		ivPic1 = (ImageView) findViewById(R.id.iv_install_pic1);
		ivPic2 = (ImageView) findViewById(R.id.iv_install_pic2);
		ivPic3 = (ImageView) findViewById(R.id.iv_install_pic3);
	}

	private void loadPics(){
		ivPic1.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.tou));
		ivPic2.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.mfaz1));
		ivPic3.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.mfaz2));
	}
	
	@Override
	protected void onStop() {
		CleanImgCache.cleanImageViewCache(ivPic1);
    	CleanImgCache.cleanImageViewCache(ivPic2);
    	CleanImgCache.cleanImageViewCache(ivPic3);
    	setContentView(R.layout.view_null);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
