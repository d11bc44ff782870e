/*
 * Shows a first-launch introduction of four full-screen background pictures in a scrolling layout,
 * or skips straight to BufferActivity when a stored flag says the app has been opened before. The
 * check runs in onStart and reads the "isFirstApp" boolean through Utils.getSP; a missing key
 * counts as true, so a fresh install sees the pages. Pressing the start button sets the flag to
 * false, opens MainActivity and finishes. onStop hands the four picture containers to
 * CleanImgCache.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.listener.OnViewChangeListener;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.MyScrollLayout;

public class StartUpActivity extends BaseActivity implements
		OnViewChangeListener {

	private MyScrollLayout mScrollLayout;
	private RelativeLayout rlPic1;
	private RelativeLayout rlPic2;
	private RelativeLayout rlPic3;
	private RelativeLayout rlPic4;
	private ImageView[] imgs;
	private int count;
	private int currentItem;
	private Button startBtn;
	private SharedPreferences sp;
	/**
	 * Only the start button's id is handled; any other view id falls through to the empty default.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {

		@SuppressLint("SdCardPath")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_startup_start:// 点击进入主页面
				mScrollLayout.setVisibility(View.GONE);
				// commit writes the flag synchronously, so it is stored before this activity
				// finishes and the next launch takes the BufferActivity branch.
				sp.edit().putBoolean("isFirstApp", false).commit();
				Intent intent = new Intent(StartUpActivity.this,
						MainActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so leaving MainActivity does
				// not return to the introduction.
				finish();
				break;
			default:
				break;
			}

		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCacheData();
	}
	@Override
	protected void onStart() {
		super.onStart();
		sp = Utils.getSP(getApplicationContext());
		if (!sp.getBoolean("isFirstApp", true)) {//进入缓冲页面
			Intent intent = new Intent(this, BufferActivity.class);
			startActivity(intent);
			finish();
		} else {
			// The layout is inflated only in the first-launch branch; the other branch finishes
			// before any view is looked up.
			setContentView(R.layout.activity_startup);
			initView();
			loadPics();
			DbOpenHelper helper = DbOpenHelper.getInstance(getApplicationContext());
			helper.getLauncherValue();
		}
	}

	private void initView() {
		rlPic1 = (RelativeLayout) findViewById(R.id.rl_startup_pic1);
		rlPic2 = (RelativeLayout) findViewById(R.id.rl_startup_pic2);
		rlPic3 = (RelativeLayout) findViewById(R.id.rl_startup_pic3);
		rlPic4 = (RelativeLayout) findViewById(R.id.rl_startup_pic4);
		mScrollLayout = (MyScrollLayout) findViewById(R.id.sl_startup_scrollLayout);
		startBtn = (Button) findViewById(R.id.btn_startup_start);
		startBtn.setOnClickListener(onClick);
		// imgs gets one slot per child page of the scroll layout, and count is the upper bound
		// setcurrentPoint checks positions against.
		count = mScrollLayout.getChildCount();//获取子控件的个数
		imgs = new ImageView[count];
	}



	private void loadPics(){
    	rlPic1.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(),R.drawable.startup01));
		rlPic2.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(),R.drawable.startup02));
		rlPic3.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(),R.drawable.startup03));
		rlPic4.setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(),R.drawable.startup04));
    }


	@Override
	public void OnViewChange(int position) {
		setcurrentPoint(position);
	}

	/**
	 * Ignores positions outside 0..count-1 and the current one; otherwise it enables the old
	 * indicator and disables the new one. Example with count 4: position 4 returns at once, while
	 * moving from 0 to 2 enables imgs[0], disables imgs[2] and stores 2.
	 */
	private void setcurrentPoint(int position) {
		if (position < 0 || position > count - 1 || currentItem == position) {
			return;
		}
		imgs[currentItem].setEnabled(true);
		imgs[position].setEnabled(false);
		currentItem = position;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each picture container is passed to CleanImgCache when the screen is no longer visible.
		CleanImgCache.cleanRelativeCache(rlPic1);
		CleanImgCache.cleanRelativeCache(rlPic2);
		CleanImgCache.cleanRelativeCache(rlPic3);
		CleanImgCache.cleanRelativeCache(rlPic4);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
}
