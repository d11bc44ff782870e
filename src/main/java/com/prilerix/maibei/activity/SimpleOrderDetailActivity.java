/*
 * Confirmation screen for an order that arrives in the intent as the "order" and "address" extras.
 * setData fills in the receiver and address, adds one row per product through Utils.addView, and
 * shows the product total, the express fee and their sum. The invoice row opens a dialog that sets
 * the invoice text. Submitting is allowed only when NetUtil.netInfo reports a connection.
 * getOrderInfo then fills the order fields and starts the sendOrder runnable on a new thread,
 * which posts the order and hands the response back to myHandler through the shared response field
 * and message 291. On errcode 0 the handler passes the returned order number to nextStep, which
 * opens PayActivity. Every other outcome dismisses the progress dialog and shows a status through
 * NetUtil.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Address;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.ProductAdaptation;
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

/**
 * 简单的订单详情
 */
public class SimpleOrderDetailActivity extends BaseActivity {
	private Button btnSubmitOrder;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvInvoice;
	private EditText etMessage;
	private LinearLayout llAdaptation;
	private TextView tvExpenses;
	private TextView tvExpressFee;
	private TextView tvTotalExpenses;

	// 点击发票信息跳出的对话框
	private RelativeLayout rlInvoice;

	private ArrayList<ProductAdaptation> productList;
	private String name;
	private String phone;
	private String addr;
	private Address address;
	private String userId;
	private Order order;
	/**
	 * Fixed values sent with every order; nothing in this class changes deliverType, receiveType,
	 * orderState or orderType.
	 */
	private int deliverType = 0;
	private int buyNum;
	private int receiveType = 1;
	private int orderState = 0;
	private int orderType = 0;
	private long orderTime;
	/**
	 * Boxed Doubles; the two totals are set in getData, and totalPrice and expressFee are set when
	 * the order is submitted.
	 */
	private Double totalPrice;
	private Double productTotalPrice;
	private Double normalExpressFee;
	private Double expressFee;
	private String invoice;// 发票
	private String message;// 留言

	/**
	 * Set in onDestroy and read by sendOrder when it starts, so a send that begins after the
	 * screen is gone does nothing.
	 */
	private boolean isExit;

	private CustomProgressDialog dialog;
	/**
	 * Written by the sending thread and read by myHandler after message 291.
	 */
	private String response;

	/**
	 * Reused by the handler: it first holds the whole response and is then replaced by its "data"
	 * object.
	 */
	private JSONObject json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_order_detail);

		initParam();
		initView();
		setData();
	}

	/**
	 * 初始化数据
	 */
	private void initParam() {
		userId = MyApplication.getInstance().getLoginUserId();
		productList = new ArrayList<ProductAdaptation>();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		btnSubmitOrder = (Button) findViewById(R.id.btn_simple_order_detail_submit);
		tvName = (TextView) findViewById(R.id.tv_simple_order_detail_name);
		tvPhone = (TextView) findViewById(R.id.tv_simple_order_detail_phone);
		tvAddress = (TextView) findViewById(R.id.tv_simple_order_detail_address);
		rlInvoice = (RelativeLayout) findViewById(R.id.rl_simple_order_detail_invoice);
		tvInvoice = (TextView) findViewById(R.id.tv_simple_order_detail_invoice);
		etMessage = (EditText) findViewById(R.id.et_simple_order_detail_message);
		llAdaptation = (LinearLayout) findViewById(R.id.ll_simple_order_detail_adaptation);
		tvExpenses = (TextView) findViewById(R.id.tv_simple_order_detail_product_expenses);
		tvExpressFee = (TextView) findViewById(R.id.tv_simple_order_detail_expressfee);
		tvTotalExpenses = (TextView) findViewById(R.id.tv_simple_order_detail_total_expenses);

		btnSubmitOrder.setOnClickListener(myClickListener);
		rlInvoice.setOnClickListener(myClickListener);
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		// getData must run first because it sets every field shown below. In the total line the
		// parentheses make the two Doubles add before string concatenation, e.g. 199.0 plus 10.0
		// shows "209.0" followed by the currency string instead of "199.010.0".
		getData();
		// 设置产品总费用
		tvExpenses.setText(productTotalPrice + getString(R.string.yuan));
		// 设置费用
		tvTotalExpenses.setText((productTotalPrice + normalExpressFee) + getString(R.string.yuan));
		tvName.setText(name);
		tvPhone.setText(phone);
		tvAddress.setText(addr);
		tvExpressFee.setText(normalExpressFee + getString(R.string.yuan));

		// 动态加载产品分类数据
		int len = productList.size();
		// The last index passes true to addView and the others pass false; null entries are
		// skipped, so when the last entry is null, no row gets true.
		for (int i = 0; i < len; i++) {
			ProductAdaptation adaptation = productList.get(i);
			if (adaptation != null) {
				if (i != productList.size() - 1)
					Utils.addView(this, adaptation, llAdaptation, 1, false);
				else
					Utils.addView(this, adaptation, llAdaptation, 1, true);
			}
		}
	}

	/**
	 * 获取上个界面传来的数据
	 */
	private void getData() {
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		// Both extras are required; with either one missing, the calls on order or address below
		// throw NullPointerException.
		order = (Order) data.get("order");
		address = (Address) data.get("address");
		// The product list from the intent replaces the empty list made in initParam, and
		// sendOrder later reads the same list.
		productList = order.getProductList();

		name = address.getName();
		phone = address.getPhone();
		addr = address.getProvinceName() + "  " + address.getCityName() + "  "
				+ address.getAddress();
		buyNum = order.getBuyNum();
		// Unit price times quantity, rounded to cents, e.g. 99.5 × 2 = 199.0. It is shown through
		// Double's text form, so whole sums still show ".0".
		productTotalPrice = Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US)).format(order.getProductPrice() * buyNum));
		normalExpressFee = order.getNormalExpressFee();
	}

	/**
	 * 点击监听器
	 */
	OnClickListener myClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// 提交订单
			case R.id.btn_simple_order_detail_submit:
				if (NetUtil.netInfo(getApplicationContext())) {
					getOrderInfo();
				}
				break;
			// 发票信息
			case R.id.rl_simple_order_detail_invoice:
				showInvoiceDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 发票信息弹出对话框
	 */
	@SuppressLint("InflateParams")
	private void showInvoiceDialog() {
		// This local view shadows the field of the same name; it is inflated without a parent
		// because AlertDialog attaches it through setView.
		final RelativeLayout rlInvoice = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.dialog_invoice, null);
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.invoice_information)).setView(rlInvoice)
				.setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								EditText etTitle = (EditText) rlInvoice
										.findViewById(R.id.et_invoice_title);
								EditText etContent = (EditText) rlInvoice
										.findViewById(R.id.et_invoice_content);
								String title = etTitle.getText().toString()
										.trim();
								String content = etContent.getText().toString()
										.trim();
								// Only when both fields are blank after trimming is the invoice
								// cleared; otherwise they are joined with one space, e.g. title
								// "Co" and empty content give "Co ".
								if ("".equals(title) && "".equals(content)) {
									invoice = null;
									tvInvoice.setText(getString(R.string.no_invoice));
								} else {
									invoice = title + " " + content;
									tvInvoice.setText(invoice);
								}
							}
						})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * 获取订单提交的信息
	 */
	private void getOrderInfo() {
		// The invoice is read back from the TextView, so its displayed text decides what is sent:
		// empty text or the no_invoice1 string is sent as null.
		invoice = tvInvoice.getText().toString();
		message = etMessage.getText().toString().trim();
		orderTime = System.currentTimeMillis();
		expressFee = normalExpressFee;
		// The total is recomputed from the same two fields shown on screen, so it matches the
		// displayed sum.
		totalPrice = productTotalPrice + normalExpressFee;
		if (Utils.isEmpty(invoice) || getString(R.string.no_invoice1).equals(invoice))
			invoice = null;
		dialog = CustomProgressDialog.show(this, getString(R.string.submitting_order), false, null);
		// The HTTP post runs off the main thread; its result reaches the UI only through
		// myHandler.
		new Thread(sendOrder).start();
	}

	/**
	 * 发送订单到服务器
	 */
	Runnable sendOrder = new Runnable() {
		public void run() {
			if (!isExit) {
				JSONArray jsonArray = new JSONArray();
				int len = productList.size();
				for (int i = 0; i < len; i++) {
					ProductAdaptation adaptation = productList.get(i);
					// Each non-null product becomes one JSON object of four string values.
					// Building them by concatenation turns a null name into the text "null".
					if (adaptation != null) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("goodsid", "" + adaptation.getId());
						map.put("num", "" + adaptation.getBuyNum());
						map.put("singleprice", "" + adaptation.getPrice());
						map.put("productname", "" + adaptation.getGoodsName());
						try {
							// The map is converted to JSON text by Utils.hashMapToJson and parsed
							// back here. A JSONException drops only that product, and the rest of
							// the array is still sent.
							JSONObject json = new JSONObject(
									Utils.hashMapToJson(map));
							jsonArray.put(json);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5001");
				Param param2 = new Param("userid", userId);
				Param param3 = new Param("ordertype", orderType + "");
				Param param4 = new Param("gid", order.getGroupId() + "");
				Param param5 = new Param("ordertime", orderTime + "");
				Param param6 = new Param("orderstate", orderState + "");
				Param param7 = new Param("totalprice", totalPrice + "");
				Param param8 = new Param("totalnum", order.getBuyNum() + "");
				Param param10 = new Param("receivetype", receiveType + "");
				Param param11 = new Param("receivename", name);
				Param param12 = new Param("receivephone", phone);
				Param param13 = new Param("receiveaddress", addr);
				Param param14 = new Param("carname", order.getCarName() + "");
				Param param17 = new Param("modelid", order.getModelId() + "");
				Param param18 = new Param("delivertype", deliverType + "");
				Param param19 = new Param("expressfee", expressFee + "");
				Param param20 = new Param("invoice", invoice);
				Param param21 = new Param("message", message);
				// Concatenating the JSONArray yields its JSON text, so goodsinfo is sent as one
				// string parameter.
				Param param22 = new Param("goodsinfo", jsonArray + "");

				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				paramList.add(param4);
				paramList.add(param5);
				paramList.add(param6);
				paramList.add(param7);
				paramList.add(param8);
				paramList.add(param10);
				paramList.add(param11);
				paramList.add(param12);
				paramList.add(param13);
				paramList.add(param14);
				paramList.add(param17);
				paramList.add(param18);
				paramList.add(param19);
				paramList.add(param20);
				paramList.add(param21);
				paramList.add(param22);
				HttpService service = HttpService.getInstance();
				// httpPost blocks this background thread. Its result is kept in the field, and
				// message 291 is sent once the post returns, whatever the result.
				response = service.httpPost("http://api.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291:
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						// errcode is read as a string and parsed to an int; 0 means success and
						// any other value goes to NetUtil.showNetStatus.
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							// The progress dialog is dismissed before nextStep opens the payment
							// screen.
							Utils.dialogDismiss(dialog);
							json = json.getJSONObject("data");
							if (json != null) {
								nextStep(json.getString("orderno"));
							}
							break;
						default:
							NetUtil.showNetStatus(SimpleOrderDetailActivity.this, err);
							Utils.dialogDismiss(dialog);
						}
					} else {
						// An empty response and a JSONException are both reported to
						// NetUtil.showNetStatus with the code -3.
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(SimpleOrderDetailActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(SimpleOrderDetailActivity.this, -3);
				}
				break;
			}
		}
	};

	/**
	 * 订单提交成功，跳到下一个界面
	 */
	private void nextStep(String orderNum) {
		// A new Order for PayActivity with only the fields set here, not the product list, group or
		// model; the one from the intent stays for a further submission.
		Order order = new Order();
		order.setUserId(userId);
		order.setOrderNum(orderNum);
		order.setOrderType(orderType);
		order.setOrderTime(orderTime);
		order.setTotalPrice(totalPrice);
		order.setReceiveType(receiveType);
		order.setName(name);
		order.setPhone(phone);
		order.setAddress(addr);
		order.setDeliveryType(deliverType);
		order.setExpressFee(expressFee);
		order.setInvoice(invoice);
		order.setMessage(message);

		// The order goes to PayActivity as a Serializable under "order". This activity is not
		// finished, so going back returns to it.
		Intent intent = new Intent(this, PayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("order", order);
		intent.putExtras(bundle);
		Toast.makeText(this, getString(R.string.order_submit_succeed), Toast.LENGTH_SHORT).show();
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The progress dialog is dismissed before isExit is set, and a send thread already past
		// its check still runs to the end.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}

}
