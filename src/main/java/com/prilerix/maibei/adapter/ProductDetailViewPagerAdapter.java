/*
 * Feeds a ViewPager from a fixed pool of product-picture views, mapping every pager position onto
 * the pool by modulo so the pages repeat. Each page shows a placeholder and starts loading its
 * image URL. Tapping a page opens ProductPicPreviewActivity with the full URL list. When a page is
 * destroyed, its image cache is cleared through CleanImgCache.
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
import com.prilerix.maibei.activity.ProductPicPreviewActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailViewPagerAdapter extends PagerAdapter {

	private List<View> mList;
	private ArrayList<String> imageList = new ArrayList<String>();
	private Context context;
	private int mItemHeight = 0;

	public ProductDetailViewPagerAdapter(Context context, List<View> list,
			ArrayList<String> imageList, ViewPager mViewPager) {
		this.context = context;
		this.mList = list;
		this.imageList = imageList;
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public int getCount() {
		// Large fixed count so the pager appears to loop
		return 1000;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		CleanImgCache.cleanLinearCache((LinearLayout) mList.get(position
				% mList.size()));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(View container, int position) {
		// Pool views are shared between positions: with a pool of 3, position 7 maps to view 1.
		// The view is removed from the container before being added again, because addView rejects
		// a child that already has a parent.
		View view = mList.get(position % mList.size());
		ImageView imageView = (ImageView) view
				.findViewById(R.id.iv_item_product_detail);
		((ViewGroup) container).removeView(view);
		((ViewGroup) container).addView(view);
		// imageList is indexed by the pool size too, so it must hold at least as many URLs as
		// mList has views.
		String imageUrl = imageList.get(position % mList.size());
		imageView.setTag(imageUrl);
		imageView.setImageDrawable(Utils.getLocalPic(
				this.context.getApplicationContext(),
				R.drawable.home_viewpager_buffer));
		// An empty URL leaves the buffer placeholder in place and attaches no click listener, so
		// that page opens no preview.
		if (!Utils.isEmpty(imageUrl)) {
			LruCacheUtil.loadBitmaps(this.context, imageView, imageUrl, 1);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ProductPicPreviewActivity.class);
					intent.putStringArrayListExtra("productPics", imageList);
					context.startActivity(intent);
				}
			});
		}
		return view;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	public void setItemHeight(int height) {
		if (height == mItemHeight) {
			return;
		}
		mItemHeight = height;
		notifyDataSetChanged();
	}
}
