package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.City;

import java.util.List;

/**
 * 服务门店列表的下拉选项适配器（区域名称或排序方式）
 */
public class StorePopupAdapter extends ArrayAdapter<City> {
	private Context context;
	private int resource;

	public StorePopupAdapter(Context context, int resource, List<City> objects) {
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
			name = (TextView) convertView.findViewById(R.id.item_popup_store_name);
			convertView.setTag(name);
		} else {
			name = (TextView) convertView.getTag();
		}
		name.setText(getItem(position).getCityName());
		return convertView;
	}
}
