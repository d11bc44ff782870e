/*
 * Shows each feedback type's name as a one-line text row for a selection popup, reusing recycled
 * rows through a ViewHolder tag.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.FeedbackType;

import java.util.List;

/**
 * 意见反馈选择类别适配器
 * 
 */
public class FeedbackPopupAdapter extends ArrayAdapter<FeedbackType> {
	private Context context;

	public FeedbackPopupAdapter(Context context, int textViewResourceId,
			List<FeedbackType> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 布局缓存
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with a null parent, so the row's root layout parameters are not applied
			// from the list.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_popup_feedback, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.item_popup_feedback_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 填充数据
		FeedbackType feedbackType = getItem(position);
		// Needs a non-null item; there is no null check before getName.
		holder.name.setText(feedbackType.getName());

		return convertView;
	}

	private class ViewHolder {
		TextView name;
	}

}
