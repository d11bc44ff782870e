/*
 * Renders a list of addresses in two row layouts, picking the layout for each position by whether
 * its state equals 1, and forwards edit, delete and set-default presses to the listener given to
 * setEvents. getView first gets a row view, reusing the recycled one only when its stored type tag
 * matches and inflating a new one otherwise. It then fills the holder's views from getItem and
 * rebinds the button listeners. getItemViewType and getViewTypeCount tell the list which recycled
 * views may be handed back for which position.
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
import com.prilerix.maibei.entity.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址ListView适配器 1.点击删除地址按钮 2.点击设为默认按钮,并调用接口
 */
public class AddressAdapter extends ArrayAdapter<Address> {

	/**
	 * The list passed to the constructor; getItemViewType reads it to choose each row's layout.
	 */
	private ArrayList<Address> addressList;
	private LayoutInflater layoutInflater;
	/**
	 * Null until setEvents is called; every click handler checks it, so presses before then do
	 * nothing.
	 */
	private AddressAdapterEvents events;

	/**
	 * Each callback receives the Address bound to the row whose button was pressed at the time of
	 * the press.
	 */
	public interface AddressAdapterEvents {
		void setDefaultAddress(Address address);

		void deleteAddress(Address address);

		void editAddress(Address address);
	}

	public AddressAdapter(Context context, int resource,
			List<Address> objects) {
		super(context, resource, objects);
		// The cast requires the caller to pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		addressList = (ArrayList<Address>) objects;
		layoutInflater = LayoutInflater.from(context);
	}

	

	public void setEvents(AddressAdapterEvents events) {
		this.events = events;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		NormalViewHolder normalViewHolder = null;
		DefaultViewHolder defaultViewHolder = null;

		// 前面是获取View,后面填充数据
		int type = getItemViewType(position);
		// A recycled view is reused only if the type it was built for, stored as an Integer tag
		// under the set-default button id, equals this row's type; otherwise a fresh layout is
		// inflated so the holder cast further down matches the view.
		if (convertView == null
				|| (Integer) convertView
						.getTag(R.id.btn_item_mycar_setdefault) != type) { // 需要新加载
			switch (type) {
			case 0: // 普通
				normalViewHolder = new NormalViewHolder();
				convertView = layoutInflater.inflate(R.layout.item_address,
						null);
				normalViewHolder.name = (TextView) convertView
						.findViewById(R.id.tv_item_address_name);
				normalViewHolder.phone = (TextView) convertView
						.findViewById(R.id.tv_item_address_phone);
				normalViewHolder.address = (TextView) convertView
						.findViewById(R.id.tv_item_address_address);
				normalViewHolder.btnEdit = (Button) convertView
						.findViewById(R.id.btn_item_addrees_edit);
				normalViewHolder.btnDelete = (Button) convertView
						.findViewById(R.id.btn_item_address_delete);
				normalViewHolder.btnSetDefault = (Button) convertView
						.findViewById(R.id.btn_item_mycar_setdefault);
				// Both holder kinds are stored under this same tag key; the type tag set after the
				// switch tells which class to cast back to.
				convertView.setTag(R.layout.item_address_default,
						normalViewHolder);
				break;
			case 1: // 默认
				defaultViewHolder = new DefaultViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.item_address_default, null);
				defaultViewHolder.name = (TextView) convertView
						.findViewById(R.id.tv_item_address_default_name);
				defaultViewHolder.phone = (TextView) convertView
						.findViewById(R.id.tv_item_address_default_phone);
				defaultViewHolder.address = (TextView) convertView
						.findViewById(R.id.tv_item_address_default_address);
				defaultViewHolder.btnEdit = (Button) convertView
						.findViewById(R.id.btn_item_addrees_default_edit);
				defaultViewHolder.btnDelete = (Button) convertView
						.findViewById(R.id.btn_item_mycar_default_delete);
				convertView.setTag(R.layout.item_address_default,
						defaultViewHolder);
				break;
			}
			// Records the layout type that the reuse check above compares against.
			convertView.setTag(R.id.btn_item_mycar_setdefault, type);
		} else { // 复用
			switch (type) {
			case 0: // 普通
				normalViewHolder = (NormalViewHolder) convertView
						.getTag(R.layout.item_address_default);
				break;
			case 1: // 默认
				defaultViewHolder = (DefaultViewHolder) convertView
						.getTag(R.layout.item_address_default);
				break;
			}
		}
		// ===========================填充数据================================
		switch (type) {
		case 0: // 普通
			final Address address = getItem(position);
			normalViewHolder.name.setText(address.getName());
			normalViewHolder.phone.setText(address.getPhone());
			// Joins province, city and street with two spaces, e.g. Guangdong, Shenzhen and No. 1
			// Road give "Guangdong  Shenzhen  No. 1 Road"; a null part prints as "null".
			String addressStr = address.getProvinceName() + "  " + address.getCityName() + "  " + address.getAddress();
			normalViewHolder.address.setText(addressStr);
			// Listeners are set on every call, not only at inflate time, so a reused row's buttons
			// act on the address it shows now rather than the one it first held.
			normalViewHolder.btnEdit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (events != null)
						events.editAddress(address);
				}
			});
			normalViewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (events != null)
						events.deleteAddress(address);
				}
			});
			normalViewHolder.btnSetDefault
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (events != null)
								events.setDefaultAddress(address);
						}
					});
			break;
		// Default rows offer only edit and delete; their holder has no set-default button.
		case 1: // 默认
			final Address defaultAddress = getItem(position);
			defaultViewHolder.name.setText(defaultAddress.getName());
			defaultViewHolder.phone.setText(defaultAddress.getPhone());
			String defAddressStr = defaultAddress.getProvinceName() + "  "
					+ defaultAddress.getCityName() + "  " + defaultAddress.getAddress();
			defaultViewHolder.address.setText(defAddressStr);
			defaultViewHolder.btnEdit
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (events != null)
								events.editAddress(defaultAddress);
						}
					});
			defaultViewHolder.btnDelete
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (events != null)
								events.deleteAddress(defaultAddress);
						}
					});
			break;
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		// State 1 marks the default address and maps to type 1; every other state maps to 0.
		return addressList.get(position).getState() == 1 ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Must cover both values getItemViewType returns, 0 and 1.
		return 2;
	}

	private static final class NormalViewHolder {
		TextView name;
		TextView phone;
		TextView address;
		Button btnEdit;
		Button btnDelete;
		Button btnSetDefault;
	}

	private static final class DefaultViewHolder {
		TextView name;
		TextView phone;
		TextView address;
		Button btnEdit;
		Button btnDelete;

	}
}
