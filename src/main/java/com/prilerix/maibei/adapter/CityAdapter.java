/*
 * Shows each city's name in a row whose inflating and recycling ArrayAdapter handles.
 */
package com.prilerix.maibei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.City;

import java.util.List;

/**
 * 城市列表适配器
 */
public class CityAdapter extends ArrayAdapter<City> {

	public CityAdapter(Context context, int resource, List<City> objects) {
		super(context, resource, R.id.tv_item_province_province, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent fills the TextView with toString(), and the next line replaces that text with
		// the city name.
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.tv_item_province_province)).setText(getItem(position).getCityName());
		return view;
	}
}
