/*
 * Shows three local pictures for as long as the screen is visible. Each onStart sets the layout,
 * finds the three ImageViews, gives the second one a toast on tap and loads three drawables.
 * onStop hands all three to CleanImgCache but keeps the layout, and the next onStart inflates new
 * views and rebinds the fields and the listener.
 */
package com.prilerix.maibei.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;

/**
 * 邀请界面
 */
public class InviteVipActivity extends BaseActivity{

	private ImageView ivPic1,ivPic2,ivPic3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_invite_vip);
		initView();
		loadPic();
	}
	
    private void initView(){
    	ivPic1 = (ImageView) findViewById(R.id.iv_invite_vip_1);
    	ivPic2 = (ImageView) findViewById(R.id.iv_invite_vip_2);
    	ivPic3 = (ImageView) findViewById(R.id.iv_invite_vip_3);
    	
    	// Only the middle picture reacts to taps, and it just shows a short toast saying the
    	// feature is still being developed.
    	ivPic2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getApplicationContext(), "此功能正在开发中", Toast.LENGTH_SHORT).show();
			}
		});
    }
	
    private void loadPic(){
    	ivPic1.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.yqzc1));
    	ivPic2.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.yqzc2));
    	ivPic3.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.yqzc3));
    }

	@Override
	protected void onStop() {
		CleanImgCache.cleanImageViewCache(ivPic1);
		CleanImgCache.cleanImageViewCache(ivPic3);
		CleanImgCache.cleanImageViewCache(ivPic2);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
