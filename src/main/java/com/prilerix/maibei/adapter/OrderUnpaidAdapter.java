/*
 * Binds unpaid orders to recycled rows and decides for each row whether the order can still be
 * paid. An order placed more than a week before the device clock gets a disabled pay button with a
 * fixed label, no cancel button and a visible delete button. A newer order gets enabled pay and
 * cancel buttons and no delete button. Text, order time and picture are bound as in the other
 * order lists, and cancel, delete, pay and row clicks go to the OrderUnpaidAdapterEvents given
 * through setEvents.
 */
package com.prilerix.maibei.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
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

public class OrderUnpaidAdapter extends ArrayAdapter<Order> {

	private LayoutInflater layoutInflater;
	private OrderUnpaidAdapterEvents events;
	private Context context;

	public OrderUnpaidAdapter(Context context, int textViewResourceId,
			List<Order> objects) {
		super(context, textViewResourceId, objects);
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Layout inflation and child lookup run only for a new row; recycled rows reuse the
		// ViewHolder stored in their tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_order_unpaid, null);
			viewHolder = new ViewHolder();
			viewHolder.view = (RelativeLayout) convertView
					.findViewById(R.id.rl_order_unpaid);
			viewHolder.orderNum = (TextView) convertView
					.findViewById(R.id.tv_item_order_unpaid_ordernum);
			viewHolder.pic = (ImageView) convertView
					.findViewById(R.id.iv_item_order_unpaid_pic);
			viewHolder.productName = (TextView) convertView
					.findViewById(R.id.tv_item_order_unpaid_productname);
			viewHolder.num = (TextView) convertView
					.findViewById(R.id.tv_item_order_unpaid_num);
			viewHolder.totalPrice = (TextView) convertView
					.findViewById(R.id.tv_item_order_unpaid_totalprice);
			viewHolder.orderTime = (TextView) convertView
					.findViewById(R.id.tv_item_order_unpaid_ordertime);
			viewHolder.cancel = (Button) convertView
					.findViewById(R.id.btn_item_order_unpaid_cancel);
			viewHolder.pay = (Button) convertView
					.findViewById(R.id.btn_item_order_unpaid_pay);
			viewHolder.delete = (Button) convertView
					.findViewById(R.id.btn_item_order_unpaid_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The default picture is restored before binding so a recycled row never keeps the image
		// of the order it showed before.
		viewHolder.pic.setImageDrawable(Utils.getLocalPic(
				this.context.getApplicationContext(), R.drawable.icon_default));
		final Order order = getItem(position);
		// Order time is stored in seconds; multiplying by 1000L gives epoch milliseconds in long
		// arithmetic, with no int overflow.
		final long orderTime = order.getOrderTime() * 1000L;
		// The limit below, a week, is measured against the device clock. A zero order time gives a
		// difference equal to the current epoch millis, so such an order always shows as timed out.
		final long currentTime = System.currentTimeMillis();
		final String pic = order.getProductPic();
		// Orders older than seven days can no longer be paid
		if ((currentTime - orderTime) > DateUtils.WEEK_IN_MILLIS) {
			// For an order placed eight days ago the difference is 691200000 ms, above the
			// 604800000 ms in a week, so this branch runs. At exactly seven days the test is not
			// greater, so the order stays payable.
			viewHolder.pay.setText("\u8ba2\u5355\u5df2\u8d85\u65f6");
			viewHolder.pay.setEnabled(false);
			viewHolder.cancel.setEnabled(false);
			viewHolder.cancel.setVisibility(View.GONE);
			viewHolder.delete.setVisibility(View.VISIBLE);
		} else {
			// Both branches set text, enabled state and visibility for every affected button,
			// because a recycled row may arrive in the opposite state.
			viewHolder.pay.setText("\u4ed8\u6b3e");
			viewHolder.pay.setEnabled(true);
			viewHolder.cancel.setEnabled(true);
			viewHolder.cancel.setVisibility(View.VISIBLE);
			viewHolder.delete.setVisibility(View.GONE);
		}

		viewHolder.orderNum.setText(order.getOrderNum());
		viewHolder.productName.setText(order.getProductName());
		viewHolder.num.setText("\u00d7" + order.getBuyNum());
		viewHolder.totalPrice.setText(order.getTotalPrice() + "\u5143");
		// A zero order time hides the label but keeps its space in the layout.
		if (orderTime == 0) {
			viewHolder.orderTime.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.orderTime.setVisibility(View.VISIBLE);
			viewHolder.orderTime.setText("\u4e0b\u5355\u65f6\u95f4:"
					+ new SimpleDateFormat("yyyy/MM/dd HH:mm")
							.format(orderTime));
		}

		if (!Utils.isEmpty(pic)) {
			LruCacheUtil.loadBitmaps(this.context, viewHolder.pic, pic, 1);
		}
		// Cancel and delete pass on the position captured at bind time, together with the order;
		// pay and row clicks pass only the order.
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.delete(order, position);
			}
		});
		viewHolder.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.cancel(order, position);
			}
		});
		viewHolder.pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.pay(order);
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

	private final class ViewHolder {
		RelativeLayout view;
		TextView orderNum;
		ImageView pic;
		TextView productName;
		TextView num;
		TextView totalPrice;
		TextView orderTime;
		Button cancel;
		Button pay;
		Button delete;
	}

	public interface OrderUnpaidAdapterEvents {
		void cancel(Order order, int position);

		void delete(Order order, int position);

		void pay(Order order);

		void itemClick(Order order);
	}

	public void setEvents(OrderUnpaidAdapterEvents events) {
		this.events = events;
	}
}
