/*
 * Binds orders awaiting evaluation to recycled rows in the same way as the paid-order list, but
 * shows a service time and offers evaluate and delete buttons. Each getView call fetches the order
 * by position, rebinds the text, the service-time label and the product picture, then installs
 * listeners. These forward evaluate, delete and row clicks to the OrderToBeEvaluationAdapterEvents
 * given through setEvents. The delete callback also receives the row position so the receiver can
 * find the entry in the list.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.text.SimpleDateFormat;
import java.util.List;

public class OrderToBeEvaluationAdapter extends ArrayAdapter<Order> {

	private LayoutInflater layoutInflater;
	private OrderToBeEvaluationAdapterEvents events;
	private Context context;

	public OrderToBeEvaluationAdapter(Context context, int textViewResourceId,
			List<Order> objects) {
		super(context, textViewResourceId, objects);
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@SuppressLint({ "SimpleDateFormat", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflation and child lookup happen only when no recycled view is passed in; the
		// ViewHolder stored in the tag serves every later bind.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.item_order_tobeevaluation, null);
			viewHolder = new ViewHolder();
			viewHolder.view = (RelativeLayout) convertView
					.findViewById(R.id.rl_order_tobeevaluation);
			viewHolder.orderNum = (TextView) convertView
					.findViewById(R.id.tv_item_order_tobeevaluation_ordernum);
			viewHolder.pic = (ImageView) convertView
					.findViewById(R.id.iv_item_order_tobeevaluation_pic);
			viewHolder.productName = (TextView) convertView
					.findViewById(R.id.tv_item_order_tobeevaluation_productname);
			viewHolder.num = (TextView) convertView
					.findViewById(R.id.tv_item_order_tobeevaluation_num);
			viewHolder.totalPrice = (TextView) convertView
					.findViewById(R.id.tv_item_order_tobeevaluation_totalprice);
			viewHolder.serviceTime = (TextView) convertView
					.findViewById(R.id.tv_item_order_tobeevaluation_servicetime);
			viewHolder.evaluation = (Button) convertView
					.findViewById(R.id.btn_item_order_tobeevaluation_evaluation);
			viewHolder.delete = (Button) convertView
					.findViewById(R.id.btn_item_order_tobeevaluation_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Resetting to the default picture first keeps a recycled row from showing another order's
		// image while the new one loads, or when this order has none.
		viewHolder.pic.setImageDrawable(Utils.getLocalPic(
				this.context.getApplicationContext(), R.drawable.icon_default));
		final Order order = getItem(position);
		// Service time arrives in seconds and becomes epoch milliseconds through the long
		// multiplication; a zero value stays zero and marks the label as hidden.
		final long serviceTime = order.getServiceTime() * 1000L;
		final String pic = order.getProductPic();
		viewHolder.orderNum.setText(order.getOrderNum());
		viewHolder.productName.setText(order.getProductName());
		viewHolder.num.setText("\u00d7" + order.getBuyNum());
		viewHolder.totalPrice.setText(order.getTotalPrice() + "\u5143");
		if (serviceTime == 0) {
			// INVISIBLE keeps the label's space, so the row layout does not shift between orders
			// with and without a service time.
			viewHolder.serviceTime.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.serviceTime.setVisibility(View.VISIBLE);
			viewHolder.serviceTime.setText("\u6536\u8d27\u65f6\u95f4"
					+ new SimpleDateFormat("yyyy/MM/dd HH:mm")
							.format(serviceTime));
		}

		if (!Utils.isEmpty(pic)) {
			LruCacheUtil.loadBitmaps(this.context, viewHolder.pic, pic, 1);
		}

		// The position passed on is the value captured when this row was bound, together with the
		// same order.
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.delete(order, position);
			}
		});

		viewHolder.evaluation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.evaluation(order);
			}
		});

		viewHolder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.itemClick(order);
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's child views so recycled rows skip repeated findViewById calls.
	 */
	private final class ViewHolder {
		RelativeLayout view;
		TextView orderNum;
		ImageView pic;
		TextView productName;
		TextView num;
		TextView totalPrice;
		TextView serviceTime;
		Button evaluation;
		Button delete;
	}

	public interface OrderToBeEvaluationAdapterEvents {
		void evaluation(Order order);

		void delete(Order order, int position);

		void itemClick(Order order);
	}

	/**
	 * The click listeners read this field when clicked, so a receiver set after rows were bound
	 * still gets their clicks.
	 */
	public void setEvents(OrderToBeEvaluationAdapterEvents events) {
		this.events = events;
	}
}
