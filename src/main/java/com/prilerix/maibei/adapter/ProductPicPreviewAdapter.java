/*
 * Pages through a list of image URLs in a ViewPager, one PhotoView per page. Each page shows a
 * placeholder, starts loading its URL through LruCacheUtil, and finishes the hosting Activity when
 * the photo is tapped. When a page is destroyed, its image cache is cleared through CleanImgCache.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prilerix.maibei.R;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.photoview.PhotoView;
import com.prilerix.maibei.widget.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

public class ProductPicPreviewAdapter extends PagerAdapter {

	private List<View> mList;
	private ArrayList<String> imageList = new ArrayList<String>();
	private Context context;
	private PhotoViewAttacher mAttacher;
	private int mItemHeight = 0;

	public ProductPicPreviewAdapter(Context context, List<View> list,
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
		// The page count follows imageList directly, so, unlike the product-detail pager,
		// positions do not wrap around.
		return imageList.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		CleanImgCache.cleanRelativeCache((RelativeLayout) mList.get(position
				% mList.size()));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@SuppressLint("NewApi")
	@Override
	public Object instantiateItem(View container, int position) {
		// Views are taken by direct position, so mList must hold a view for every URL. The view is
		// detached from the container first because addView rejects a child that already has a
		// parent.
		View view = mList.get(position);
		PhotoView imageView = (PhotoView) view
				.findViewById(R.id.iv_item_preview);
		((ViewGroup) container).removeView(view);
		((ViewGroup) container).addView(view);
		// A new PhotoViewAttacher is created for each instantiated page and carries the tap
		// listener below for that page's image.
		mAttacher = new PhotoViewAttacher(imageView);
		String imageUrl = imageList.get(position);
		imageView.setTag(imageUrl);
		imageView.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), 
				R.drawable.home_viewpager_buffer));
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

					// Casting context to Activity requires the adapter to be constructed with an
					// Activity context.
					@Override
					public void onPhotoTap(View view, float x, float y) {
						((Activity) context).finish();
					}
				});
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		LruCacheUtil.loadBitmaps(context, imageView, imageUrl, 1);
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
