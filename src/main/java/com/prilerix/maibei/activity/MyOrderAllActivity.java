/*
 * Shows the logged-in user's full order list, loading it page by page from the server as the user
 * pulls up. It also handles the cancel, delete, confirm-receipt, pay, evaluate and detail actions
 * raised by the adapter. Each network call runs on a new background thread. The thread posts the
 * request through HttpService, stores the raw reply in the shared response field, and sends a
 * numbered message to myHandler. myHandler parses errcode on the main thread and updates the list,
 * dialogs and views. Order-specific calls read orderNum, which the confirming dialog sets just
 * before starting the thread.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.OrderAllAdapter;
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

/**
 * @描述 我的订单-全部订单
 */
public class MyOrderAllActivity extends BaseActivity implements
		OrderAllAdapter.OrderAllOrderAdapterEvents {

	/**
	 * Progress dialog for whichever request is running; each request replaces it, and
	 * handleMessage or onDestroy dismisses it.
	 */
	private CustomProgressDialog dialog;
	private PullToRefreshListView lvAll;
	private TextView tvNoOrder;

	/**
	 * Backing list shared with the adapter: setOrderData appends rows, and cancel or delete remove
	 * them by position, so each change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<Order> allOrderList;
	private OrderAllAdapter adapter;

	/**
	 * orderNum carries the order chosen in a confirm dialog to the background thread; setData
	 * refreshes userId and phone from MyApplication.
	 */
	private String userId, phone, orderNum;
	private Double singlePrice;

	private MyApplication instance;

	private boolean isRefreshing = false;
	private boolean isExit;
	/**
	 * page is the next page number to request; it starts at 1 and advances only after a non-empty
	 * page arrives. err holds the last parsed errcode, or -3 when the reply is not valid JSON.
	 */
	private int err, page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder_all);
		initParam();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloads from page 1 every time the screen becomes visible, so changes made in the
		// detail, pay or evaluate screens show up on return.
		setData();
	}

	private void initParam() {
		instance = MyApplication.getInstance();
		allOrderList = new ArrayList<Order>();
	}

	private void initView() {
		lvAll = (PullToRefreshListView) findViewById(R.id.lv_myorder_all);
		tvNoOrder = (TextView) findViewById(R.id.tv_no_order);

		// The adapter holds the same list object, so clearing or adding to allOrderList changes
		// what it shows.
		adapter = new OrderAllAdapter(MyOrderAllActivity.this, 0, allOrderList);
		lvAll.setAdapter(adapter);
		adapter.setEvents(MyOrderAllActivity.this);

		// Only pulling from the bottom is enabled, so the gesture loads the next page rather than
		// refreshing from the top.
		lvAll.setMode(Mode.PULL_FROM_END);

		lvAll.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The first pull starts a load of the current page. A pull while a load is still
				// marked running only clears the flag and ends the refresh animation, without
				// starting another thread.
				if (!isRefreshing) {
					isRefreshing = true;

					new Thread(getOrder).start();
				} else {
					isRefreshing = false;
					lvAll.onRefreshComplete();
				}
			}
		});
	}

	private void setData() {
		// Resetting page and clearing the list keeps rows from appearing twice when onStart runs
		// again.
		page = 1;
		if (allOrderList != null) {
			allOrderList.clear();
		}
		dialog = CustomProgressDialog.show(MyOrderAllActivity.this, "正在获取...",
				false, null);

		// Credentials are read on the main thread before the worker starts, because getOrder sends
		// them with the request.
		userId = instance.getLoginUserId();
		phone = instance.getPhone();

		new Thread(getOrder).start();
	}

	/**
	 * Requests page number page for the user and hands the reply to the handler as message 291.
	 * Both the first load and each pull use it, and it sends nothing once isExit is set.
	 */
	Runnable getOrder = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> params = new ArrayList<Param>();
				Param p1 = new Param("key", "5006");
				Param p2 = new Param("p", page + "");
				Param p3 = new Param("userid", userId);
				Param p4 = new Param("username", phone);

				params.add(p1);
				params.add(p2);
				params.add(p3);
				params.add(p4);

				HttpService httpService = HttpService.getInstance();
				// The reply is written to the shared response field, which handleMessage reads
				// after the message arrives.
				response = httpService.httpPost("http://server.example/mob/",
						params);
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	/**
	 * The position is carried in arg1 so the handler can remove that row when the cancel succeeds;
	 * the caller must already have set orderNum.
	 */
	private void cancelOrder(final int position) {
		dialog = CustomProgressDialog.show(MyOrderAllActivity.this, "正在取消...",
				false, null);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!isExit) {
					ArrayList<Param> params = new ArrayList<Param>();
					Param p1 = new Param("key", "5002");
					Param p2 = new Param("orderno", orderNum);
					Param p3 = new Param("userid", userId);

					params.add(p1);
					params.add(p2);
					params.add(p3);

					HttpService httpService = HttpService.getInstance();
					response = httpService.httpPost("http://server.example/mob/",
							params);
					Message message = new Message();
					message.what = 292;
					message.arg1 = position;
					myHandler.sendMessage(message);
				}
			}
		}).start();
	}

	@Override
	public void itemClick(Order order, int from) {
		Intent intent = null;

		// The detail screen depends on both the order's receive type (0 or 1) and the from value
		// the adapter passes (0 to 3). For example, receive type 1 with from 2 opens
		// ToBeEvaluateSimpleOrderDetailActivity. Any other pair returns without navigating.
		if (order.getReceiveType() == 0 && from == 0) {
			intent = new Intent(MyOrderAllActivity.this,
					UnpaidOrderDetailActivity.class);
		} else if (order.getReceiveType() == 0 && from == 1) {
			intent = new Intent(MyOrderAllActivity.this,
					PaidOrderDetailActivity.class);
		} else if (order.getReceiveType() == 0 && from == 2) {
			intent = new Intent(MyOrderAllActivity.this,
					ToBeEvaluateOrderDetailActivity.class);
		} else if (order.getReceiveType() == 0 && from == 3) {
			intent = new Intent(MyOrderAllActivity.this,
					FinishOrderDetailActivity.class);
		} else if (order.getReceiveType() == 1 && from == 0) {
			intent = new Intent(MyOrderAllActivity.this,
					UnpaidSimpleOrderDetailActivity.class);
		} else if (order.getReceiveType() == 1 && from == 1) {
			intent = new Intent(MyOrderAllActivity.this,
					PaidSimpleOrderDetailActivity.class);
		} else if (order.getReceiveType() == 1 && from == 2) {
			intent = new Intent(MyOrderAllActivity.this,
					ToBeEvaluateSimpleOrderDetailActivity.class);
		} else if (order.getReceiveType() == 1 && from == 3) {
			intent = new Intent(MyOrderAllActivity.this,
					FinishSimpleOrderDetailActivity.class);
		} else {
			return;
		}

		// The whole Order is passed as a serializable extra under the key order, the same key used
		// for the pay and evaluate screens.
		Bundle b = new Bundle();
		b.putSerializable("order", order);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void unpaidCancel(final Order order, final int position) {
		Builder ab = new AlertDialog.Builder(MyOrderAllActivity.this)
				.setTitle("提示")
				.setMessage("您确定取消订单?\n订单取消后不可恢复")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// orderNum is set before cancelOrder starts its thread, which
								// reads it from the field.
								orderNum = order.getOrderNum();
								cancelOrder(position);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		ab.create().show();
	}

	@Override
	public void unpaidPay(Order order) {
		Intent intent = new Intent(MyOrderAllActivity.this, PayActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("order", order);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void paidConfirm(final Order order) {
		Builder ab = new AlertDialog.Builder(MyOrderAllActivity.this)
				.setTitle("提示")
				.setMessage("确定收货吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								// Same hand-off as cancel: the field is set first, then
								// confirmOrder starts the worker that reads it.
								orderNum = order.getOrderNum();
								confirmOrder();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		ab.create().show();
	}

	private void confirmOrder() {
		dialog = CustomProgressDialog.show(MyOrderAllActivity.this,
				"正在确认收货...", false, null);
		new Thread(confirmOrder).start();
	}

	/**
	 * Sends the confirm-receipt request for orderNum and posts message 294. No row position is
	 * needed because success leaves this screen.
	 */
	Runnable confirmOrder = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> params = new ArrayList<Param>();
				Param p1 = new Param("key", "5004");
				Param p2 = new Param("orderno", orderNum);
				Param p3 = new Param("userid", userId);

				params.add(p1);
				params.add(p2);
				params.add(p3);

				HttpService httpService = HttpService.getInstance();
				response = httpService.httpPost("http://server.example/mob/",
						params);
				myHandler.sendEmptyMessage(294);
			}
		}
	};

	@Override
	public void servicedEvaluation(Order order) {
		Intent intent = null;

		// Receive type 0 opens the full evaluation screen; any other value opens the simple one.
		if (order.getReceiveType() == 0) {
			intent = new Intent(MyOrderAllActivity.this,
					EvaluateOrderActivity.class);
		} else {
			intent = new Intent(MyOrderAllActivity.this,
					EvaluateSimpleOrderActivity.class);
		}

		Bundle b = new Bundle();
		b.putSerializable("order", order);

		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void deleteOrder(final Order order, final int position) {
		Builder ab = new AlertDialog.Builder(MyOrderAllActivity.this)
				.setTitle("提示")
				.setMessage("您确定删除订单?\n订单删除后不可恢复")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dia, int which) {
								dia.dismiss();

								// Delete builds its worker inline, but it still reads orderNum
								// from the field and passes the row position in arg1 as message
								// 293.
								orderNum = order.getOrderNum();
								dialog = CustomProgressDialog.show(
										MyOrderAllActivity.this, "正在删除...",
										false, null);
								new Thread(new Runnable() {

									@Override
									public void run() {
										if (!isExit) {
											ArrayList<Param> params = new ArrayList<Param>();
											Param p1 = new Param("key", "5008");
											Param p2 = new Param("orderno",
													orderNum);
											Param p3 = new Param("userid",
													userId);

											params.add(p1);
											params.add(p2);
											params.add(p3);

											HttpService httpService = HttpService
													.getInstance();
											response = httpService
													.httpPost(
															"http://server.example/mob/",
															params);
											Message message = new Message();
											message.what = 293;
											message.arg1 = position;
											myHandler.sendMessage(message);
										}
									}
								}).start();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		ab.create().show();
	}

	/**
	 * Switches between the list and the empty-state text based on a count: zero or less shows the
	 * text. With from 1 and a positive count, it also toasts that there are no more orders.
	 * Example: after two pages have loaded, page is 3, so an empty reply calls this with 2 and
	 * only the toast appears. On the very first page it gets 0, and the empty text shows instead.
	 */
	private void showOrderDetail(int page, int from) {
		if (page <= 0) {
			lvAll.setVisibility(View.GONE);
			tvNoOrder.setVisibility(View.VISIBLE);
		} else {
			tvNoOrder.setVisibility(View.GONE);
			lvAll.setVisibility(View.VISIBLE);
			if (from == 1) {
				Toast.makeText(MyOrderAllActivity.this, "没有更多订单了",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Copies one order object from the reply into order and appends it to allOrderList. The
	 * JSONObject getters throw JSONException on a missing key, which ends the loop in
	 * handleMessage before page is advanced.
	 */
	private void setOrderData(JSONObject data, Order order) throws JSONException {
		if (data != null && order != null) {
			int type = data.getInt("receivetype"); // 订单类型
			int orderId = data.getInt("id"); // 订单ID
			String orderNum = data.getString("orderno"); // 订单编号
			int orderType = data.getInt("ordertype"); // 商品类型
			String userId = data.getString("userid"); // 用户ID
			String productName = data.getString("goodsinfo"); // 商品名称
			int buyNum = data.getInt("totalnum"); // 购买数量
			Double totalPrice = data.getDouble("totalprice"); // 订单总价
			String orderTime = data.getString("ordertime"); // 订单生成时间
			String payTime = data.getString("paytime"); // 支付时间
			String serverTime = data.getString("completime"); // 服务到达时间
			int orderState = data.getInt("status"); // 订单状态

			String productPic = data.getString("goodspic"); // 商品图片
			int deliveryType = data.getInt("delivertype"); // 配送方式
			String name = data.getString("receivename"); // 收货人姓名
			String phone = data.getString("receivephone"); // 收货人手机号
			String address = data.getString("receiveaddress"); // 收货人地址
			double expressFee = data.getDouble("expressfee"); // 配送费用
			String invoice = data.getString("invoice"); // 发票抬头
			String message = data.getString("message"); // 备注
			int modelId = data.getInt("usercarspecid"); // 车型ID
			String carName = data.getString("usercarname"); // 车型名称

			JSONObject jsonItem;
			ArrayList<ProductAdaptation> productList = null;
			Double singlePrice = null;

			// When goodsdetail is not an array, productList and singlePrice stay null on the
			// order.
			if (data.get("goodsdetail") instanceof JSONArray) {
				JSONArray jsonArray = data.getJSONArray("goodsdetail");
				productList = new ArrayList<ProductAdaptation>();

				int size = jsonArray.length();
				for (int j = 0; j < size; j++) {
					jsonItem = jsonArray.getJSONObject(j);
					ProductAdaptation productItem = new ProductAdaptation();

					String id = jsonItem.getString("goodsid");
					String goodsName = jsonItem.getString("goodsname");
					Double price = jsonItem.getDouble("singleprice");
					// singlePrice ends up holding the price of the last item in the array.
					singlePrice = price;
					int num = jsonItem.getInt("num");
					String sellerName = jsonItem.getString("sellername");

					productItem.setId(id);
					productItem.setGoodsName(goodsName);
					productItem.setPrice(price);
					productItem.setBuyNum(num);
					productItem.setSellerName(sellerName);

					productList.add(productItem);
				}
			}

			if (type == 0) { // 服务类订单另有服务信息
				String serviceContent = data.getString("servname");
				String reservePhone = data.getString("userresvphone");
				int serviceStoreId = data.getInt("servshopid");
				String serviceStore = data.getString("servshopname");
				String bespeakTime = data.getString("yuyuetime");

				order.setServiceContent(serviceContent);
				order.setReservePhone(reservePhone);
				order.setServiceStoreId(serviceStoreId);
				order.setServiceStoreName(serviceStore);
				order.setBespeakTime(bespeakTime);
			}

			order.setProductList(productList);
			order.setId(orderId); // 订单ID
			order.setOrderNum(orderNum); // 订单编号
			order.setOrderType(orderType); // 商品类型
			order.setUserId(userId); // 用户ID
			order.setProductName(productName); // 商品名称
			order.setSinglePrice(singlePrice); // 商家单品价格
			order.setBuyNum(buyNum); // 购买数量
			order.setTotalPrice(totalPrice); // 订单总价
			// Timestamps arrive as strings: an empty one becomes 0, and anything else is parsed as
			// a long.
			order.setOrderTime(Utils.isEmpty(orderTime) ? 0 : Long
					.parseLong(orderTime)); // 订单生成时间
			order.setPayTime(Utils.isEmpty(payTime) ? 0 : Long
					.parseLong(payTime)); // 支付时间
			order.setServiceTime(Utils.isEmpty(serverTime) ? 0 : Long
					.parseLong(serverTime)); // 服务到达时间
			order.setEvaluationTime(Utils.isEmpty(serverTime) ? 0 : Long
					.parseLong(serverTime)); // 评价时间
			order.setCancelTime(Utils.isEmpty(serverTime) ? 0 : Long
					.parseLong(serverTime)); // 取消时间
			order.setTimeoutTime(Utils.isEmpty(serverTime) ? 0 : Long
					.parseLong(serverTime)); // 超时时间
			order.setOrderState(orderState); // 订单状态
			order.setProductPic(productPic); // 商品图片
			order.setReceiveType(type); // 送货类型
			order.setName(name); // 收货人
			order.setPhone(phone); // 收货人手机号
			order.setAddress(address); // 订单地址
			order.setDeliveryType(deliveryType); // 配送方式
			order.setExpressFee(expressFee); // 配送费用
			order.setInvoice(invoice); // 发票抬头
			order.setMessage(message); // 备注
			order.setModelId(modelId);
			order.setCarName(carName);

			allOrderList.add(order); // 订单集合
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed so it does not outlive the window. isExit only affects workers
		// that check it after this point; a request already sent still posts its message.
		Utils.dialogDismiss(dialog);

		isExit = true;
		super.onDestroy();
	}

	/**
	 * Parsed reply of the latest message, kept so the per-case code can read its data array.
	 */
	private JSONObject json;
	/**
	 * Raw reply from the most recent request, written by worker threads and read on the main
	 * thread by myHandler.
	 */
	private String response;

	/**
	 * Runs on the main thread and dispatches on msg.what: 291 for the order list, 292 for cancel,
	 * 293 for delete and 294 for confirm receipt.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// An empty reply skips the dispatch entirely; the else branch ends any refresh and
			// shows the network status for -3.
			if (!Utils.isEmpty(response)) {
				try {
					json = new JSONObject(response);
					// errcode arrives as a string and is parsed to an int before the per-message
					// switch.
					err = Integer.parseInt(json.getString("errcode"));
				} catch (JSONException e1) {
					e1.printStackTrace();
					err = -3;
				}

				switch (msg.what) {
				case 291: // 获取订单列表
					switch (err) {
					case 0:
						try {
							JSONArray jsonArray = json.getJSONArray("data");
							if (jsonArray != null && jsonArray.length() > 0) {
								lvAll.setVisibility(View.VISIBLE);
								int size = jsonArray.length();

								for (int i = 0; i < size; i++) {
									JSONObject data = jsonArray.getJSONObject(i);
									setOrderData(data, new Order());
								}

								// Page advances only when rows came back, so the next pull asks
								// for the following page.
								page++;
							} else {
								showOrderDetail(page - 1, 1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// These steps run even after a parsing exception, so the spinner, dialog
						// and refresh flag are reset on this path.
						adapter.notifyDataSetChanged();
						lvAll.onRefreshComplete();
						isRefreshing = false;
						Utils.dialogDismiss(dialog);
						break;
					case 5025: // 没有更多订单了
						showOrderDetail(page - 1, 1);
						adapter.notifyDataSetChanged();
						lvAll.onRefreshComplete();
						isRefreshing = false;
						Utils.dialogDismiss(dialog);
						break;
					default:
						NetUtil.showNetStatus(MyOrderAllActivity.this, err);

						Utils.dialogDismiss(dialog);
						isRefreshing = false;
						lvAll.onRefreshComplete();
						
						// With from 2 no toast appears. An error on the first page shows the empty
						// text because page - 1 is 0.
						showOrderDetail(page - 1, 2);
						break;
					}
					break;
				case 292: // 取消订单
					switch (err) {
					case 0: {
						Utils.dialogDismiss(dialog);
						Toast.makeText(MyOrderAllActivity.this, "已取消",
								Toast.LENGTH_SHORT).show();

						int position = msg.arg1;
						// Removes the row at the position captured when the dialog was confirmed,
						// then passes the new size, so removing the last order shows the empty
						// text.
						allOrderList.remove(position);
						adapter.notifyDataSetChanged();
						showOrderDetail(allOrderList.size(), 2);
						break;
					}
					default:
						NetUtil.showNetStatus(MyOrderAllActivity.this, err);
						Utils.dialogDismiss(dialog);
						break;
					}
					break;
				case 293: // 删除订单
					switch (err) {
					case 0: {
						Utils.dialogDismiss(dialog);
						Toast.makeText(MyOrderAllActivity.this, "已删除",
								Toast.LENGTH_SHORT).show();

						int position = msg.arg1;
						allOrderList.remove(position);
						adapter.notifyDataSetChanged();
						showOrderDetail(allOrderList.size(), 2);
						break;
					}
					default:
						NetUtil.showNetStatus(MyOrderAllActivity.this, err);
						Utils.dialogDismiss(dialog);
						break;
					}
					break;
				case 294: // 确认收货
					switch (err) {
					case 0:
						Utils.dialogDismiss(dialog);
						Toast.makeText(MyOrderAllActivity.this, "已收货",
								Toast.LENGTH_SHORT).show();

						// Success leaves this list, opens the to-be-evaluated orders screen and
						// finishes this activity, so there is no row to update here.
						Intent intent = new Intent(MyOrderAllActivity.this,
								MyOrderToBeEvaluationActivity.class);
						startActivity(intent);
						finish();
						break;
					default:
						NetUtil.showNetStatus(MyOrderAllActivity.this, err);
						Utils.dialogDismiss(dialog);
						break;
					}
					break;
				}
			} else {
				Utils.dialogDismiss(dialog);
				isRefreshing = false;
				lvAll.onRefreshComplete();
				NetUtil.showNetStatus(MyOrderAllActivity.this, -3);
			}
		}
	};

}
