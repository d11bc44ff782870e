/*
 * Lists car models by name on rows inflated and recycled by ArrayAdapter.
 */
package com.prilerix.maibei.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Model;

import java.util.List;

/**
 * 车型列表适配器（最后一行是提示语）
 */
public class ModelAdapter extends ArrayAdapter<Model> {

	public ModelAdapter(Context context, int resource, List<Model> objects) {
		super(context, resource, R.id.tv_car_model, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent sets the TextView to the item's toString(), and the following line overwrites
		// it with getName().
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.tv_car_model)).setText(getItem(position).getName());
		return view;
	}
}
