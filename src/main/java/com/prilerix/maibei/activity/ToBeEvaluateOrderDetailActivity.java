/*
 * Shows the details of one order passed in the launching Intent and lets the user either open the
 * evaluation screen or delete the order. onCreate looks up the views, then setData calls getData
 * to copy the fields out of the Order extra and writes them, with fallback texts, into the views
 * and the product rows. Deleting goes through a confirm dialog, then a background thread that
 * posts the request and stores the reply in the response field, then a main-thread Handler that
 * parses that reply. The dialog and isExit fields are shared by these steps and by onDestroy.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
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
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已完成订单详情界面
 */
public class ToBeEvaluateOrderDetailActivity extends BaseActivity {
	private TextView tvOrderNum;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private TextView tvReservePhone;
	private TextView tvCarName;
	private TextView tvInvoice;
	private TextView tvDeliver;
	private TextView tvserviceContent;
	private TextView tvServiceStoreName;
	private TextView tvMessage;
	private TextView tvProductTotalPrice;
	private TextView tvExpressFee;
	private TextView tvTotalExpenses;

	private Button btnEvaluate; // 评价
	private Button btnDelete; // 删除订单

	private MyApplication instance;
	private Order order;
	private String orderNum;
	private String name;
	private String phone;
	private String address;
	private String reservePhone;
	private int modelId;
	private String carName;
	private String invoice;
	private Double totalPrice;
	private Double productTotalPrice;
	private Double expressFee;
	private int deliverType;
	private String deliver;
	private String serviceContent;
	private String serviceStoreName;
	private String message;
	private int buyNum;
	/**
	 * Raw reply body, written by the worker thread and read by myHandler; the message is sent only
	 * after this assignment, so the handler sees the new value.
	 */
	private String response;
	private JSONObject json;
	private CustomProgressDialog dialog;
	/**
	 * Set only in onDestroy; the delete Runnable checks it once, at the start of run(), so a
	 * request already under way still posts its result.
	 */
	private boolean isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tobeevaluate_order_detail);
		// initView must run before setData, which writes into the views it finds; instance is
		// needed later by the delete request for the login user id.
		initParam();
		initView();
		setData();
	}

	private void initParam() {
		instance = MyApplication.getInstance();
	}

	private void initView() {
		tvOrderNum = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_ordernum);
		tvName = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_name);
		tvPhone = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_phone);
		tvAddress = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_address);
		tvReservePhone = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_reserve_phone);
		tvCarName = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_mycar_name);
		tvInvoice = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_invoice);
		tvDeliver = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_deliver_name);
		tvserviceContent = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_service_content);
		tvServiceStoreName = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_service_store_name);
		tvMessage = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_message);
		tvProductTotalPrice = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_product_expenses);
		tvExpressFee = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_expressfee);
		tvTotalExpenses = (TextView) findViewById(R.id.tv_tobeevaluate_order_detail_total_expenses);
		btnEvaluate = (Button) findViewById(R.id.btn_tobeevaluate_order_detail_evaluate);
		btnDelete = (Button) findViewById(R.id.btn_tobeevaluate_order_detail_delete);

		btnEvaluate.setOnClickListener(myClickListener);
		btnDelete.setOnClickListener(myClickListener);
	}

	private void setData() {
		// Fills the fields first, since every setText below reads them; the Order kept in the
		// order field is also used for the product list and the evaluate button.
		getData();
		tvOrderNum.setText(String.valueOf(orderNum));
		tvName.setText(name);
		tvPhone.setText(phone);
		tvAddress.setText(address);
		// A model id of -1 or 0 shows the "未选择" text instead of carName, whatever carName holds.
		if (modelId == -1 || modelId == 0) {
			tvCarName.setText("未选择");
		} else {
			tvCarName.setText(carName);
		}
		if (Utils.isEmpty(invoice)) {
			tvInvoice.setText("不使用发票");
		} else {
			tvInvoice.setText(invoice);
		}
		if (Utils.isEmpty(message)) {
			tvMessage.setText("无");
		} else {
			tvMessage.setText(message);
		}
		// String.valueOf turns a null field into the text "null" rather than an empty view.
		tvReservePhone.setText(String.valueOf(reservePhone));
		tvserviceContent.setText(String.valueOf(serviceContent));
		tvServiceStoreName.setText(String.valueOf(serviceStoreName));
		tvExpressFee.setText(expressFee + "元");
		tvDeliver.setText(String.valueOf(deliver));
		tvProductTotalPrice.setText(productTotalPrice + "元");
		tvTotalExpenses.setText(totalPrice + "元");
		// Each non-null product is added as a row to the same LinearLayout, with the last argument
		// true only for the final index; if the final element is null, no row receives true.
		ArrayList<ProductAdaptation> productList = order.getProductList();
		int len = productList.size();
		for (int i = 0; i < len; i++) {
			ProductAdaptation product = productList.get(i);
			if (product != null) {
				if (i != productList.size() - 1) {
					// 如果不是最后一条数据
					Utils.addView(this, product,
							(LinearLayout) findViewById(R.id.ll_tobeevaluate_order_detail_adaptation), 2, false);
				} else {
					Utils.addView(this, product,
							(LinearLayout) findViewById(R.id.ll_tobeevaluate_order_detail_adaptation), 2, true);
				}
			}
		}
	}

	private void getData() {
		// The extra must hold an Order under the key "order", the same key the evaluate button
		// uses to pass it on; without it order is null and the next line throws.
		order = (Order) getIntent().getSerializableExtra("order");
		orderNum = order.getOrderNum();
		name = order.getName();
		phone = order.getPhone();
		address = order.getAddress();
		reservePhone = order.getReservePhone();
		carName = order.getCarName();
		modelId = order.getModelId();
		totalPrice = order.getTotalPrice();
		// totalPrice and expressFee are unboxed just below, so both must be non-null. The product
		// subtotal is their difference rounded to two places; Locale.US keeps '.' as the separator
		// so Double.parseDouble can read the text back. Example: 100.1 - 10.0 gives
		// 90.09999999999999, formatted as "90.10", stored as 90.1 and shown as "90.1元".
		expressFee = order.getExpressFee();
		buyNum = order.getBuyNum();
		// 商品总价 = 订单总额 - 物流费用
		productTotalPrice = Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US))
				.format(totalPrice - expressFee));
		invoice = order.getInvoice();
		deliverType = order.getDeliveryType();
		// Type 0 maps to 普通快递; any other value, not just 1, maps to 快速快递.
		if (deliverType == 0) {
			deliver = "普通快递";
		} else {
			deliver = "快速快递";
		}
		serviceContent = order.getServiceContent();
		serviceStoreName = order.getServiceStoreName();
		message = order.getMessage();
	}

	// 删除该订单
	private void deleteOrder() {
		// The progress dialog is kept in a field so that myHandler or onDestroy can dismiss it.
		dialog = CustomProgressDialog.show(this, "正在删除...", false, null);
		// The network call runs off the main thread, and its result comes back only through
		// myHandler.
		new Thread(deleteOrder).start();
	}

	/**
	 * 当点击是显示的对话框的点击事件
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves both buttons and tells them apart by identity.
			if (v == btnEvaluate) {
				// 评价
				Intent intent = new Intent(ToBeEvaluateOrderDetailActivity.this,
						EvaluateOrderActivity.class);
				Bundle bundle = new Bundle();
				// The evaluation screen receives the same Order under the same "order" key that
				// getData reads.
				bundle.putSerializable("order", order);
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (v == btnDelete) {
				// 删除订单
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ToBeEvaluateOrderDetailActivity.this)
						.setTitle("提示")
						.setMessage("您确定删除订单?\n订单删除后不可恢复")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 确认
										orderNum = order.getOrderNum();
										deleteOrder();
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 取消
									}
								});
				builder.create().show();
			}
		}
	};

	/**
	 * 删除订单 请求接口
	 */
	Runnable deleteOrder = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5008");
				Param param2 = new Param("orderno", orderNum);
				// The user id comes from the application object stored by initParam.
				Param param3 = new Param("userid", instance.getLoginUserId());
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService httpService = HttpService.getInstance();
				response = httpService.httpPost("http://shop.example/api/", paramList);
				// This what-code must match the case in myHandler; otherwise the reply is never
				// handled and the progress dialog stays open.
				myHandler.sendEmptyMessage(292);
			}
		}
	};

	/**
	 * 消息机制
	 */
	@SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler is built during field initialization on the main thread, so this runs on
			// the UI thread and may touch dialogs and finish the screen.
			switch (msg.what) {
			case 292:
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						// errcode is read as a string and parsed to an int; 0 means success, and
						// any other value is handed to NetUtil.showNetStatus.
						int errcode = Integer.parseInt(json.getString("errcode"));
						switch (errcode) {
						case 0:
							// 删除成功
							Utils.dialogDismiss(dialog);
							Toast.makeText(ToBeEvaluateOrderDetailActivity.this, "订单已删除", Toast.LENGTH_SHORT)
									.show();
							// Closes this screen once the delete succeeds.
							finish();
							break;

						default:
							NetUtil.showNetStatus(ToBeEvaluateOrderDetailActivity.this, errcode);
							Utils.dialogDismiss(dialog);
						}
					} else {
						// An empty reply and a JSON parse error both report status -3.
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(ToBeEvaluateOrderDetailActivity.this, -3);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(ToBeEvaluateOrderDetailActivity.this, -3);
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Dismisses a progress dialog that is still showing, for example when the delete thread
		// skipped its request and sent no message.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
