/*
 * Lists the user's cars in two row layouts, chosen by whether a car's state equals 1, and reports
 * delete and set-default presses to the listener from setEvents together with the pressed button's
 * id and the Car. getView reuses a recycled view only when its stored type tag matches, otherwise
 * inflates the layout for that type, then fills brand, series and model and rebinds the button
 * listeners. Normal rows use the layout id given to the constructor; default rows use a fixed
 * layout.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Car;

import java.util.ArrayList;
import java.util.List;

/**
 * 爱车ListView适配器 1.由于需要显示两种布局,判断依据是车辆是否为默认车 2.点击删除按钮触发接口
 * 3.点击置为默认按钮触发接口
 */
public class MyCarAdapter extends ArrayAdapter<Car> {

	private ArrayList<Car> carList;
	private LayoutInflater layoutInflater;
	private MyCarAdapterEvents events;
	/**
	 * Layout for normal rows, and also the tag key under which either holder kind is stored on a
	 * row view.
	 */
	private int res;

	public interface MyCarAdapterEvents {
		void setDefaultCar(int viewId, Car car);

		void deleteCar(int viewId, Car car);
	}

	public MyCarAdapter(Context context, int resource, List<Car> objects) {
		super(context, resource, objects);
		res = resource;
		// The caller must pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		carList = (ArrayList<Car>) objects;
		layoutInflater = LayoutInflater.from(context);
	}

	public void setEvents(MyCarAdapterEvents events) {
		this.events = events;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NormalViewHolder normalViewHolder = null;
		DefaultViewHolder defaultViewHolder = null;

		// 前面是获取View,后面填充数据
		int type = getItemViewType(position);
		// A recycled view is reused only when the Integer type tag stored under the set-default
		// button id equals this row's type, so the holder cast below matches the layout.
		if (convertView == null
				|| (Integer) convertView
						.getTag(R.id.btn_item_mycar_setdefault) != type) { // 需要新加载
			switch (type) {
			case 0: // 普通
				normalViewHolder = new NormalViewHolder();
				convertView = layoutInflater.inflate(res, null);
				normalViewHolder.tvBrand = (TextView) convertView
						.findViewById(R.id.tv_item_mycar_brand);
				normalViewHolder.tvSeries = (TextView) convertView
						.findViewById(R.id.tv_item_mycar_series);
				normalViewHolder.tvModel = (TextView) convertView
						.findViewById(R.id.tv_item_mycar_model);
				normalViewHolder.btnDelete = (Button) convertView
						.findViewById(R.id.btn_item_mycar_delete);
				normalViewHolder.btnSetDefault = (Button) convertView
						.findViewById(R.id.btn_item_mycar_setdefault);
				// Both holders share the res tag key; the type tag set after the switch says which
				// class is stored.
				convertView.setTag(res, normalViewHolder);
				break;
			case 1: // 默认
				defaultViewHolder = new DefaultViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.item_mycar_default, null);
				defaultViewHolder.tvBrand = (TextView) convertView
						.findViewById(R.id.tv_item_mycar_default_brand);
				defaultViewHolder.tvSeries = (TextView) convertView
						.findViewById(R.id.tv_item_mycar_default_series);
				defaultViewHolder.tvModel = (TextView) convertView
						.findViewById(R.id.tv_item_mycar_default_model);
				defaultViewHolder.btnDelete = (Button) convertView
						.findViewById(R.id.btn_item_mycar_default_delete);
				convertView.setTag(res, defaultViewHolder);
				break;
			}
			// Records the layout type for the reuse check above.
			convertView.setTag(R.id.btn_item_mycar_setdefault, type);
		} else { // 复用
			switch (type) {
			case 0: // 普通
				normalViewHolder = (NormalViewHolder) convertView.getTag(res);
				break;
			case 1: // 默认
				defaultViewHolder = (DefaultViewHolder) convertView.getTag(res);
				break;
			}
		}
		// ===========================填充数据================================
		switch (type) {
		case 0: // 普通
			final Car car = getItem(position);
			normalViewHolder.tvBrand.setText(car.getBrand());
			normalViewHolder.tvSeries.setText(car.getSeries());
			normalViewHolder.tvModel.setText(car.getModel());
			// Listeners are rebound on every call so a reused row acts on the car it shows now.
			normalViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// viewId is the clicked button's id, not the position. It is
					// btn_item_mycar_delete here and btn_item_mycar_default_delete for a default
					// row, so the receiver can tell the two apart.
					if (events != null)
						events.deleteCar(v.getId(), car);
				}
			});
			normalViewHolder.btnSetDefault
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (events != null)
								events.setDefaultCar(v.getId(), car);
						}
					});
			break;
		// Default rows get only a delete listener; their holder has no set-default button.
		case 1: // 默认
			final Car defaultCar = getItem(position);
			defaultViewHolder.tvBrand.setText(defaultCar.getBrand());
			defaultViewHolder.tvSeries.setText(defaultCar.getSeries());
			defaultViewHolder.tvModel.setText(defaultCar.getModel());
			defaultViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (events != null)
						events.deleteCar(v.getId(), defaultCar);
				}
			});
			break;
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// State 1 marks the default car and maps to type 1; any other state maps to 0.
		return carList.get(position).getState() == 1 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns, 0 and 1.
		return 2;
	}

	private static final class NormalViewHolder {
		TextView tvBrand;
		TextView tvSeries;
		TextView tvModel;
		Button btnDelete;
		Button btnSetDefault;
	}

	private static final class DefaultViewHolder {
		TextView tvBrand;
		TextView tvSeries;
		TextView tvModel;
		Button btnDelete;
	}
}
