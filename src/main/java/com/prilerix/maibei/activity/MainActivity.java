/*
 * Hosts the home, service and mine fragments in a ViewPager with three ChangeColorText tab
 * indicators kept in the same order, so one index addresses both lists. Swiping cross-fades the
 * icons and page views of two neighbouring pages, and tapping a tab jumps straight to its page. A
 * second Back press within two seconds marks the cached update state, cancels the update
 * notification and exits through MyApplication.
 */
package com.prilerix.maibei.activity;

import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.fragment.HomeFragment;
import com.prilerix.maibei.fragment.MineFragment;
import com.prilerix.maibei.fragment.ServiceFragment;
import com.prilerix.maibei.util.ACache;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.widget.ChangeColorText;

import java.util.ArrayList;
import java.util.List;

/**
 *  程序主界面
 *  包括首页、服务以及我的
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{

	public ViewPager mViewPager;
	private List<Fragment> mFragments;
	public ChangeColorText one,two,three;
	FragmentPagerAdapter mAdapter;
	List<ChangeColorText> mTabIndicators;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initParam();
    	initView();
	}
	
	/**
	 * 初始化参数
	 */
	private void initParam(){
    	MyApplication.getInstance().addActivity(this);
    	mFragments = new ArrayList<Fragment>();
    	mTabIndicators = new ArrayList<ChangeColorText>();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
    	mViewPager = (ViewPager) findViewById(R.id.vp_main);
    	one = (ChangeColorText) findViewById(R.id.cc_main_one);
    	two = (ChangeColorText) findViewById(R.id.cc_main_two);
    	three = (ChangeColorText) findViewById(R.id.cc_main_three);
    	mTabIndicators.add(one);
    	mTabIndicators.add(two);
    	mTabIndicators.add(three);
    	
    	HomeFragment homeFragment = new HomeFragment();
    	ServiceFragment serviceFragment = new ServiceFragment();
    	MineFragment mineFragment = new MineFragment();
    	mFragments.add(homeFragment);
    	mFragments.add(serviceFragment);
    	mFragments.add(mineFragment);
    	
    	mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return mFragments.size();
			}
			@Override
			public Fragment getItem(int position) {
				return mFragments.get(position);
			}
		};
    	// A limit of 3 with only three pages keeps every fragment's view created, which the
    	// getView() calls in onPageScrolled and onPageSelected depend on.
    	mViewPager.setOffscreenPageLimit(3);
    	mViewPager.setAdapter(mAdapter);
    	mViewPager.setOnPageChangeListener(this);
    	
    	for(View item : mTabIndicators){
    		item.setOnClickListener(this);
    	}
    	one.setIconAlpha(1.0f);
	}
	
	//获取TabIndicator，设置透明度
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The offset is above 0 only while a page to the right exists, so position+1 stays in
		// range. For example, halfway from page 0 to page 1 the offset is 0.5 and both tabs and
		// views get alpha 0.5; at 0.8 the left drops to 0.2.
		if(positionOffset > 0){
			ChangeColorText left = mTabIndicators.get(position);
			ChangeColorText right = mTabIndicators.get(position+1);
			
			left.setIconAlpha(1-positionOffset);
			right.setIconAlpha(positionOffset);
			
			mFragments.get(position).getView().setAlpha(1-positionOffset);
			mFragments.get(position+1).getView().setAlpha(positionOffset);
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {}
	@Override
	public void onPageSelected(int position) {
		// Puts the settled page back to full opacity so a swipe that ended between fade steps does
		// not leave it faded.
		mFragments.get(position).getView().setAlpha(1f);
	}
	
	@Override
	public void onClick(View v) {
		if(v instanceof ChangeColorText){
			// Clearing all tabs and then raising the tapped one keeps exactly one tab highlighted.
			// indexOf maps the tab to its page, and false skips the scroll animation.
			resetOtherTabs();
			ChangeColorText indicator = (ChangeColorText) v;
			indicator.setIconAlpha(1.0f);
			mViewPager.setCurrentItem(mTabIndicators.indexOf(indicator), false);
		}
	}
	
	public void resetOtherTabs(){
		for(int i=0;i<mTabIndicators.size();i++){
			mTabIndicators.get(i).setIconAlpha(0);
		}
	}

	/**
	 * The empty body never calls the superclass, so no view or fragment state is written to
	 * outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * Time of the last Back press that showed the exit hint. Starting at 0 makes the first press
	 * always show the hint.
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){	
			// For example, a press at 10000 ms after one at 9000 ms differs by 1000, so the app
			// exits. At 12500 ms the difference is 3500, so the hint shows again and the timer
			// restarts.
			if(System.currentTimeMillis() - exitTime > 2000){
				Toast.makeText(getApplicationContext(), "再次点击将退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			}else{
				// 从缓存中获取json
				ACache mCache = ACache.get(getApplicationContext(), "json");
				// 标记为未更新，再次打开的时候就去检测新版本
				mCache.put("isUpdated", "no");
				//得到通知管理器
				NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				//根据manageId，取消特定的通知栏显示
				nm.cancel(R.layout.item_notification_update);
				MyApplication.getInstance().exit();
			}
			// Returning true consumes every Back press, so the default handling never finishes
			// this activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
