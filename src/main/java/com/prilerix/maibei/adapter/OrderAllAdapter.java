/*
 * Binds a list of Order objects to row views in an Android list, choosing one of six row layouts
 * from each order's integer state. getItemViewType maps the state to a type number from 0 to 5.
 * getView uses that number to pick the layout and view holder, then to choose which texts, button
 * states and click listeners to set. Recycled rows carry two keyed tags, one holding the type
 * number and one the holder. Button clicks go to an optional OrderAllOrderAdapterEvents listener,
 * which is read only at click time, so setEvents may be called after rows are already shown.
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
import java.util.ArrayList;
import java.util.List;

/**
 * 订单数据适配器
 *
 * @ClassName: OrderAllAdapter
 * @Description: 订单数据适配器
 */
public class OrderAllAdapter extends ArrayAdapter<Order> {
    /**
     * Created once from the constructor's context and reused for every row inflation in getView.
     */
    private LayoutInflater layoutInflater;

    /**
     * Kept so getView can load the placeholder drawable through the application context and pass a
     * context to the image loader.
     */
    private Context context;

    /**
     * Same list object that is handed to the superclass; getItemViewType reads states from it
     * while getView reads rows through getItem.
     */
    private ArrayList<Order> allOrderList;

    /**
     * Stays null until setEvents is called; every click handler checks for null, so clicks before
     * registration are silently dropped.
     */
    private OrderAllOrderAdapterEvents events;

    /**
     * 构造方法
     */
    public OrderAllAdapter(Context context, int textViewResourceId, List<Order> objects) {
        // The superclass receives the list itself, so the adapter's count and getItem follow
        // whatever this list holds.
        super(context, textViewResourceId, objects);
        // The cast requires callers to pass an ArrayList; any other List implementation throws
        // ClassCastException here.
        allOrderList = (ArrayList<Order>) objects;
        layoutInflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Rows are inflated with a null parent, and date patterns are built without an explicit
     * locale, which is why these two lint checks are suppressed.
     */
    @SuppressLint({"InflateParams", "SimpleDateFormat"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only the holder matching this row's type is ever assigned; the other five stay null, and
        // each later switch branch touches only its own holder.
        UnpaidViewHolder unpaidViewHolder = null;
        PaidViewHolder paidViewHolder = null;
        ToBeEvaluatedViewHolder toBeEvaluatedViewHolder = null;
        FinishedViewHolder finishedViewHolder = null;
        CanceledViewHolder canceledViewHolder = null;
        TimeoutViewHolder timeoutViewHolder = null;

        // A recycled view is reused only when its stored type tag equals this type; otherwise a
        // new row is inflated, so a row with a different layout is never filled through the wrong
        // holder class.
        int type = getItemViewType(position);

        // 没有就初始化 ViewHolder
        if (convertView == null || (Integer) convertView.getTag(R.id.tv_item_order_unpaid_ordernum) != type) {
            // Each case inflates its layout, looks up every child view once, and stores the holder
            // so later binds skip the findViewById calls.
            switch (type) {
                case 0:
                    // With a null root, the inflated row keeps none of the layout parameters its
                    // root element declares against a parent.
                    convertView = layoutInflater.inflate(R.layout.item_order_unpaid, null);
                    unpaidViewHolder = new UnpaidViewHolder();
                    unpaidViewHolder.view = (RelativeLayout) convertView.findViewById(R.id.rl_order_unpaid);
                    unpaidViewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_item_order_unpaid_pic);
                    unpaidViewHolder.orderNum = (TextView) convertView.findViewById(R.id.tv_item_order_unpaid_ordernum);
                    unpaidViewHolder.productName = (TextView) convertView.findViewById(R.id.tv_item_order_unpaid_productname);
                    unpaidViewHolder.num = (TextView) convertView.findViewById(R.id.tv_item_order_unpaid_num);
                    unpaidViewHolder.totalPrice = (TextView) convertView.findViewById(R.id.tv_item_order_unpaid_totalprice);
                    unpaidViewHolder.orderTime = (TextView) convertView.findViewById(R.id.tv_item_order_unpaid_ordertime);
                    unpaidViewHolder.cancel = (Button) convertView.findViewById(R.id.btn_item_order_unpaid_cancel);
                    unpaidViewHolder.pay = (Button) convertView.findViewById(R.id.btn_item_order_unpaid_pay);
                    unpaidViewHolder.delete = (Button) convertView.findViewById(R.id.btn_item_order_unpaid_delete);
                    // The holder is stored under a resource id key; every layout type reuses this
                    // same key, so the key name does not tie it to the unpaid layout.
                    convertView.setTag(R.id.rl_order_unpaid, unpaidViewHolder);
                    break;
                case 1:
                    convertView = layoutInflater.inflate(R.layout.item_order_paid, null);
                    paidViewHolder = new PaidViewHolder();
                    paidViewHolder.view = (RelativeLayout) convertView.findViewById(R.id.rl_order_paid);
                    paidViewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_item_order_paid_pic);
                    paidViewHolder.orderNum = (TextView) convertView.findViewById(R.id.tv_item_order_paid_ordernum);
                    paidViewHolder.productName = (TextView) convertView.findViewById(R.id.tv_item_order_paid_productname);
                    paidViewHolder.num = (TextView) convertView.findViewById(R.id.tv_item_order_paid_num);
                    paidViewHolder.totalPrice = (TextView) convertView.findViewById(R.id.tv_item_order_paid_totalprice);
                    paidViewHolder.confirm = (Button) convertView.findViewById(R.id.btn_item_order_paid_confirm);
                    // Same key as every other type, so a reader must know the type before casting
                    // the tag back.
                    convertView.setTag(R.id.rl_order_unpaid, paidViewHolder);
                    break;
                case 2:
                    convertView = layoutInflater.inflate(R.layout.item_order_tobeevaluation, null);
                    toBeEvaluatedViewHolder = new ToBeEvaluatedViewHolder();
                    toBeEvaluatedViewHolder.view = (RelativeLayout) convertView.findViewById(R.id.rl_order_tobeevaluation);
                    toBeEvaluatedViewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_item_order_tobeevaluation_pic);
                    toBeEvaluatedViewHolder.orderNum = (TextView) convertView.findViewById(R.id.tv_item_order_tobeevaluation_ordernum);
                    toBeEvaluatedViewHolder.productName = (TextView) convertView.findViewById(R.id.tv_item_order_tobeevaluation_productname);
                    toBeEvaluatedViewHolder.num = (TextView) convertView.findViewById(R.id.tv_item_order_tobeevaluation_num);
                    toBeEvaluatedViewHolder.totalPrice = (TextView) convertView.findViewById(R.id.tv_item_order_tobeevaluation_totalprice);
                    toBeEvaluatedViewHolder.evaluation = (Button) convertView.findViewById(R.id.btn_item_order_tobeevaluation_evaluation);
                    toBeEvaluatedViewHolder.delete = (Button) convertView.findViewById(R.id.btn_item_order_tobeevaluation_delete);
                    convertView.setTag(R.id.rl_order_unpaid, toBeEvaluatedViewHolder);
                    break;
                case 3:
                    convertView = layoutInflater.inflate(R.layout.item_order_finished, null);
                    finishedViewHolder = new FinishedViewHolder();
                    finishedViewHolder.view = (RelativeLayout) convertView.findViewById(R.id.rl_order_finished);
                    finishedViewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_item_order_finished_pic);
                    finishedViewHolder.orderNum = (TextView) convertView.findViewById(R.id.tv_item_order_finished_ordernum);
                    finishedViewHolder.productName = (TextView) convertView.findViewById(R.id.tv_item_order_finished_productname);
                    finishedViewHolder.num = (TextView) convertView.findViewById(R.id.tv_item_order_finished_num);
                    finishedViewHolder.totalPrice = (TextView) convertView.findViewById(R.id.tv_item_order_finished_totalprice);
                    finishedViewHolder.evaluationTime = (TextView) convertView.findViewById(R.id.tv_item_order_finished_finishtime);
                    finishedViewHolder.finish = (Button) convertView.findViewById(R.id.btn_item_order_finished_finished);
                    finishedViewHolder.delete = (Button) convertView.findViewById(R.id.btn_item_order_finished_delete);
                    convertView.setTag(R.id.rl_order_unpaid, finishedViewHolder);
                    break;
                case 4:
                    convertView = layoutInflater.inflate(R.layout.item_order_canceled, null);
                    canceledViewHolder = new CanceledViewHolder();
                    // Canceled rows have no clickable container field, so no whole-row click can
                    // be wired for them.
                    canceledViewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_item_order_canceled_pic);
                    canceledViewHolder.orderNum = (TextView) convertView.findViewById(R.id.tv_item_order_canceled_ordernum);
                    canceledViewHolder.productName = (TextView) convertView.findViewById(R.id.tv_item_order_canceled_productname);
                    canceledViewHolder.num = (TextView) convertView.findViewById(R.id.tv_item_order_canceled_num);
                    canceledViewHolder.totalPrice = (TextView) convertView.findViewById(R.id.tv_item_order_canceled_totalprice);
                    canceledViewHolder.cancelTime = (TextView) convertView.findViewById(R.id.tv_item_order_canceled_canceltime);
                    canceledViewHolder.canceled = (Button) convertView.findViewById(R.id.btn_item_order_canceled_canceled);
                    canceledViewHolder.delete = (Button) convertView.findViewById(R.id.btn_item_order_canceled_delete);
                    convertView.setTag(R.id.rl_order_unpaid, canceledViewHolder);
                    break;
                case 5:
                    convertView = layoutInflater.inflate(R.layout.item_order_timeout, null);
                    timeoutViewHolder = new TimeoutViewHolder();
                    timeoutViewHolder.pic = (ImageView) convertView.findViewById(R.id.iv_item_order_timeout_pic);
                    timeoutViewHolder.orderNum = (TextView) convertView.findViewById(R.id.tv_item_order_timeout_ordernum);
                    timeoutViewHolder.productName = (TextView) convertView.findViewById(R.id.tv_item_order_timeout_productname);
                    timeoutViewHolder.num = (TextView) convertView.findViewById(R.id.tv_item_order_timeout_num);
                    timeoutViewHolder.totalPrice = (TextView) convertView.findViewById(R.id.tv_item_order_timeout_totalprice);
                    timeoutViewHolder.timeoutTime = (TextView) convertView.findViewById(R.id.tv_item_order_timeout_timeouttime);
                    timeoutViewHolder.timeout = (Button) convertView.findViewById(R.id.btn_item_order_timeout_timeout);
                    timeoutViewHolder.delete = (Button) convertView.findViewById(R.id.btn_item_order_timeout_delete);
                    convertView.setTag(R.id.rl_order_unpaid, timeoutViewHolder);
                    break;
            }
            // 添加一个不能改动的标识
            convertView.setTag(R.id.tv_item_order_unpaid_ordernum, type);
        } else {
            // 复用已有的 ViewHolder
            switch (type) {
                // The type tag already matched, so the holder under the shared key is of the class
                // this case casts to.
                case 0:
                    unpaidViewHolder = (UnpaidViewHolder) convertView.getTag(R.id.rl_order_unpaid);
                    break;
                case 1:
                    paidViewHolder = (PaidViewHolder) convertView.getTag(R.id.rl_order_unpaid);
                    break;
                case 2:
                    toBeEvaluatedViewHolder = (ToBeEvaluatedViewHolder) convertView.getTag(R.id.rl_order_unpaid);
                    break;
                case 3:
                    finishedViewHolder = (FinishedViewHolder) convertView.getTag(R.id.rl_order_unpaid);
                    break;
                case 4:
                    canceledViewHolder = (CanceledViewHolder) convertView.getTag(R.id.rl_order_unpaid);
                    break;
                case 5:
                    timeoutViewHolder = (TimeoutViewHolder) convertView.getTag(R.id.rl_order_unpaid);
                    break;
            }
        }

        // 操作通用数据
        switch (type) {
            case 0:
                unpaidViewHolder.pic.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.icon_default));
                final Order unpaidOrder = getItem(position);
                // The order time is stored in seconds and converted to milliseconds; for example
                // 1,700 seconds becomes 1,700,000 ms.
                long orderTime = unpaidOrder.getOrderTime() * 1000L;
                long nowTime = System.currentTimeMillis();
                // Seven days equal 7 × 24 × 3600 × 1000 = 604,800,000 ms, which fits in an int. An
                // order placed eight days ago gives a difference of 691,200,000 ms, so it takes
                // this branch and can no longer be paid or cancelled.
                if (nowTime - orderTime > 7 * 24 * 3600 * 1000) {
                    unpaidViewHolder.pay.setText("订单已超时");
                    unpaidViewHolder.pay.setEnabled(false);
                    // The cancel button is both disabled and hidden, and delete is shown in its
                    // place.
                    unpaidViewHolder.cancel.setEnabled(false);                    //已经超时则不可点击
                    unpaidViewHolder.cancel.setVisibility(View.GONE);//设置不可见取消按钮
                    unpaidViewHolder.delete.setVisibility(View.VISIBLE);//显示删除按钮
                } else {
                    // Both branches set every button's text, enabled state and visibility, because
                    // a recycled row may still hold the opposite state from the order it showed
                    // before.
                    unpaidViewHolder.pay.setText("付款");
                    unpaidViewHolder.pay.setEnabled(true);
                    unpaidViewHolder.cancel.setEnabled(true);                    //未超时则可点击
                    unpaidViewHolder.cancel.setVisibility(View.VISIBLE);//显示取消按钮
                    unpaidViewHolder.delete.setVisibility(View.GONE);//隐藏删除按钮
                }
                unpaidViewHolder.orderNum.setText(unpaidOrder.getOrderNum());
                unpaidViewHolder.productName.setText(unpaidOrder.getProductName());
                // The purchase quantity is shown with a multiplication sign in front, for example
                // ×3.
                unpaidViewHolder.num.setText("×" + unpaidOrder.getBuyNum());
                // The total price is concatenated as-is with the yuan suffix, with no rounding or
                // number formatting.
                unpaidViewHolder.totalPrice.setText(unpaidOrder.getTotalPrice() + "元");
                unpaidViewHolder.orderTime.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(orderTime));
                // A zero timestamp hides the time view with INVISIBLE rather than GONE, so the row
                // keeps its height; otherwise the time is shown with the order-time label in
                // front.
                if (orderTime == 0) {
                    unpaidViewHolder.orderTime.setVisibility(View.INVISIBLE);
                } else {
                    unpaidViewHolder.orderTime.setVisibility(View.VISIBLE);
                    unpaidViewHolder.orderTime.setText("下单时间:" + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(orderTime));
                }
                // 商品图片
                String productPic0 = unpaidOrder.getProductPic();
                // Loading is skipped for an empty picture string, leaving the default drawable set
                // above.
                if (!Utils.isEmpty(productPic0)) {
                    LruCacheUtil.loadBitmaps(context, unpaidViewHolder.pic, productPic0, 1);
                }
                // Listeners are replaced on every bind so they capture this row's order and
                // position rather than those of whatever order the recycled view last showed.
                unpaidViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.deleteOrder(unpaidOrder, position);
                        }
                    }
                });
                unpaidViewHolder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.unpaidCancel(unpaidOrder, position);
                        }
                    }
                });
                unpaidViewHolder.pay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            // Paying passes only the order, while cancel and delete also pass the
                            // row position.
                            events.unpaidPay(unpaidOrder);
                        }
                    }
                });
                unpaidViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            // The whole-row click passes the row type as its second argument; this
                            // branch passes 0 and the paid, to-be-evaluated and finished branches
                            // pass 1, 2 and 3.
                            events.itemClick(unpaidOrder, 0);
                        }
                    }
                });

                break;
            case 1:
                // Paid rows show no time field and offer only confirm and whole-row click actions.
                paidViewHolder.pic.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.icon_default));
                final Order paidOrder = getItem(position);
                paidViewHolder.orderNum.setText(paidOrder.getOrderNum());
                paidViewHolder.productName.setText(paidOrder.getProductName());
                paidViewHolder.num.setText("×" + paidOrder.getBuyNum());
                paidViewHolder.totalPrice.setText(paidOrder.getTotalPrice() + "元");
                // 商品图片
                String productPic1 = paidOrder.getProductPic();
                if (!Utils.isEmpty(productPic1)) {
                    LruCacheUtil.loadBitmaps(context, paidViewHolder.pic, productPic1, 1);
                }
                // The confirm action passes only the order, with no position.
                paidViewHolder.confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.paidConfirm(paidOrder);
                        }
                    }
                });
                paidViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.itemClick(paidOrder, 1);
                        }
                    }
                });

                break;
            case 2:
                toBeEvaluatedViewHolder.pic.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.icon_default));
                // To-be-evaluated rows offer delete, evaluate and whole-row click, and show no
                // time field.
                final Order toBeEvaluatedOrder = getItem(position);
                toBeEvaluatedViewHolder.orderNum.setText(toBeEvaluatedOrder.getOrderNum());
                toBeEvaluatedViewHolder.productName.setText(toBeEvaluatedOrder.getProductName());
                toBeEvaluatedViewHolder.num.setText("×" + toBeEvaluatedOrder.getBuyNum());
                toBeEvaluatedViewHolder.totalPrice.setText(toBeEvaluatedOrder.getTotalPrice() + "元");
                // 商品图片
                String productPic2 = toBeEvaluatedOrder.getProductPic();
                if (!Utils.isEmpty(productPic2)) {
                    LruCacheUtil.loadBitmaps(context, toBeEvaluatedViewHolder.pic, productPic2, 1);
                }
                toBeEvaluatedViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.deleteOrder(toBeEvaluatedOrder, position);
                        }
                    }
                });
                toBeEvaluatedViewHolder.evaluation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            // Evaluation receives just the order; the position is not forwarded.
                            events.servicedEvaluation(toBeEvaluatedOrder);
                        }
                    }
                });
                toBeEvaluatedViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.itemClick(toBeEvaluatedOrder, 2);
                        }
                    }
                });

                break;
            case 3:
                finishedViewHolder.pic.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.icon_default));
                final Order finishedOrder = getItem(position);
                // The evaluation time is also stored in seconds. A zero value is not hidden here;
                // it is formatted as-is.
                long evaluationTime = finishedOrder.getEvaluationTime() * 1000L;
                finishedViewHolder.orderNum.setText(finishedOrder.getOrderNum());
                finishedViewHolder.productName.setText(finishedOrder.getProductName());
                finishedViewHolder.num.setText("×" + finishedOrder.getBuyNum());
                finishedViewHolder.totalPrice.setText(finishedOrder.getTotalPrice() + "元");
                // Each format call builds a new SimpleDateFormat, which uses the device's default
                // time zone and locale.
                finishedViewHolder.evaluationTime.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(evaluationTime));
                // 商品图片
                String productPic3 = finishedOrder.getProductPic();
                if (!Utils.isEmpty(productPic3)) {
                    LruCacheUtil.loadBitmaps(context, finishedViewHolder.pic, productPic3, 1);
                }
                // The finished button is disabled on every bind and gets no listener.
                finishedViewHolder.finish.setEnabled(false);
                finishedViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.deleteOrder(finishedOrder, position);
                        }
                    }
                });
                finishedViewHolder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.itemClick(finishedOrder, 3);
                        }
                    }
                });
                break;
            case 4:
                canceledViewHolder.pic.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.icon_default));
                final Order canceledOrder = getItem(position);
                // The cancel time is converted from seconds the same way and is shown without a
                // label prefix.
                long cancelTime = canceledOrder.getCancelTime() * 1000L;
                canceledViewHolder.orderNum.setText(canceledOrder.getOrderNum());
                canceledViewHolder.productName.setText(canceledOrder.getProductName());
                canceledViewHolder.num.setText("×" + canceledOrder.getBuyNum());
                canceledViewHolder.totalPrice.setText(canceledOrder.getTotalPrice() + "元");
                canceledViewHolder.cancelTime.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(cancelTime));
                // 商品图片
                String productPic4 = canceledOrder.getProductPic();
                if (!Utils.isEmpty(productPic4)) {
                    LruCacheUtil.loadBitmaps(context, canceledViewHolder.pic, productPic4, 1);
                }
                // The canceled button is always disabled; delete is the only action a canceled row
                // wires.
                canceledViewHolder.canceled.setEnabled(false);
                canceledViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.deleteOrder(canceledOrder, position);
                        }
                    }
                });
                // Canceled rows set no whole-row listener, so itemClick is never called for type
                // 4.
                break;
            case 5:
                timeoutViewHolder.pic.setImageDrawable(Utils.getLocalPic(context.getApplicationContext(), R.drawable.icon_default));
                final Order timeoutOrder = getItem(position);
                // The timeout time is converted from seconds and formatted like the cancel time.
                long timeoutTime = timeoutOrder.getTimeoutTime() * 1000L;
                timeoutViewHolder.orderNum.setText(timeoutOrder.getOrderNum());
                timeoutViewHolder.productName.setText(timeoutOrder.getProductName());
                timeoutViewHolder.num.setText("×" + timeoutOrder.getBuyNum());
                timeoutViewHolder.totalPrice.setText(timeoutOrder.getTotalPrice() + "元");
                timeoutViewHolder.timeoutTime.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(timeoutTime));
                // 商品图片
                String productPic5 = timeoutOrder.getProductPic();
                if (!Utils.isEmpty(productPic5)) {
                    LruCacheUtil.loadBitmaps(context, timeoutViewHolder.pic, productPic5, 1);
                }
                // As with canceled rows, the timeout button is disabled, delete is the only
                // listener, and itemClick is never called for type 5.
                timeoutViewHolder.timeout.setEnabled(false);
                timeoutViewHolder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (events != null) {
                            events.deleteOrder(timeoutOrder, position);
                        }
                    }
                });
                break;
        }
        // Returns either the freshly inflated row or the recycled one, now filled for this
        // position.
        return convertView;

    }

    @Override
    public int getViewTypeCount() {
        // Must stay in step with the six cases in getView and the range returned by
        // getItemViewType.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // States 0 to 4 map to the same type number; any other state, such as -1 or 7, falls
        // through to type 5 and is drawn as a timed-out order.
        return allOrderList.get(position).getOrderState() == 0 ? 0 : allOrderList.get(position).getOrderState() == 1 ? 1 : allOrderList.get(position).getOrderState() == 2 ? 2 : allOrderList.get(position)
                .getOrderState() == 3 ? 3 : allOrderList.get(position).getOrderState() == 4 ? 4 : 5;
    }

    /**
     * @Description: 添加订单事件的回调
     */
    public void setEvents(OrderAllOrderAdapterEvents events) {
        // Replaces any earlier listener; passing null turns every button callback off.
        this.events = events;
    }

    /**
     * @Description: 订单界面回调接口
     */
    public interface OrderAllOrderAdapterEvents {
        /**
         * Called when pay is clicked on an unpaid order that is within seven days of its order
         * time.
         */
        void unpaidPay(Order order);

        /**
         * Called from the cancel button of an unpaid order within seven days; the position is the
         * row index at bind time.
         */
        void unpaidCancel(Order order, int position);

        /**
         * Shared by the unpaid, to-be-evaluated, finished, canceled and timeout rows; paid rows
         * have no delete button.
         */
        void deleteOrder(Order order, int position);
        /**
         * Called only from paid rows.
         */
        void paidConfirm(Order order);

        /**
         * Called only from to-be-evaluated rows.
         */
        void servicedEvaluation(Order order);

        /**
         * The type argument is the row's view type, always 0 to 3, since canceled and timeout rows
         * do not register a whole-row click.
         */
        void itemClick(Order order, int type);
    }

    /**
     * Holds the unpaid row's views, including the order-time text and the three buttons whose
     * state depends on the seven-day check.
     */
    private final class UnpaidViewHolder {
        RelativeLayout view;
        ImageView pic;
        TextView orderNum, productName, num, totalPrice, orderTime;
        Button cancel, pay, delete;
    }

    /**
     * Holds the paid row's views; it has no time text and only one button.
     */
    private final class PaidViewHolder {
        RelativeLayout view;
        ImageView pic;
        TextView orderNum, productName, num, totalPrice;
        Button confirm;
    }

    /**
     * Holds the to-be-evaluated row's views with its evaluate and delete buttons.
     */
    private final class ToBeEvaluatedViewHolder {
        RelativeLayout view;
        ImageView pic;
        TextView orderNum, productName, num, totalPrice;
        Button evaluation, delete;
    }

    /**
     * Holds the finished row's views; the finish button is kept only so it can be disabled on each
     * bind.
     */
    private final class FinishedViewHolder {
        RelativeLayout view;
        ImageView pic;
        TextView orderNum, productName, num, totalPrice, evaluationTime;
        Button finish, delete;
    }

    /**
     * Has no container field, unlike the first four holders, so canceled rows cannot take a
     * whole-row click.
     */
    private final class CanceledViewHolder {
        ImageView pic;
        TextView orderNum, productName, num, totalPrice, cancelTime;
        Button canceled, delete;
    }

    /**
     * Also has no container field; its timeout button is kept only to be disabled.
     */
    private final class TimeoutViewHolder {
        ImageView pic;
        TextView orderNum, productName, num, totalPrice, timeoutTime;
        Button timeout, delete;
    }

}
