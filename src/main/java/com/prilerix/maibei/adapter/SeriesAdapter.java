/*
 * Lists car series by name on rows inflated and recycled by ArrayAdapter.
 */
package com.prilerix.maibei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Series;

import java.util.List;

/**
 * 车系列表适配器（最后一行是提示语）
 */
public class SeriesAdapter extends ArrayAdapter<Series> {

	public SeriesAdapter(Context context, int resource, List<Series> objects) {
		super(context, resource, R.id.tv_item_series, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent writes toString() into the TextView, and the following line overwrites it
		// with getName().
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.tv_item_series)).setText(getItem(position).getName());
		return view;
	}
}
