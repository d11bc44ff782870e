/*
 * Lists the user's paid orders page by page and lets the user confirm receipt of one. onCreate
 * wires a pull-to-refresh list to an adapter, and onStart either loads page 1 through setData or
 * shows the empty view. Network calls run on background threads in the getOrder and confirmOrder
 * runnables. Each stores the raw reply in the shared response field and posts message 291 or 292
 * to myHandler, which parses it on the main thread. Parsed orders are appended to paidOrderList,
 * which the adapter displays; a confirmed receipt opens the to-be-evaluated screen and finishes
 * this one.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.OrderPaidAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the adapter's row-tap and confirm-button callbacks through itemClick and confirm.
 */
public class MyOrderPaidActivity extends BaseActivity implements OrderPaidAdapter.OrderPaidAdapterEvents
{
	private PullToRefreshListView lvPaid;
	private OrderPaidAdapter adapter;
	private TextView tvNoOrder;

	/**
	 * Backing list handed to the adapter; it is cleared in setData and appended to in
	 * setOrderData, both on the main thread.
	 */
	private ArrayList<Order> paidOrderList;

	/**
	 * Prevents a second page fetch from starting while one is running; every outcome of message
	 * 291 resets it.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set in onDestroy; both runnables check it before sending their request.
	 */
	private boolean isExit;
	/**
	 * 1-based number of the next page to request; it advances only after a non-empty page.
	 */
	private int page = 1;
	/**
	 * errcode from the last reply, or -3 when the reply could not be parsed as JSON.
	 */
	private int err;

	private String phone;
	/**
	 * Written by the background threads and read by myHandler; both runnables share it.
	 */
	private String response;
	/**
	 * Order number picked in the confirm dialog, read later by the parameterless confirmOrder
	 * runnable.
	 */
	private String orderNum;
	private Double singlePrice;

	private JSONObject json;
	private MyApplication instance;
	private CustomProgressDialog dialog;
	private String userId;

	private final int ORDER_PAID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder_paid);
		// initParam must run first because initView builds the adapter around paidOrderList.
		initParam();
		initView();
	}

	private void initParam()
	{
		instance = MyApplication.getInstance();
		paidOrderList = new ArrayList<Order>();
	}

	private void initView()
	{
		lvPaid = (PullToRefreshListView) findViewById(R.id.lv_myorder_paid);
		tvNoOrder = (TextView) findViewById(R.id.tv_no_order);

		adapter = new OrderPaidAdapter(this, R.layout.item_order_paid, paidOrderList);
		lvPaid.setAdapter(adapter);
		adapter.setEvents(this);

		// Pulling at the bottom of the list fetches the next page, using the current value of
		// page.
		lvPaid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lvPaid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// Starts a fetch only if none is running; a pull during a fetch just ends the
				// refresh indicator and clears the flag.
				if (!isRefreshing)
				{
					isRefreshing = true;
					new Thread(getOrder).start();
				}
				else
				{
					isRefreshing = false;
					lvPaid.onRefreshComplete();
				}
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// onStart runs every time the screen becomes visible, so returning from a detail screen
		// reloads from page 1. A missing "num" extra counts as 1; zero or less goes straight to
		// the empty view.
		int orderNum = getIntent().getIntExtra("num", 1);
		if (orderNum > 0)
			setData();
		else
			showOrderDetail(0, 2);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		LruCacheUtil.fluchCache(ORDER_PAID);
	}

	private void setData()
	{
		// Resetting page and clearing the list makes a reload replace the orders rather than
		// append to them.
		page = 1;
		if (paidOrderList != null)
			paidOrderList.clear();

		dialog = CustomProgressDialog.show(MyOrderPaidActivity.this, "正在获取...", false, null);
		// userId and phone are read here, before the thread starts, because getOrder sends them.
		userId = instance.getLoginUserId();
		phone = instance.getPhone();
		new Thread(getOrder).start();
	}

	@Override
	public void itemClick(Order order)
	{
		Intent intent = null;
		// receiveType 0 orders also carry the service-store fields that setOrderData parses, so
		// they open the fuller detail screen.
		if (order.getReceiveType() == 0)
			intent = new Intent(MyOrderPaidActivity.this, PaidOrderDetailActivity.class);
		else
			intent = new Intent(MyOrderPaidActivity.this, PaidSimpleOrderDetailActivity.class);
		Bundle data = new Bundle();
		data.putSerializable("order", order);
		intent.putExtras(data);
		startActivity(intent);
	}

	@Override
	public void confirm(final Order order)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(MyOrderPaidActivity.this).setTitle("提示").setMessage("确定收货吗？")
		        .setPositiveButton("确定", new DialogInterface.OnClickListener()
		        {

			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
				        dialog.dismiss();
				        // Stored in a field because the confirmOrder runnable takes no arguments.
				        orderNum = order.getOrderNum();
				        confirmOrder();
			        }
		        }).setNegativeButton("取消", new DialogInterface.OnClickListener()
		        {

			        @Override
			        public void onClick(DialogInterface dialog, int which)
			        {
				        dialog.dismiss();
			        }
		        });
		builder.create().show();
	}

	private void confirmOrder()
	{
		// 更新数据
		dialog = CustomProgressDialog.show(MyOrderPaidActivity.this, "正在确认收货...", false, null);
		new Thread(confirmOrder).start();
	}

	private Runnable getOrder = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isExit)
			{
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5006");
				Param param2 = new Param("status", "1");
				// The page goes as a decimal string; after two non-empty pages, p is "3".
				Param param3 = new Param("p", page + "");
				Param param4 = new Param("userid", userId);
				Param param5 = new Param("username", phone);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				paramList.add(param4);
				paramList.add(param5);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://server.example/mob/", paramList);
				// 291 tells myHandler to treat the response as an order list.
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	private Runnable confirmOrder = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isExit)
			{
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5004");
				Param param2 = new Param("orderno", orderNum);
				Param param3 = new Param("userid", userId);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://server.example/mob/", paramList);
				// 292 tells myHandler to treat the response as a receipt confirmation.
				myHandler.sendEmptyMessage(292);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A null or empty reply dismisses the dialog, stops the refresh and shows network
			// status -3.
			if (!Utils.isEmpty(response))
			{
				try
				{
					json = new JSONObject(response);
					// errcode is read as a string and then parsed to an int.
					err = Integer.parseInt(json.getString("errcode"));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					err = -3;
				}
				switch (msg.what)
				{
					case 291:
						switch (err)
						{
							case 0:// 请求成功
								try
								{
									JSONArray array = json.getJSONArray("data");
									// Each element is parsed and appended, then page advances; a
									// first page of 10 orders sets page to 2, so the next pull
									// asks for p=2.
									if (array != null && array.length() > 0)
									{
										lvPaid.setVisibility(View.VISIBLE);
										int len = array.length();
										for (int i = 0; i < len; i++)
										{
											JSONObject data = array.getJSONObject(i);
											Order order = new Order();

											setOrderData(data, order);

										}

										page++;
									}
									else
									{
										// 没有更多订单
										showOrderDetail(page, 1);
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

								// Runs even after a parse exception, so orders parsed before the
								// bad element still appear.
								adapter.notifyDataSetChanged();
								lvPaid.onRefreshComplete();
								isRefreshing = false;

								Utils.dialogDismiss(dialog);
								break;
							// Handled like an empty page: on page 1 it shows the empty view, and
							// on later pages it shows a toast.
							case 5025:// 没有订单
								showOrderDetail(page, 1);
								adapter.notifyDataSetChanged();
								lvPaid.onRefreshComplete();
								isRefreshing = false;
								Utils.dialogDismiss(dialog);
								break;
							// Passing 2 to showOrderDetail hides the list on page 1 but keeps
							// earlier pages on screen, with no toast.
							default:
								NetUtil.showNetStatus(MyOrderPaidActivity.this, err);
								Utils.dialogDismiss(dialog);
								isRefreshing = false;
								lvPaid.onRefreshComplete();
								showOrderDetail(page, 2);
								break;
						}
						break;
					case 292:
						switch (err)
						{
							case 0:// 请求成功
							{
								// A successful confirmation leaves this screen for the
								// to-be-evaluated list.
								Utils.dialogDismiss(dialog);
								Toast.makeText(MyOrderPaidActivity.this, "已收货", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(MyOrderPaidActivity.this, MyOrderToBeEvaluationActivity.class);
								startActivity(intent);
								finish();
							}
								break;
							// On failure the list and the page count are left unchanged.
							default:
								NetUtil.showNetStatus(MyOrderPaidActivity.this, err);
								Utils.dialogDismiss(dialog);
								break;

						}
						break;
				}
			}
			else
			{
				Utils.dialogDismiss(dialog);
				isRefreshing = false;
				lvPaid.onRefreshComplete();
				NetUtil.showNetStatus(MyOrderPaidActivity.this, -3);
			}
		}
	};
	
	/**
	 * A page of 1 or less means nothing has loaded yet, so the empty text replaces the list.
	 * Otherwise the list stays, and only from == 1 (empty data or code 5025) shows the "no more"
	 * toast.
	 */
	private void showOrderDetail(int page, int from)
	{
		if(page <= 1)
		{
			lvPaid.setVisibility(View.GONE);
			tvNoOrder.setVisibility(View.VISIBLE);
		}
		else
		{
			tvNoOrder.setVisibility(View.GONE);
			lvPaid.setVisibility(View.VISIBLE);
			if(from == 1)
				Toast.makeText(MyOrderPaidActivity.this, "没有更多订单了", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Each key is read with a getter that throws JSONException when it is missing, so one
	 * malformed element stops the handler's loop. The order is appended only after every field has
	 * been read.
	 */
	private void setOrderData(JSONObject data, Order order) throws JSONException
	{
		if(data != null && order != null)
		{
			int receiveType = data.getInt("receivetype");
			int id = data.getInt("id");
			String orderNum = data.getString("orderno");
			int orderType = data.getInt("ordertype");
			String userId = data.getString("userid");
			String productName = data.getString("goodsinfo");
			int buyNum = data.getInt("totalnum");
			Double totalPrice = data.getDouble("totalprice");
			String orderTime = data.getString("ordertime");
			String payTime = data.getString("paytime");
			int status = data.getInt("status");
			String productPic = data.getString("goodspic");
			int deliveryType = data.getInt("delivertype");
			String name = data.getString("receivename");
			String phone = data.getString("receivephone");
			String address = data.getString("receiveaddress");
			double expressFee = data.getDouble("expressfee");
			String invoice = data.getString("invoice");
			String message = data.getString("message");
			int modelId = data.getInt("usercarspecid");
			String carName = data.getString("usercarname");
			ArrayList<ProductAdaptation> productList = null;
			Double singlePrice = null;
			// goodsdetail is parsed only when it is an array; otherwise productList stays null on
			// the order.
			if (data.get("goodsdetail") instanceof JSONArray)
			{
				JSONArray goodsDetail = data.getJSONArray("goodsdetail");
				productList = new ArrayList<ProductAdaptation>();
				int arrayLen = goodsDetail.length();
				for (int j = 0; j < arrayLen; j++)
				{
					JSONObject listData = goodsDetail.getJSONObject(j);
					ProductAdaptation item = new ProductAdaptation();
					String goodsId = listData.getString("goodsid");
					String goodsName = listData.getString("goodsname");
					// This value is overwritten for each item, so the order's single price is the
					// last item's price. Items priced 10 then 25 give 25, and there is no value
					// when no array is present.
					singlePrice = listData.getDouble("singleprice");
					int num = listData. getInt("num");
					String sellerName = listData.getString("sellername");
					item.setId(goodsId);
					item.setGoodsName(goodsName);
					item.setPrice(singlePrice);
					item.setBuyNum(num);
					item.setSellerName(sellerName);
					productList.add(item);

				}
			}

			if (receiveType == 0)
			{
				String serviceContent = data.getString("servname");
				String reservePhone = data.getString("userresvphone");
				int storeId = data.getInt("servshopid");
				String storeName = data.getString("servshopname");
				String bespeakTime = data.getString("yuyuetime");

				order.setServiceContent(serviceContent);
				order.setReservePhone(reservePhone);
				order.setServiceStoreId(storeId);
				order.setServiceStoreName(storeName);
				order.setBespeakTime(bespeakTime);
			}

			order.setProductList(productList);
			order.setId(id);
			order.setOrderNum(orderNum);
			order.setOrderType(orderType);
			order.setUserId(userId);
			order.setProductName(productName);
			order.setSinglePrice(singlePrice);
			order.setBuyNum(buyNum);
			order.setTotalPrice(totalPrice);
			// An empty time becomes 0; otherwise the string is parsed as a long.
			order.setOrderTime(Utils.isEmpty(orderTime) ? 0 : Long.parseLong(orderTime));
			order.setOrderState(status);
			order.setProductPic(productPic);
			order.setReceiveType(receiveType);
			order.setPayTime(Utils.isEmpty(payTime) ? 0 : Long.parseLong(payTime));
			order.setName(name);
			order.setPhone(phone);
			order.setAddress(address);
			order.setDeliveryType(deliveryType);
			order.setExpressFee(expressFee);
			order.setInvoice(invoice);
			order.setMessage(message);
			order.setModelId(modelId);
			order.setCarName(carName);

			// myHandler calls notifyDataSetChanged once after the loop rather than once per order.
			paidOrderList.add(order);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing here prevents a progress dialog that outlives the activity.
		Utils.dialogDismiss(dialog);
		// Threads that have not yet reached their isExit check skip the request; a request already
		// sent still posts its message.
		isExit = true;
		super.onDestroy();
	}
}
