/*
 * Shows the signed-in user's unpaid orders in a pull-to-refresh list that loads page by page from
 * the server, and lets the user open, pay, cancel or delete each order. Every network call runs on
 * a new thread. The thread writes the shared response field and posts a code to myHandler: 291 for
 * the list, 292 for cancel, 293 for delete. myHandler parses the JSON on the main thread, then
 * updates the list, the empty-state text and the progress dialog. onStart reloads from page 1 each
 * time the screen becomes visible. The adapter reports taps back through the
 * OrderUnpaidAdapterEvents methods implemented here.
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
import com.prilerix.maibei.adapter.OrderUnpaidAdapter;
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
 * 未付款订单页面
 */
public class MyOrderUnpaidActivity extends BaseActivity implements OrderUnpaidAdapter.OrderUnpaidAdapterEvents {

	private PullToRefreshListView lvUnpaid; // 未付款列表
	private OrderUnpaidAdapter adapter; // 未付款订单adapter
	private ArrayList<Order> unpaidOrderList; // 未付款订单list
	/**
	 * Set in onDestroy; worker threads check it only before building their request, so a request
	 * already under way still posts its message.
	 */
	private boolean isExit; // activity是否退出
	/**
	 * Keeps pull-to-refresh from starting another fetch; each 291 result path and the
	 * empty-response path clear it.
	 */
	private boolean isRefreshing = false; // 是否刷新
	/**
	 * 1-based page sent as "p". It is reset to 1 in setData and raised only after a page with at
	 * least one order, so page - 1 stands for how many pages are loaded. For example, after page 1
	 * loads, page is 2; an empty page 2 then calls showOrderDetail(1, 1), which keeps the list and
	 * shows the no-more toast. If page 1 is empty, page stays 1 and showOrderDetail(0, 1) shows
	 * the empty text.
	 */
	private int page = 1;
	private TextView tvNoOrder; // 无订单

	private MyApplication instance; // 全局变量
	private CustomProgressDialog dialog; // 自定义进度条
	private String phone; // 手机号码
	private String userId; // 用户id
	/**
	 * Written on the main thread by a confirm button and read by the cancel or delete thread, so
	 * it must be set before that thread starts.
	 */
	private String orderNum; // 订单编号

	// 服务器返回的数据
	private String response;
	/**
	 * The last parsed reply and its errcode; -3 marks a reply that failed to parse, the same code
	 * used for an empty reply.
	 */
	private JSONObject json;
	private int err;

	private final int ORDER_UNPAID = 0;
	/**
	 * Built during field initialization, so it binds to the main thread's looper and all UI
	 * updates below run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// response is a shared field written by the worker threads; it is parsed here on the
			// main thread, and an empty or unreadable response is handled like a failed request:
			// the progress dialog and the pull-refresh state are released.
			if (!Utils.isEmpty(response)) {
				try {
					// If errcode is absent or the text is not JSON, err becomes -3, and each
					// branch below treats that as a failure.
					json = new JSONObject(response);
					err = Integer.parseInt(json.getString("errcode"));
				} catch (JSONException e1) {
					e1.printStackTrace();
					err = -3;
				}
				switch (msg.what) {
				// 未付款订单
				case 291:
					switch (err) {
					case 0:
						try {
							// Each entry becomes an Order that fillData appends to
							// unpaidOrderList. If one entry throws, the entries before it stay in
							// the list, page is not raised, and the adapter is still refreshed
							// below.
							final JSONArray array = json.getJSONArray("data");
							if (array != null && array.length() > 0) {
								lvUnpaid.setVisibility(View.VISIBLE);
								int len = array.length();
								// 获取数据
								for (int i = 0; i < len; i++) {
									Order order = new Order();
									JSONObject data = array
											.getJSONObject(i);
									fillData(data, order);
								}
								page++;
							} else {
								showOrderDetail(page - 1, 1);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						lvUnpaid.onRefreshComplete();
						isRefreshing = false;
						Utils.dialogDismiss(dialog); // 取消进度条
						break;
					// Handled the same way as an empty data array: no new orders, page unchanged.
					case 5025:
						showOrderDetail(page - 1, 1);
						adapter.notifyDataSetChanged();
						lvUnpaid.onRefreshComplete();
						isRefreshing = false;
						Utils.dialogDismiss(dialog);
						break;
					default:
						NetUtil.showNetStatus(MyOrderUnpaidActivity.this, err);
						isRefreshing = false;
						Utils.dialogDismiss(dialog); // 取消进度条
						lvUnpaid.onRefreshComplete();
						// State 2 updates only the visibility of the list and the empty text, with
						// no no-more toast, because the error toast has just been shown.
						showOrderDetail(page - 1, 2);
						break;
					}
					break;
				// 取消订单结果
				case 292:
					switch (err) {
					case 0:
						Utils.dialogDismiss(dialog); // 取消进度条
						Toast.makeText(MyOrderUnpaidActivity.this, "已取消", Toast.LENGTH_SHORT)
								.show();
						// arg1 is the adapter position captured when the cancel button was tapped;
						// the row is removed by that index.
						int position = msg.arg1;
						unpaidOrderList.remove(position);
						adapter.notifyDataSetChanged();
						// Passing the new size shows the empty text once the last order is gone.
						showOrderDetail(unpaidOrderList.size(), 2);
						break;
					default:
						NetUtil.showNetStatus(MyOrderUnpaidActivity.this, err);
						Utils.dialogDismiss(dialog); // 取消进度条
						break;
					}
					break;
				// 删除订单结果
				case 293:
					switch (err) {
					case 0:
						Utils.dialogDismiss(dialog); // 取消进度条
						Toast.makeText(MyOrderUnpaidActivity.this, "已删除", Toast.LENGTH_SHORT)
								.show();
						int position = msg.arg1;
						unpaidOrderList.remove(position);
						adapter.notifyDataSetChanged();
						showOrderDetail(unpaidOrderList.size(), 2);
						break;
					default:
						NetUtil.showNetStatus(MyOrderUnpaidActivity.this, err);
						Utils.dialogDismiss(dialog); // 取消进度条
						break;
					}
					break;
				}
			} else {
				Utils.dialogDismiss(dialog); // 取消进度条
				isRefreshing = false;
				lvUnpaid.onRefreshComplete();
				NetUtil.showNetStatus(MyOrderUnpaidActivity.this, -3);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myorder_unpaid);
		// initParam must run first because initView hands unpaidOrderList to the adapter.
		initParam();
		initView();
	}

	// 传输参数初始化
	private void initParam() {
		instance = MyApplication.getInstance();
		// This one list instance is shared with the adapter and changed in place, so row changes
		// appear only after notifyDataSetChanged.
		unpaidOrderList = new ArrayList<Order>();
	}

	// 界面初始化
	private void initView() {
		lvUnpaid = (PullToRefreshListView) findViewById(R.id.lv_myorder_unpaid);
		tvNoOrder = (TextView) findViewById(R.id.tv_no_order);

		adapter = new OrderUnpaidAdapter(MyOrderUnpaidActivity.this,
				R.layout.item_order_unpaid, unpaidOrderList);
		lvUnpaid.setAdapter(adapter);
		adapter.setEvents(this);

		// 刷新
		lvUnpaid.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lvUnpaid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull while a fetch is flagged as running starts no request; it only closes the
				// indicator and clears the flag.
				if (!isRefreshing) {
					isRefreshing = true;
					// getOrder uses the page, userId and phone values that setData left in place.
					new Thread(MyOrderUnpaidActivity.this.getOrder).start();
				} else {
					isRefreshing = false;
					lvUnpaid.onRefreshComplete();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default of 1 means a missing extra still loads orders; 0 or less shows the empty
		// text with no request. onStart runs again when returning from detail or pay screens, so
		// the list reloads each time.
		int orderNum = getIntent().getIntExtra("num", 1); // 订单个数
		if (orderNum > 0) {
			setData();
		} else {
			showOrderDetail(0, 2);
		}
	}

	// 添加订单信息
	private void setData() {
		// Resetting page and clearing the list makes a reload replace the rows instead of
		// appending a duplicate first page.
		page = 1;

		if (unpaidOrderList != null) {
			unpaidOrderList.clear();
		}

		dialog = CustomProgressDialog.show(MyOrderUnpaidActivity.this, "正在获取...",
				false, null);

		// Read on the main thread before the worker starts, since the request uses both.
		userId = instance.getLoginUserId();
		phone = instance.getPhone();

		// 获取未付款订单
		new Thread(getOrder).start();
	}

	/**
	 * 实现OrderUnpaidAdapterEvents，adapter item点击事件
	 */
	@Override
	public void itemClick(Order order) {
		Intent intent;
		// Orders with receiveType 0 are the ones fillData gives service fields, and they open the
		// full detail screen.
		if (order.getReceiveType() == 0) {
			intent = new Intent(MyOrderUnpaidActivity.this,
					UnpaidOrderDetailActivity.class);
		} else {
			intent = new Intent(MyOrderUnpaidActivity.this,
					UnpaidSimpleOrderDetailActivity.class);
		}
		Bundle data = new Bundle();
		data.putSerializable("order", order);
		intent.putExtras(data);
		startActivity(intent);
	}

	/**
	 * 实现OrderUnpaidAdapterEvents，adapter 取消点击事件
	 */
	@Override
	public void cancel(final Order order, final int position) {
		// Nothing is sent unless the user confirms. The confirm button stores the order number in
		// the shared field, then starts the request.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyOrderUnpaidActivity.this)
				.setTitle("提示")
				.setMessage("您确定取消订单?\n订单取消后不可恢复")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						orderNum = order.getOrderNum();
						cancelOrder(position);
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
	 * 实现OrderUnpaidAdapterEvents，adapter 支付点击事件
	 */
	@Override
	public void pay(Order order) {
		Intent intent = new Intent(MyOrderUnpaidActivity.this,
				PayActivity.class); // 付款页
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	// 取消订单
	private void cancelOrder(final int position) {
		dialog = CustomProgressDialog.show(MyOrderUnpaidActivity.this,
				"正在取消...", false, null);

		// Sends request key 5002 with the order number and user id, and passes position through
		// arg1 so the handler can remove that row.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!isExit) {
					ArrayList<Param> paramList = new ArrayList<Param>();
					Param param1 = new Param("key", "5002");
					Param param2 = new Param("orderno", orderNum);
					Param param3 = new Param("userid", userId);
					paramList.add(param1);
					paramList.add(param2);
					paramList.add(param3);
					HttpService service = HttpService.getInstance();
					response = service.httpPost(
							"https://api.example/mob/",
							paramList);

					Message msg = new Message();
					msg.what = 292;
					msg.arg1 = position;
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 实现OrderUnpaidAdapterEvents，adapter 删除点击事件
	 */
	@Override
	public void delete(final Order order, final int position) {
		// Same flow as cancel, but the confirm button starts deleteOrder.
		AlertDialog.Builder builder = new AlertDialog.Builder(
				MyOrderUnpaidActivity.this)
				.setTitle("提示")
				.setMessage("您确定删除订单?\n订单删除后不可恢复")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						orderNum = order.getOrderNum();
						deleteOrder(position);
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

	// 删除订单
	private void deleteOrder(final int position) {
		dialog = CustomProgressDialog.show(MyOrderUnpaidActivity.this,
				"正在删除...", false, null);

		// Sends request key 5008 and reports as code 293 with the row position in arg1.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (!isExit) {
					ArrayList<Param> paramList = new ArrayList<Param>();
					Param param1 = new Param("key", "5008");
					Param param2 = new Param("orderno", orderNum);
					Param param3 = new Param("userid", userId);
					paramList.add(param1);
					paramList.add(param2);
					paramList.add(param3);
					HttpService service = HttpService.getInstance();
					response = service.httpPost(
							"https://api.example/mob/",
							paramList);

					Message msg = new Message();
					msg.what = 293;
					msg.arg1 = position;
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		LruCacheUtil.fluchCache(1);
	}

	/**
	 * 判断有无订单，控制界面
	 * 
	 * @param num
	 *            订单个数
	 * @param state
	 *            1 有订单时提示无更多订单
	 */
	private void showOrderDetail(int num, int state) {
		// A count of zero or less hides the list and shows the empty text. State 1 adds the
		// no-more toast only when orders exist.
		if (num <= 0) {
			lvUnpaid.setVisibility(View.GONE);
			tvNoOrder.setVisibility(View.VISIBLE);
		} else {
			tvNoOrder.setVisibility(View.GONE);
			lvUnpaid.setVisibility(View.VISIBLE);
			if (state == 1) {
				Toast.makeText(MyOrderUnpaidActivity.this, "没有更多订单了", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * 填充数据
	 * 
	 * @param data
	 *            　json数据
	 * @param order
	 *            　订单
	 */
	private void fillData(JSONObject data, Order order)
			throws JSONException {
		// Reads every field with the throwing getters, so a missing key or a wrong type aborts
		// this order with JSONException. Null input adds nothing.
		if (data != null && order != null) {
			int receiveType = data.getInt("receivetype");
			int id = data.getInt("id");
			String orderNum = data.getString("orderno");
			int orderType = data.getInt("ordertype");
			String userId = data.getString("userid");
			String productName = data.getString("goodsinfo");
			int buyNum = data.getInt("totalnum");
			Double totalPrice = data.getDouble("totalprice");
			String orderTime =data.getString("ordertime");
			int orderState = data.getInt("status");
			String productPic = data.getString("goodspic");
			String name = data.getString("receivename");
			String phone = data.getString("receivephone");
			String address = data.getString("receiveaddress");
			int delivery = data.getInt("delivertype");
			double expressFee = data.getDouble("expressfee");
			String invoice = data.getString("invoice");
			String message = data.getString("message");
			int modelId = data.getInt("usercarspecid"); // 型号id
			String carName = data.getString("usercarname"); // 车型号

			ArrayList<ProductAdaptation> productList = null;

			// 商品丛集
			if (data.get("goodsdetail") instanceof JSONArray) {
				JSONArray temp = data.getJSONArray("goodsdetail");
				productList = new ArrayList<ProductAdaptation>();

				int len = temp.length();
				for (int i = 0; i < len; i++) {
					JSONObject jo = temp.getJSONObject(i);
					ProductAdaptation adaptation = new ProductAdaptation();
					String goodsId = jo.getString("goodsid");
					String goodsName = jo.getString("goodsname");
					Double price = jo.getDouble("singleprice");
					int productNum = jo.getInt("num");
					String sellerName = jo.getString("sellername");

					adaptation.setId(goodsId);
					adaptation.setGoodsName(goodsName);
					adaptation.setPrice(price);
					adaptation.setBuyNum(productNum);
					adaptation.setSellerName(sellerName);

					productList.add(adaptation);
				}
			}

			// 服务
			if (receiveType == 0) {
				String serviceContent = data.getString("servname");
				String reservePhone = data.getString("userresvphone");
				int serviceStoreId = data.getInt("servshopid");
				String serviceStoreName = data.getString("servshopname");
				String bespeakTime = data.getString("yuyuetime");

				order.setServiceContent(serviceContent);
				order.setReservePhone(reservePhone);
				order.setServiceStoreId(serviceStoreId);
				order.setServiceStoreName(serviceStoreName);
				order.setBespeakTime(bespeakTime);
			}

			order.setProductList(productList);

			order.setId(id);
			order.setOrderNum(orderNum);
			order.setOrderType(orderType);
			order.setUserId(userId);
			order.setProductName(productName);
			order.setBuyNum(buyNum);
			order.setTotalPrice(totalPrice);
			// An empty ordertime string becomes 0; otherwise the string is read as a long.
			order.setOrderTime(Utils.isEmpty(orderTime) ? 0L : Long.parseLong(orderTime));
			order.setOrderState(orderState);
			order.setProductPic(productPic);
			order.setReceiveType(receiveType);
			order.setName(name);
			order.setPhone(phone);
			order.setAddress(address);
			order.setDeliveryType(delivery);
			order.setExpressFee(expressFee);
			order.setInvoice(invoice);
			order.setMessage(message);
			order.setModelId(modelId);
			order.setCarName(carName);

			// Appends to the adapter's list, so this must run on the main thread, as it does from
			// myHandler.
			unpaidOrderList.add(order);
		}
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before destruction; setting isExit stops threads that have not
		// yet begun their request.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}

	// 获取未付款订单
	Runnable getOrder = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5006");
				// Asks for status 0 orders of the current page, with page sent as text: for
				// example page 2 becomes "2".
				Param param2 = new Param("status", "0");
				Param param3 = new Param("p", page + "");
				Param param4 = new Param("userid", userId);
				Param param5 = new Param("username", phone);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				paramList.add(param4);
				paramList.add(param5);
				HttpService service = HttpService.getInstance();
				response = service.httpPost(
						"https://api.example/mob/", paramList);
				// Posted even when response is empty, so the handler can always release the dialog
				// and pull state.
				myHandler.sendEmptyMessage(291);
			}
		}
	};
}
