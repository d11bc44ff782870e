/*
 * Shows a three-page product introduction in a ViewPager, with a row of three clickable tab
 * layouts above it. Tapping a tab moves the pager to that page. Any page change, by tap or by
 * swipe, restyles the tabs: the selected tab gets its highlighted drawable and a white title, and
 * the others get their plain drawable and a black title. The activity adds itself to
 * MyApplication's activity list on create and removes itself on destroy.
 */
package com.prilerix.maibei.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.fragment.ProductIntro1Fragment;
import com.prilerix.maibei.fragment.ProductIntro2Fragment;
import com.prilerix.maibei.fragment.ProductIntro3Fragment;
import com.prilerix.maibei.util.MyApplication;

/**
 * @title ProductIntroActivity
 * @package com.prilerix.maibei.activity
 * @description 产品介绍
 */
public class ProductIntroActivity extends FragmentActivity {

	// 顶部 3 栏切换
	private static final int TAB_COUNT = 3;
	/**
	 * tabLayoutN and tabTitleN belong to pager page N-1.
	 */
	private LinearLayout tabLayout1;
	private LinearLayout tabLayout2;
	private LinearLayout tabLayout3;
	private TextView tabTitle1;
	private TextView tabTitle2;
	private TextView tabTitle3;
	private ImageView ivBack;
	private ViewPager vPager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_intro_main);
		// Activity入栈
		MyApplication.getInstance().addActivity(this);

		vPager = (ViewPager) findViewById(R.id.vPager);
		tabLayout1 = (LinearLayout) findViewById(R.id.item_tab1_ll);
		tabLayout2 = (LinearLayout) findViewById(R.id.item_tab2_ll);
		tabLayout3 = (LinearLayout) findViewById(R.id.item_tab3_ll);
		tabTitle1 = (TextView) findViewById(R.id.item_tab1_tv);
		tabTitle2 = (TextView) findViewById(R.id.item_tab2_tv);
		tabTitle3 = (TextView) findViewById(R.id.item_tab3_tv);

		ivBack = (ImageView) findViewById(R.id.ivBackProduct);
		/**
		 * 返回按钮
		 */
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProductIntroActivity.this.finish();
			}
		});
		/*** 设置点击事件 ***/
		tabLayout1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPager.setCurrentItem(0);
			}
		});

		tabLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPager.setCurrentItem(1);
			}
		});

		tabLayout3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				vPager.setCurrentItem(2);
			}
		});

		// The arrays are indexed by page number, so onPageSelected can reach the selected tab as
		// background[index] and titles[index].
		final TextView[] titles = { tabTitle1, tabTitle2, tabTitle3 };

		final LinearLayout[] background = { tabLayout1, tabLayout2, tabLayout3 };

		/**
		 * 初始化当前页面为Index.
		 */
		vPager.setCurrentItem(0);
		// The change listener is registered only further down, so page 0's selected styling is
		// applied by hand here.
		background[0].setBackgroundResource(R.drawable.left_change);
		titles[0].setTextColor(Color.WHITE);
		vPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return TAB_COUNT;
			}

			@Override
			public Fragment getItem(int index) {
				// getCount caps the pager at TAB_COUNT, so only indexes 0 to 2 are requested, and
				// each gets a new fragment.
				Fragment fragment = null;
				switch (index) {
				case 0:
					fragment = new ProductIntro1Fragment();
					break;
				case 1:
					fragment = new ProductIntro2Fragment();
					break;
				case 2:
					fragment = new ProductIntro3Fragment();
					break;
				}
				return fragment;
			}
		});
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				switch (index) {
				case 0:
					// Each tab has its own drawable by position. For example, selecting page 1
					// sets mid_change on tab 2 and left_linearlayout and right_linearlayout on
					// tabs 1 and 3.
					background[index].setBackgroundResource(R.drawable.left_change);
					background[1].setBackgroundResource(R.drawable.mid_linearlayout);
					background[2].setBackgroundResource(R.drawable.right_linearlayout);
					titles[index].setTextColor(Color.WHITE);
					titles[1].setTextColor(Color.BLACK);
					titles[2].setTextColor(Color.BLACK);
					break;
				case 1:
					background[index].setBackgroundResource(R.drawable.mid_change);
					background[0].setBackgroundResource(R.drawable.left_linearlayout);
					background[2].setBackgroundResource(R.drawable.right_linearlayout);
					titles[index].setTextColor(Color.WHITE);
					titles[0].setTextColor(Color.BLACK);
					titles[2].setTextColor(Color.BLACK);
					break;
				case 2:
					background[index].setBackgroundResource(R.drawable.right_change);
					background[0].setBackgroundResource(R.drawable.left_linearlayout);
					background[1].setBackgroundResource(R.drawable.mid_linearlayout);
					titles[index].setTextColor(Color.WHITE);
					titles[0].setTextColor(Color.BLACK);
					titles[1].setTextColor(Color.BLACK);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The activity is removed from the application's list before the superclass tears it down.
		MyApplication.getInstance().remove(this);
		super.onDestroy();
	}
}
