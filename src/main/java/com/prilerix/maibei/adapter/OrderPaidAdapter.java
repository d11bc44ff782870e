/*
 * Binds each paid order to a recycled list row, showing its number, product, quantity, total and
 * pay time, and loading the product picture through LruCacheUtil. Each row view is inflated once,
 * and its child views are cached in a ViewHolder kept as the view's tag, so later calls only
 * rebind data. Clicks on the confirm button and on the row body go to the OrderPaidAdapterEvents
 * given through setEvents, which must be set before any row is clicked.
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

public class OrderPaidAdapter extends ArrayAdapter<Order> {

	private LayoutInflater layoutInflater;
	private OrderPaidAdapterEvents events;
	private Context context;

	public OrderPaidAdapter(Context context, int textViewResourceId,
			List<Order> objects) {
		super(context, textViewResourceId, objects);
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	@SuppressLint({ "InflateParams", "SimpleDateFormat" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// children are looked up once; otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.item_order_paid, null);
			viewHolder = new ViewHolder();
			viewHolder.view = (RelativeLayout) convertView
					.findViewById(R.id.rl_order_paid);
			viewHolder.orderNum = (TextView) convertView
					.findViewById(R.id.tv_item_order_paid_ordernum);
			viewHolder.pic = (ImageView) convertView
					.findViewById(R.id.iv_item_order_paid_pic);
			viewHolder.productName = (TextView) convertView
					.findViewById(R.id.tv_item_order_paid_productname);
			viewHolder.num = (TextView) convertView
					.findViewById(R.id.tv_item_order_paid_num);
			viewHolder.totalPrice = (TextView) convertView
					.findViewById(R.id.tv_item_order_paid_totalprice);
			viewHolder.payTime = (TextView) convertView
					.findViewById(R.id.tv_item_order_paid_paytime);
			viewHolder.confirm = (Button) convertView
					.findViewById(R.id.btn_item_order_paid_confirm);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The placeholder is set on every bind because a recycled row would otherwise keep the
		// previous order's picture until the new load finishes. It also stays in place when this
		// order has no picture URL.
		viewHolder.pic.setImageDrawable(Utils.getLocalPic(
				this.context.getApplicationContext(), R.drawable.icon_default));

		final Order order = getItem(position);
		// Pay time is read as seconds and scaled to milliseconds, so 1500000000 becomes
		// 1500000000000, which SimpleDateFormat.format takes as epoch millis; zero stays zero and
		// hides the label.
		final long payTime = order.getPayTime() * 1000L;

		final String pic = order.getProductPic();
		viewHolder.orderNum.setText(order.getOrderNum());
		viewHolder.productName.setText(order.getProductName());
		viewHolder.num.setText("\u00d7" + order.getBuyNum());
		viewHolder.totalPrice.setText(order.getTotalPrice() + "\u5143");
		if (payTime == 0) {
			// INVISIBLE rather than GONE keeps the label's space in the row layout.
			viewHolder.payTime.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.payTime.setVisibility(View.VISIBLE);
			viewHolder.payTime.setText("\u4ed8\u6b3e\u65f6\u95f4:"
					+ new SimpleDateFormat("yyyy/MM/dd HH:mm")
							.format(payTime));
		}

		if (!Utils.isEmpty(pic)) {
			LruCacheUtil.loadBitmaps(this.context, viewHolder.pic, pic, 1);
		}
		// Listeners are replaced on each bind, so a recycled row reports the order it shows now.
		// They read the events field at click time.
		viewHolder.confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.confirm(order);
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
		TextView payTime;
		Button confirm;
	}

	public interface OrderPaidAdapterEvents {
		void confirm(Order order);

		void itemClick(Order order);
	}

	public void setEvents(OrderPaidAdapterEvents events) {
		this.events = events;
	}
}
