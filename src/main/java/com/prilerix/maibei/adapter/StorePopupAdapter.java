/*
 * Labels each popup option with a City's name, whether that entry is an area or a sort choice.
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
 * 服务门店列表的下拉选项适配器（区域名称或排序方式）
 */
public class StorePopupAdapter extends ArrayAdapter<City> {

	public StorePopupAdapter(Context context, int resource, List<City> objects) {
		super(context, resource, R.id.item_popup_store_name, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent sets toString() on the TextView, and the next line overwrites it with
		// getCityName().
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.item_popup_store_name)).setText(getItem(position).getCityName());
		return view;
	}
}
