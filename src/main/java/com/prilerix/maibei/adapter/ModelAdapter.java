package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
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
	private Context context;
	private int resource;

	public ModelAdapter(Context context, int resource, List<Model> objects) {
		super(context, resource, objects);
		this.context = context;
		this.resource = resource;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView name;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(resource, null);
			name = (TextView) convertView.findViewById(R.id.tv_car_model);
			convertView.setTag(name);
		} else {
			name = (TextView) convertView.getTag();
		}
		name.setText(getItem(position).getName());
		return convertView;
	}
}
