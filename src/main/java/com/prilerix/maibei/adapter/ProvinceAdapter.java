/*
 * Shows province names in rows whose view creation and reuse ArrayAdapter handles.
 */
package com.prilerix.maibei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Province;

import java.util.List;

/**
 * 省份列表适配器
 */
public class ProvinceAdapter extends ArrayAdapter<Province> {

	public ProvinceAdapter(Context context, int resource, List<Province> objects) {
		super(context, resource, R.id.tv_item_province_province, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent writes the item's toString() into the TextView, and the next line replaces it
		// with getProvince().
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.tv_item_province_province)).setText(getItem(position).getProvince());
		return view;
	}
}
