/*
 * Shows a confirmation screen for an order built from the Order and Store passed in the launching
 * Intent, lets the user edit a reservation phone, a message and an invoice, and then submits the
 * order. onCreate runs initParam, initView and setData in that order, because setData reads the
 * application instance and the views those steps set up. On submit, sendOrder checks the input and
 * records the order fields in member state. A background thread posts them with HttpService,
 * stores the reply in response and signals myHandler, which parses it on the main thread and
 * passes the server's order number to nextStep to open PayActivity.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.util.CheckText;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity {

	private LinearLayout llAdaptation;
	private RelativeLayout rlInvoice;
	private TextView tvDeliverTime, tvName, tvPhone, tvAddress, tvExpenses, tvExpressFee;
	private TextView tvTotalExpenses, tvInvoice, tvServiceContent, tvServiceStoreName;
	private EditText etReservePhone, etMessage;
	private Button btnSubmit;

	/**
	 * Boxed totals: productTotalPrice and fastExpressFee are filled in getData, while totalPrice
	 * and expressFee are set only in sendOrder, before the request thread starts.
	 */
	private Double expressFee, productTotalPrice, fastExpressFee, totalPrice;
	/**
	 * deliverType and receiveType keep these defaults, since no shown code reassigns them, and
	 * they are sent unchanged in the request.
	 */
	private int buyNum, deliverType = 1, receiveType = 0, modelId, serviceStoreId;
	private int orderType = 0;
	private long orderTime;
	private String productName, carName, reservePhone, serviceStoreName, serviceStoreAddress, invoice, message, serviceContent, serviceStorePhone;
	/**
	 * response is written by the request thread and read by myHandler after the message that the
	 * thread sends once the write is done.
	 */
	private String userId, response;
	private MyApplication instance;
	private Store store;
	private Order order;
	private ArrayList<ProductAdaptation> productList;
	private CustomProgressDialog dialog;
	/**
	 * Set in onDestroy and checked once at the start of the request Runnable.
	 */
	private boolean isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);

		// The order matters: setData calls getData, which dereferences instance from initParam,
		// and then writes to views found in initView.
		initParam();
		initView();
		setData();
	}

	/**
	 * 初始化参数
	 */
	private void initParam() {
		instance = MyApplication.getInstance();
		// getData replaces this list with the Order's own list, which is then used both for
		// display and for the goodsinfo payload.
		productList = new ArrayList<ProductAdaptation>();
	}

	/**
	 * 查找并初始化控件
	 */
	private void initView() {
		llAdaptation = (LinearLayout) findViewById(R.id.ll_order_detail_adaptation);
		rlInvoice = (RelativeLayout) findViewById(R.id.rl_order_detail_invoice);

		tvDeliverTime = (TextView) findViewById(R.id.tv_order_detail_deliver_time);
		tvName = (TextView) findViewById(R.id.tv_order_detail_store_name);
		tvPhone = (TextView) findViewById(R.id.tv_order_detail_store_phone);
		tvAddress = (TextView) findViewById(R.id.tv_order_detail_store_address);

		etReservePhone = (EditText) findViewById(R.id.et_order_detail_reserve_phone);

		tvExpenses = (TextView) findViewById(R.id.tv_order_detail_product_expenses);
		tvExpressFee = (TextView) findViewById(R.id.tv_order_detail_expressfee);
		tvTotalExpenses = (TextView) findViewById(R.id.tv_order_detail_total_expenses);
		tvInvoice = (TextView) findViewById(R.id.tv_order_detail_invoice);

		tvServiceContent = (TextView) findViewById(R.id.tv_order_detail_service_content);
		tvServiceStoreName = (TextView) findViewById(R.id.tv_order_detail_service_store_name);

		etMessage = (EditText) findViewById(R.id.et_order_detail_message);

		btnSubmit = (Button) findViewById(R.id.btn_order_detail_buy);

		// The invoice row and the buy button share one listener that dispatches on the view id.
		btnSubmit.setOnClickListener(myClickListener);
		rlInvoice.setOnClickListener(myClickListener);
	}

	/**
	 * 设置数据到页面
	 */
	@SuppressLint("SimpleDateFormat")
	private void setData() {
		// 获取数据
		getData();

		// 设置数据
		tvName.setText(serviceStoreName);
		tvAddress.setText(serviceStoreAddress);
		tvPhone.setText(serviceStorePhone);
		// Prefills the reservation phone from the application; sendOrder reads the field again, so
		// the user's edits are what get sent.
		etReservePhone.setText(reservePhone);

		// Only the displayed text uses R.string.change; the submitted serviceContent is built
		// separately in sendOrder from R.string.fix.
		tvServiceContent.setText(getString(R.string.change) + productName);
		tvServiceStoreName.setText(serviceStoreName);

		// 当前小时（24小时制）
		int hour = Integer.parseInt(String.format("%tH", System.currentTimeMillis()));

		// hour is the local hour from 0 to 23. At 15:00 it is 15 and shows next_day, at 09:00
		// after_fourteen, and at 11:00 after_eighteen; hours 0 to 5 match no branch, so the
		// layout's text stays.
		if (hour >= 14) {
			tvDeliverTime.setText(getString(R.string.next_day));
		} else if (hour < 10 && hour >= 6) {
			tvDeliverTime.setText(getString(R.string.after_fourteen));
		} else if (hour < 14 && hour >= 10) {
			tvDeliverTime.setText(getString(R.string.after_eighteen));
		}

		// A Double in concatenation prints through Double.toString, so 37.5 shows as "37.5" and
		// not "37.50".
		tvExpenses.setText(productTotalPrice + getString(R.string.yuan));
		// The two Doubles are added before the string is joined because + evaluates left to right,
		// for example 37.5 + 10.0 gives "47.5" followed by the currency unit.
		tvTotalExpenses.setText(productTotalPrice + fastExpressFee + getString(R.string.yuan));
		tvExpressFee.setText(fastExpressFee + getString(R.string.yuan));

		int len = productList.size();

		// Adds one view per non-null entry, passing true only for the last index; if that last
		// entry is null, no added view gets true.
		for (int i = 0; i < len; i++) {
			ProductAdaptation productAdaptation = productList.get(i);

			if (productAdaptation != null) {
				if (i != productList.size() - 1) {
					Utils.addView(this, productAdaptation, llAdaptation, 1, false);
				} else {
					Utils.addView(this, productAdaptation, llAdaptation, 1, true);
				}
			}
		}
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		userId = instance.getLoginUserId();
		reservePhone = instance.getPhone();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Precondition: the Intent must carry "store" and "order" extras, or the dereferences
		// below throw.
		store = (Store) bundle.get("store");
		order = (Order) bundle.get("order");
		productList = order.getProductList();
		productName = order.getProductName();
		carName = order.getCarName();
		modelId = order.getModelId();
		buyNum = order.getBuyNum();
		// Rounds unit price times quantity to two decimals with US symbols, so the decimal
		// separator is a dot that Double.parseDouble accepts in any locale. For example, 33.333 ×
		// 3 gives "100.00", which becomes 100.0.
		productTotalPrice = Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US)).format(order.getProductPrice() * buyNum));
		fastExpressFee = order.getFastExpressFee();
		serviceStoreId = store.getId();
		serviceStoreName = store.getName();
		serviceStoreAddress = store.getAddress();
		serviceStorePhone = store.getPhone();
	}

	/**
	 * 点击监听器
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.rl_order_detail_invoice:
					// 发票信息
					showInvoiceDialog();
					break;
				case R.id.btn_order_detail_buy:
					// 立即购买
					boolean isNet = NetUtil.netInfo(getApplicationContext());
					// sendOrder runs only when NetUtil.netInfo reports a connection.
					if (isNet) {
						sendOrder();
					}
					break;
			}
		}
	};

	/**
	 * 显示发票信息对话框
	 */
	@SuppressLint("InflateParams")
	private void showInvoiceDialog() {
		// A new layout is inflated on every open, so earlier input is not restored; it is final so
		// the positive-button listener can find the fields in it.
		final RelativeLayout rlInvoice = (RelativeLayout) getLayoutInflater().inflate(R.layout.dialog_invoice, null);
		new AlertDialog.Builder(this).setTitle(getString(R.string.invoice_information)).setView(rlInvoice).setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText etTitle = (EditText) rlInvoice.findViewById(R.id.et_invoice_title);
				EditText etContent = (EditText) rlInvoice.findViewById(R.id.et_invoice_content);

				String invoiceTitle = etTitle.getText().toString().trim();
				String invoiceContent = etContent.getText().toString().trim();

				// When both fields are blank, the invoice is cleared. Otherwise they are joined
				// with a space, so title "ABC" with empty content gives "ABC ".
				if ("".equals(invoiceTitle) && "".equals(invoiceContent)) {
					invoice = null;
					tvInvoice.setText(getString(R.string.no_invoice));
				} else {
					invoice = invoiceTitle + " " + invoiceContent;
					tvInvoice.setText(invoice);
				}
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			// Cancel leaves invoice and its label as they were.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * 发送订单到服务器
	 */
	private void sendOrder() {
		reservePhone = etReservePhone.getText().toString().trim();
		boolean isEmpty = Utils.isEmpty(reservePhone);

		if (isEmpty) {
			Toast.makeText(this, getString(R.string.input_reserve_phone), Toast.LENGTH_SHORT).show();
		} else {
			boolean isCheck = CheckText.checkPhone(this, reservePhone);

			if (isCheck) {
				// 获取维修内容
				serviceContent = getString(R.string.fix) + productName;

				// The invoice is taken from the label text, not from the dialog, and the check
				// below turns an empty value or the no_invoice1 text into null.
				invoice = Utils.getText(tvInvoice);
				message = Utils.getText(etMessage);

				// The time, total and fee are recorded here on the main thread before the thread
				// starts; both the request and nextStep read these values.
				orderTime = System.currentTimeMillis();
				totalPrice = productTotalPrice + fastExpressFee;
				expressFee = fastExpressFee;

				if (Utils.isEmpty(invoice) || getString(R.string.no_invoice1).equals(invoice)) {
					invoice = null;
				}
				// A blank message is sent as null rather than as an empty string.
				if (Utils.isEmpty(message)) {
					message = null;
				}

				// 设置等待框
				dialog = CustomProgressDialog.show(this, getString(R.string.submitting_order), false, null);

				// Each valid tap starts a new thread, because the HTTP call must not run on the
				// main thread.
				new Thread(sendOrder).start();
			}
		}
	}

	Runnable sendOrder = new Runnable() {

		@Override
		public void run() {
			// A thread that begins after onDestroy skips the request and posts no message.
			if (!isExit) {
				// 构建商品JSONArray对象
				JSONArray jsonArray = new JSONArray();

				int len = productList.size();

				for (int i = 0; i < len; i++) {
					ProductAdaptation info = productList.get(i);

					// Each non-null item becomes one JSON object built through
					// Utils.hashMapToJson; an item that fails to parse is skipped, and the rest
					// are still sent.
					if (info != null) {
						HashMap<String, String> map = new HashMap<String, String>();

						map.put("goodsid", String.valueOf(info.getId()));
						map.put("num", String.valueOf(info.getBuyNum()));
						map.put("singleprice", String.valueOf(info.getPrice()));
						// String.valueOf of a null object gives the text "null", so a missing name
						// is sent as that text; the same holds for carname and servshopname below.
						map.put("productname", String.valueOf(info.getGoodsName()));

						try {
							JSONObject json = new JSONObject(Utils.hashMapToJson(map));
							jsonArray.put(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				// 下单上传参数列表
				ArrayList<Param> paramList = new ArrayList<Param>();

				Param key = new Param("key", "5001");
				// The user id is read again from MyApplication here, not from the userId field
				// captured in getData.
				Param userid = new Param("userid", MyApplication.getInstance().getLoginUserId());
				Param gid = new Param("gid", String.valueOf(order.getGroupId()));
				Param ordertime = new Param("ordertime", String.valueOf(orderTime));
				Param totalprice = new Param("totalprice", String.valueOf(totalPrice));
				Param ordertype = new Param("ordertype", String.valueOf(orderType));
				Param totalnum = new Param("totalnum", String.valueOf(order.getBuyNum()));
				Param servname = new Param("servname", serviceContent);
				Param receivetype = new Param("receivetype", String.valueOf(receiveType));
				Param receivename = new Param("receivename", serviceStoreName);
				Param receivephone = new Param("receivephone", serviceStorePhone);
				Param receiveaddress = new Param("receiveaddress", serviceStoreAddress);
				Param userresvphone = new Param("userresvphone", reservePhone);
				Param servshopid = new Param("servshopid", String.valueOf(serviceStoreId));
				Param servshopname = new Param("servshopname", String.valueOf(serviceStoreName));
				Param carname = new Param("carname", String.valueOf(carName));
				Param modelid = new Param("modelid", String.valueOf(modelId));
				Param delivertype = new Param("delivertype", String.valueOf(deliverType));
				Param expressfee = new Param("expressfee", String.valueOf(expressFee));
				// invoice and message may be null at this point, after the cleanup in sendOrder.
				Param invoiceInfo = new Param("invoice", invoice);
				Param bespeakTime = new Param("bespeakTime", "");
				Param messageInfo = new Param("message", message);
				Param ordertype0 = new Param("ordertype", "0");
				Param goodsinfo = new Param("goodsinfo", jsonArray.toString());
				Param servprice = new Param("servprice", "0.0");

				paramList.add(key);
				paramList.add(userid);
				paramList.add(gid);
				paramList.add(ordertime);
				paramList.add(totalprice);
				paramList.add(ordertype);
				paramList.add(totalnum);
				paramList.add(servname);
				paramList.add(receivetype);
				paramList.add(receivename);
				paramList.add(receivephone);
				paramList.add(receiveaddress);
				paramList.add(userresvphone);
				paramList.add(servshopid);
				paramList.add(servshopname);
				paramList.add(carname);
				paramList.add(modelid);
				paramList.add(delivertype);
				paramList.add(expressfee);
				paramList.add(invoiceInfo);
				paramList.add(bespeakTime);
				paramList.add(messageInfo);
				paramList.add(ordertype0);
				paramList.add(goodsinfo);
				paramList.add(servprice);

				// 获取HttpService实例
				HttpService hs = HttpService.getInstance();

				// 调用上传方法
				response = hs.httpPost("http://shop.example/mob/", paramList);
				// The message is sent after response is assigned, so a null or empty reply reaches
				// the handler's empty-response branch.
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	/**
	 * 处理消息
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		// The Handler is created with the activity on the main thread, so this runs there and may
		// update views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 291:
					try {
						if (!Utils.isEmpty(response)) {
							JSONObject json = new JSONObject(response);
							// errcode is read as a string and parsed; 0 is the success path, and
							// any other value goes to NetUtil.showNetStatus.
							int errcode = Integer.parseInt(json.getString("errcode"));

							switch (errcode) {
								case 0:
									// 成功停止Dialog
									Utils.dialogDismiss(dialog);
									// A missing "data" or "orderno" throws JSONException, which
									// the catch below handles the same way as an unparsable reply.
									json = json.getJSONObject("data");

									if (json != null) {
										String orderNum = json.getString("orderno");
										nextStep(orderNum);
									}
									break;
								default:
									NetUtil.showNetStatus(OrderDetailActivity.this, errcode);
									Utils.dialogDismiss(dialog);
									break;
							}
						} else {
							// An empty reply closes the dialog and shows the same status as a
							// parse failure.
							Utils.dialogDismiss(dialog);
							NetUtil.showNetStatus(OrderDetailActivity.this, -3);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(OrderDetailActivity.this, -3);
					}
					break;
			}
		}
	};

	/**
	 * 下一步
	 * 
	 * @param orderNum
	 *           服务器返回的订单号
	 */
	private void nextStep(String orderNum) {
		// A new local Order hides the field and is filled from the values recorded in sendOrder,
		// plus the server's order number.
		Order order = new Order();

		order.setUserId(userId);
		order.setOrderNum(orderNum);
		order.setOrderType(orderType);
		order.setOrderTime(orderTime);
		order.setTotalPrice(totalPrice);
		order.setServiceContent(serviceContent);
		order.setReceiveType(receiveType);
		order.setName(serviceStoreName);
		order.setPhone(serviceStorePhone);
		order.setAddress(serviceStoreAddress);
		order.setReservePhone(reservePhone);
		order.setServiceStoreId(serviceStoreId);
		order.setDeliveryType(deliverType);
		order.setExpressFee(expressFee);
		order.setInvoice(invoice);
		order.setBespeakTime("");
		order.setMessage(message);

		Toast.makeText(this, getString(R.string.order_submit_succeed), Toast.LENGTH_SHORT).show();

		// 跳转Activity 参数Order
		Intent intent = new Intent(this, PayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		intent.putExtras(bundle);
		// This activity is not finished, so going back from PayActivity returns here.
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Closes any open progress dialog with the window, and sets isExit so a request thread
		// that has not yet passed its check will skip the post.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
