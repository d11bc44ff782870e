/*
 * Feeds a looping ViewPager from a fixed set of page views, reporting 6000 pages and mapping each
 * position onto a view and a product by position modulo the view count. instantiateItem reattaches
 * the shared view, tags its image with the product URL, shows a local placeholder and requests the
 * image through LruCacheUtil. A tap opens one of three activities chosen by page index and passes
 * the product id. destroyItem hands the view to CleanImgCache and does not detach it.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.AdvActivity;
import com.prilerix.maibei.activity.AdvertiseVipActivity;
import com.prilerix.maibei.activity.InviteVipActivity;
import com.prilerix.maibei.entity.Product;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播广告图
 * 
 */
public class HomeViewPagerAdapter extends PagerAdapter {

	private List<View> mList;
	@SuppressWarnings("unused")
	private int mItemHeight = 0;
	private Context context;
	/**
	 * Indexed with the same modulo as mList, so it needs at least as many entries as mList has
	 * views.
	 */
	private ArrayList<Product> productList = new ArrayList<Product>();

	public HomeViewPagerAdapter(Context context, List<View> mList,
			ArrayList<Product> vProductList, ViewPager mViewPager) {
		this.context = context;
		this.mList = mList;
		this.productList = vProductList;

	}

	@Override
	public int getCount() {
		// 足够大的页数以实现循环轮播
		return 6000;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void startUpdate(View container) {
	}

	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(View container, final int position) {
		// Pages map to views by modulo: with three views, position 4 uses view 1 and position 5
		// uses view 2. An empty mList makes this throw ArithmeticException.
		final View view = mList.get(position % mList.size());
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.iv_item_home_viewpager);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Product vProduct;
				vProduct = productList.get(position % mList.size());
				// Index 0 opens AdvertiseVipActivity, 1 opens InviteVipActivity, 2 opens
				// AdvActivity; any higher index does nothing on tap.
				if ((position % mList.size()) == 0) {

					String productId = vProduct.getId();
					Intent intent = new Intent(context,
							AdvertiseVipActivity.class);
					intent.putExtra("productId", productId);
					context.startActivity(intent);
				}
				if ((position % mList.size()) == 1) {
					String productId = vProduct.getId();
					Intent intent = new Intent(context, InviteVipActivity.class);
					intent.putExtra("productId", productId);
					context.startActivity(intent);
				}
				if ((position % mList.size()) == 2) {
					String productId = vProduct.getId();
					Intent intent = new Intent(context, AdvActivity.class);
					intent.putExtra("productId", productId);
					context.startActivity(intent);
				}

			}

		});
		((ViewGroup) container).removeView(view);
		((ViewGroup) container).addView(view);
		// Reached after the view was detached and re-added, since one View object serves every
		// page with the same remainder and cannot have two parents at once.
		Product vProduct = productList.get(position % mList.size());

		imageView.setTag(vProduct.getUrl());
		imageView.setImageDrawable(Utils.getLocalPic(
				context.getApplicationContext(),
				R.drawable.home_viewpager_buffer));

		LruCacheUtil.loadBitmaps(context, imageView, vProduct.getUrl(), 1);
		return view;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Leaves the view in the container; the next instantiateItem for the same remainder
		// removes and re-adds it.
		CleanImgCache.cleanLinearCache((LinearLayout) mList.get(position
				% mList.size()));
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager has no adapter state to restore.
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	/**
	 * Calls notifyDataSetChanged only when the height differs from the stored value.
	 */
	public void setItemHeight(int height) {
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;

		notifyDataSetChanged();
	}
}
