package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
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
	private Context context;
	private int resource;

	public ProvinceAdapter(Context context, int resource, List<Province> objects) {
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
			name = (TextView) convertView.findViewById(R.id.tv_item_province_province);
			convertView.setTag(name);
		} else {
			name = (TextView) convertView.getTag();
		}
		name.setText(getItem(position).getProvince());
		return convertView;
	}
}
