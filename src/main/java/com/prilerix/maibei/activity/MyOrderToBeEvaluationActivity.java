/*
 * Shows the signed-in user's orders that are waiting for evaluation in a list that loads more when
 * pulled up, and lets the user open, evaluate or delete each order. Network requests run on plain
 * worker threads. Each thread stores the server reply in the shared response field and then sends
 * message 291 (list page) or 292 (delete) to myHandler. The handler parses the reply on the main
 * thread and updates toBeEvaluationOrderList, the adapter and the empty view. The page counter,
 * isRefreshing flag and progress dialog are shared by these paths, and the adapter calls back into
 * itemClick, evaluation and delete.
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
import com.prilerix.maibei.adapter.OrderToBeEvaluationAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderToBeEvaluationActivity extends BaseActivity implements
		OrderToBeEvaluationAdapter.OrderToBeEvaluationAdapterEvents {

	/**
	 * Created in initParam on the main thread, so handleMessage runs there and may touch views.
	 * Worker threads only pass it message codes and positions.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler;
	private final int ORDER_TOBEEVALUATION = 2;
	private CustomProgressDialog dialog;
	private PullToRefreshListView lvToBeEvaluation;
	private OrderToBeEvaluationAdapter adapter;

	private ArrayList<Order> toBeEvaluationOrderList;
	private MyApplication instance;
	/**
	 * Written by whichever worker thread finished last and read by myHandler right after. A blank
	 * value is handled as a network failure with code -3.
	 */
	private String response;
	private int err;
	private JSONObject json;
	private String userId;
	private boolean isRefreshing = false;
	/**
	 * Next page number to request. It starts at 1 and advances only after a page that brought at
	 * least one order, so page - 1 equals the number of non-empty pages loaded.
	 */
	private int page = 1;
	private TextView tvNoOrder;
	private String phone;
	/**
	 * Set in onDestroy. The worker runnables check it before they send their request.
	 */
	private boolean isExit;
	/**
	 * Order number for the pending delete, set from the confirm dialog just before deleteOrder
	 * runs.
	 */
	private String orderNum;
	private Double singlePrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder_tobeevaluation);
		initParam();
		initView();

	}

	private void initParam() {
		instance = MyApplication.getInstance();
		toBeEvaluationOrderList = new ArrayList<Order>();
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				// An empty reply skips parsing and goes to the else branch below, which ends any
				// refresh and shows the -3 status.
				if (!Utils.isEmpty(response)) {
					try {
						json = new JSONObject(response);
						// If the reply is not JSON or has no errcode, err becomes -3 and each
						// message falls through to its default branch.
						err = Integer.parseInt(json.getString("errcode"));
					} catch (JSONException e1) {
						e1.printStackTrace();
						err = -3;
					}

					switch (msg.what) {
					case 291:
						switch (err) {
						case 0:
							try {
								JSONArray array = json.getJSONArray("data");
								// setOrderData turns each JSON object into an Order and appends it
								// to the list. A JSONException thrown part-way leaves the earlier
								// orders in the list and skips page++, so the next pull asks for
								// the same page again.
								if (array != null && array.length() > 0) {
									lvToBeEvaluation.setVisibility(View.VISIBLE);
									int len = array.length();
									for (int i = 0; i < len; i++) {
										setOrderData(array.getJSONObject(i),
												new Order());
									}
									page++;
								} else {
									// This is an empty page. If page is 1, nothing was ever
									// loaded, so showOrderDetail(0, 1) shows the empty view. If
									// page is 3, two pages are on screen, so showOrderDetail(2, 1)
									// keeps the list and shows the no-more toast.
									showOrderDetail(page - 1, 1);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							adapter.notifyDataSetChanged();

							lvToBeEvaluation.onRefreshComplete(); // 刷新完毕恢复上拉可刷新的状态
							isRefreshing = false;
							Utils.dialogDismiss(dialog);
							break;
						// The 5025 code gets the same handling as an empty data array.
						case 5025:
							showOrderDetail(page - 1, 1);
							adapter.notifyDataSetChanged();
							lvToBeEvaluation.onRefreshComplete(); // 刷新完毕恢复上拉可刷新的状态
							isRefreshing = false;
							Utils.dialogDismiss(dialog);
							break;
						default:
							NetUtil.showNetStatus(
									MyOrderToBeEvaluationActivity.this, err);
							Utils.dialogDismiss(dialog);
							isRefreshing = false;
							lvToBeEvaluation.onRefreshComplete();
							// from 2 shows no toast. The list stays if pages were loaded;
							// otherwise the empty view appears.
							showOrderDetail(page - 1, 2);
							break;
						}
						break;
					case 292:
						switch (err) {
						case 0:
							Utils.dialogDismiss(dialog);
							Toast.makeText(MyOrderToBeEvaluationActivity.this,
									"已删除", Toast.LENGTH_SHORT).show();
							// arg1 carries the list position passed into deleteOrder. The row is
							// removed only after the server reports errcode 0.
							int position = msg.arg1;
							toBeEvaluationOrderList.remove(position);
							adapter.notifyDataSetChanged();
							// Counts the orders left. Deleting the only order gives size 0, which
							// shows the empty view.
							showOrderDetail(toBeEvaluationOrderList.size(),
									2);
							break;
						default:
							NetUtil.showNetStatus(
									MyOrderToBeEvaluationActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
						break;

					default:
						break;
					}
				} else {
					Utils.dialogDismiss(dialog);
					isRefreshing = false;
					lvToBeEvaluation.onRefreshComplete();
					NetUtil.showNetStatus(MyOrderToBeEvaluationActivity.this, -3);
				}
			};
		};
	}

	private void initView() {
		lvToBeEvaluation = (PullToRefreshListView) findViewById(R.id.lv_myorder_tobeevaluation);
		tvNoOrder = (TextView) findViewById(R.id.tv_no_order);
		adapter = new OrderToBeEvaluationAdapter(this,
				R.layout.item_order_tobeevaluation, toBeEvaluationOrderList);
		lvToBeEvaluation.setAdapter(adapter);
		adapter.setEvents(this);
		lvToBeEvaluation.setMode(PullToRefreshBase.Mode.PULL_FROM_END);// 设置上拉刷新
		lvToBeEvaluation
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// A pull while a fetch is running starts no second request. It just ends
						// the spinner and clears the flag, so the next pull fetches again.
						if (!isRefreshing) {
							isRefreshing = true;
							new Thread(getOrder).start();
						} else {
							isRefreshing = false;
							lvToBeEvaluation.onRefreshComplete();
						}
					}

				});

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The "num" extra defaults to 1, so a caller that passes nothing still loads. Only a count
		// of 0 or less shows the empty view without a request.
		int orderNum = getIntent().getIntExtra("num", 1);
		if (orderNum > 0) {
			// Runs on every onStart, so coming back from an evaluation or detail screen reloads
			// from page 1 and drops orders that are no longer waiting.
			setData();
		} else {
			showOrderDetail(0, 2);// 此时显示空的界面
		}

	}

	private void setData() {
		// Page and list are reset before the thread starts, so the reply is appended to an empty
		// list as page 1.
		page = 1;
		if (toBeEvaluationOrderList != null) {
			toBeEvaluationOrderList.clear();
		}
		dialog = CustomProgressDialog.show(this, "正在获取...", false, null);
		userId = instance.getLoginUserId();
		phone = instance.getPhone();
		new Thread(getOrder).start();
	}

	@Override
	public void itemClick(Order order) {
		Intent intent;
		// Orders with receiveType 0, which setOrderData fills with service-store data, open the
		// full detail screen. Any other value opens the simple one.
		if (order.getReceiveType() == 0) {
			intent = new Intent(this, ToBeEvaluateOrderDetailActivity.class);
		} else {
			intent = new Intent(this,
					ToBeEvaluateSimpleOrderDetailActivity.class);
		}
		Bundle data = new Bundle();
		data.putSerializable("order", order);
		intent.putExtras(data);
		startActivity(intent);
	}

	@Override
	public void evaluation(Order order) {
		Intent intent;
		// Same split as itemClick: receiveType 0 goes to the full evaluation screen and the others
		// go to the simple one.
		if (order.getReceiveType() == 0) {
			intent = new Intent(this, EvaluateOrderActivity.class);
		} else {
			intent = new Intent(this, EvaluateSimpleOrderActivity.class);
		}
		Bundle data = new Bundle();
		data.putSerializable("order", order);
		intent.putExtras(data);
		startActivity(intent);
	}

	@Override
	public void delete(final Order order, final int positon) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage("您确定删除订单?\n订单删除后不可恢复")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// orderNum must be stored here because the worker in deleteOrder reads the
						// field, not the Order.
						orderNum = order.getOrderNum();
						deleteOrder(positon);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Sends the delete request for orderNum on a new thread and posts 292 with the list position
	 * in arg1, so the handler knows which row to remove on success.
	 */
	private void deleteOrder(final int position) {
		dialog = CustomProgressDialog.show(this, "正在删除...", false, null);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!isExit) {
					ArrayList<Param> list = new ArrayList<Param>();
					Param param1 = new Param("key", "5008");
					Param param2 = new Param("orderno", orderNum);
					Param param3 = new Param("userid", userId);
					list.add(param1);
					list.add(param2);
					list.add(param3);
					HttpService httpService = HttpService.getInstance();
					response = httpService.httpPost("http://api.example/mob/", list);

					Message msg = new Message();
					msg.what = 292;
					msg.arg1 = position;
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * Requests the current page with status 2 for userId and phone. page is read when the thread
	 * runs, so it must not change between the thread starting and the handler's page++.
	 */
	Runnable getOrder = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> list = new ArrayList<Param>();
				Param param0 = new Param("key", "5006");
				Param param1 = new Param("status", "2");
				Param param2 = new Param("p", page + "");
				Param param3 = new Param("userid", userId);
				Param param4 = new Param("username", phone);
				list.add(param0);
				list.add(param1);
				list.add(param2);
				list.add(param3);
				list.add(param4);

				HttpService httpService = HttpService.getInstance();
				response = httpService.httpPost("http://api.example/mob/", list);
				
				myHandler.sendEmptyMessage(291);
			}

		}
	};

	Runnable deleteOrder = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> list = new ArrayList<Param>();
				Param param1 = new Param("key", "5008");
				Param param2 = new Param("orderno", orderNum);
				Param param3 = new Param("userid", userId);
				list.add(param1);
				list.add(param2);
				list.add(param3);

				HttpService httpService = HttpService.getInstance();
				response = httpService.httpPost("http://api.example/mob/", list);

				myHandler.sendEmptyMessage(292);
			}
		}
	};

	/**
	 * 
	 * @param page
	 *            大于0时显示订单列表，否则显示空布局
	 * @param from
	 *            为1且有订单时提示没有更多订单
	 */
	private void showOrderDetail(int page, int from) {
		// Callers pass a count rather than the page field: the number of loaded pages in the 291
		// path, the orders remaining after a delete, or 0 from onStart.
		if (page <= 0) {
			lvToBeEvaluation.setVisibility(View.GONE);
			tvNoOrder.setVisibility(View.VISIBLE);

		} else {
			tvNoOrder.setVisibility(View.GONE);
			lvToBeEvaluation.setVisibility(View.VISIBLE);
			if (from == 1) {
				Toast.makeText(this, "没有更多订单了", Toast.LENGTH_SHORT).show();;
			}
		}
	}

	/**
	 * Reads one order object. getInt, getString and getDouble throw JSONException on a missing
	 * key, which aborts that order before it is added.
	 */
	private void setOrderData(JSONObject orderJson, Order order)
			throws JSONException {
		if (orderJson != null && order != null) {
			int receiveType = orderJson.getInt("receivetype");
			int id = orderJson.getInt("id");
			String orderNum = orderJson.getString("orderno");
			int orderType = orderJson.getInt("ordertype");
			String userId = orderJson.getString("userid");
			String productName = orderJson.getString("goodsinfo");
			int buyNum = orderJson.getInt("totalnum");
			Double totalPrice = orderJson.getDouble("totalprice");
			String orderTime = orderJson.getString("ordertime");
			String payTime = orderJson.getString("paytime");
			String serviceTime = orderJson.getString("completime");
			int orderState = orderJson.getInt("status");
			String productPic = orderJson.getString("goodspic");
			int deliveryType = orderJson.getInt("delivertype");
			String name = orderJson.getString("receivename");
			String phone = orderJson.getString("receivephone");
			String address = orderJson.getString("receiveaddress");
			double expressFee = orderJson.getDouble("expressfee");
			String invoice = orderJson.getString("invoice");
			String message = orderJson.getString("message");
			int modelId = orderJson.getInt("usercarspecid");// 车型id
			String carName = orderJson.getString("usercarname");// 车型名称
			JSONArray productDetail = null;
			ArrayList<ProductAdaptation> productList = null;
			Double singlePrice = null;
			// goodsdetail may be something other than an array; then productList and singlePrice
			// stay null. With items, singlePrice ends as the last item's price: items priced 10.0
			// and 25.5 give 25.5.
			if (orderJson.get("goodsdetail") instanceof JSONArray) {
				productDetail = orderJson.getJSONArray("goodsdetail");
				productList = new ArrayList<ProductAdaptation>();
				int len = productDetail.length();
				for (int i = 0; i < len; i++) {
					JSONObject data = productDetail.getJSONObject(i);
					ProductAdaptation productAdaptation = new ProductAdaptation();
					String goodsId = data.getString("goodsid");
					String goodsName = data.getString("goodsname");
					singlePrice = data.getDouble("singleprice");
					int num = data.getInt("num");

					String sellerName = data.getString("sellername");
					productAdaptation.setId(goodsId);
					productAdaptation.setGoodsName(goodsName);
					productAdaptation.setPrice(singlePrice);
					productAdaptation.setBuyNum(num);
					productAdaptation.setSellerName(sellerName);
					productList.add(productAdaptation);
				}
			}

			// 服务订单：读取服务门店与预约信息
			if (receiveType == 0) {
				String serverName = orderJson.getString("servname");
				String reservePhone = orderJson.getString("userresvphone");
				int serverShopId = orderJson.getInt("servshopid");
				String serverShopName = orderJson.getString("servshopname");
				String bespeakTime = orderJson.getString("yuyuetime");

				order.setServiceContent(serverName);
				order.setReservePhone(reservePhone);
				order.setServiceStoreId(serverShopId);
				order.setServiceStoreName(serverShopName);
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
			// Times arrive as numeric strings. An empty string becomes 0 instead of reaching
			// Long.parseLong.
			order.setOrderTime(Utils.isEmpty(orderTime) ? 0 : Long
					.parseLong(orderTime));
			order.setPayTime(Utils.isEmpty(payTime) ? 0 : Long
					.parseLong(payTime));
			order.setServiceTime(Utils.isEmpty(serviceTime) ? 0 : Long
					.parseLong(serviceTime));
			order.setOrderState(orderState);
			order.setProductPic(productPic);

			order.setReceiveType(receiveType);
			order.setName(name);
			order.setPhone(phone);
			order.setAddress(address);
			order.setDeliveryType(deliveryType);
			order.setExpressFee(expressFee);
			order.setInvoice(invoice);
			order.setMessage(message);

			order.setModelId(modelId);
			order.setCarName(carName);
			// The order joins the list only after every field has parsed, so the adapter never
			// sees a half-filled Order.
			toBeEvaluationOrderList.add(order);
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed first so it does not outlive the window. isExit then stops
		// workers that have not yet reached their request.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}

}
