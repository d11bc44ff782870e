/*
 * Shows product pictures full-screen, with a "current/total" counter. The pictures come as a
 * string list under the Intent extra "productPics". onStart inflates one item_preview view per
 * picture and gives the views, the list and the pager to ProductPicPreviewAdapter. The page change
 * listener keeps the counter in step with the pager. Because setup runs in onStart, the layout and
 * pages are rebuilt each time the screen becomes visible.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.ProductPicPreviewAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.widget.MyViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * @title ProductPicPreviewActivity
 * @package com.prilerix.maibei.activity
 * @Description 产品大图预览类
 */
public class ProductPicPreviewActivity extends BaseActivity {

	private View viewPagerItem;
	private TextView tvCurrent;
	private TextView tvTotal;
	private MyViewPager vpPic;

	private List<View> viewPagerList;
	private ProductPicPreviewAdapter viewPagerAdapter;

	private ArrayList<String> picList;
	/**
	 * Zero-based pager index; the counter shows currentItem + 1.
	 */
	private int currentItem = 0; // 当前位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.activity_productpic_preview);

		initParam();
		initView();
		getData();
		initPic();
	}

	/**
	 * @method 初始化全局变量
	 */
	private void initParam() {
		viewPagerList = new ArrayList<View>();
		picList = new ArrayList<String>();

	}

	/**
	 * @method 初始化控件
	 */
	private void initView() {
		tvCurrent = (TextView) findViewById(R.id.tv_productpic_preview_curren);
		tvTotal = (TextView) findViewById(R.id.tv_productpic_preview_total);
		vpPic = (MyViewPager) findViewById(R.id.vp_productpic_preview);

	}

	/**
	 * @method 获取传递过来的数据
	 */
	private void getData() {
		// The extra must be present; an empty list finishes the screen.
		picList = getIntent().getStringArrayListExtra("productPics");

		if (picList.size() <= 0) {
			finish();
		}
	}

	/**
	 * @method 装载图片
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initPic() {
		tvCurrent.setText("1"); // 当前位置总是从1开始,currentItem + 1
		tvTotal.setText("/" + picList.size());

		vpPic.setOnPageChangeListener(myPageChangeListener);
		vpPic.setCurrentItem(currentItem);

		// One view per picture, so view i in viewPagerList and picList.get(i) refer to the same
		// page.
		for (int i = 0; i < picList.size(); i++) {
			viewPagerItem = View.inflate(this, R.layout.item_preview, null);
			viewPagerList.add(viewPagerItem);
		}

		viewPagerAdapter = new ProductPicPreviewAdapter(this, viewPagerList, picList, vpPic);
		vpPic.setAdapter(viewPagerAdapter);
	}

	/**
	 * 页面效果
	 */
	ViewPager.OnPageChangeListener myPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int status) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int index) {
			currentItem = index;
			// For example, index 2 of five pictures shows "3" and "/5".
			tvCurrent.setText(currentItem + 1 + ""); // 角标从1开始
			tvTotal.setText("/" + picList.size());

		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
