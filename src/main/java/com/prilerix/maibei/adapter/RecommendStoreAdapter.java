/*
 * Shows recommended stores as rows with a name and a cover image, reusing row views through a
 * ViewHolder kept in the view tag. The cover is loaded by URL through LruCacheUtil, or replaced by
 * the default store image when the store has no cover URL.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.util.List;

public class RecommendStoreAdapter extends ArrayAdapter<Store> {

	private LayoutInflater layoutInflater;
	private Context context;

	public RecommendStoreAdapter(Context context, int textViewResourceId,
			List<Store> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Only a null convertView triggers inflation and child lookup; otherwise the holder saved
		// in the tag is reused.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_recommend_store,
					null);
			viewHolder = new ViewHolder();
			viewHolder.pic = (ImageView) convertView
					.findViewById(R.id.iv_item_recommend_store_pic);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.tv_item_recommend_store_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final Store store = getItem(position);
		final String name = store.getName();
		final String url = store.getCover();
		viewHolder.name.setText(name);
		// With no cover URL, the default store image is shown, no load starts, and a load still
		// pending for the row's last store is not shown.
		if (Utils.isEmpty(url)) {
			viewHolder.pic.setImageDrawable(Utils.getLocalPic(
					context.getApplicationContext(), R.drawable.store_default));
			LruCacheUtil.cancelLoad(viewHolder.pic);
		} else {
			// The URL is recorded as the image view's tag before the load begins.
			viewHolder.pic.setTag(url);
			LruCacheUtil.loadBitmaps(context, viewHolder.pic, url, 1);
		}

		return convertView;
	}

	/**
	 * Declared static, so holders keep no reference to the adapter instance.
	 */
	private static class ViewHolder {
		ImageView pic;
		TextView name;
	}
}
