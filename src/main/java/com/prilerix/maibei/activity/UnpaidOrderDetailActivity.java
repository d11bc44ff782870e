/*
 * Shows one unpaid order passed in through the intent extra "order" and lets the user pay for it,
 * cancel it or delete it. onCreate binds the views, then getData copies the Order into instance
 * fields and picks the buttons from the order's age, and setData writes those fields out and adds
 * one view per product. Cancel and delete each ask for confirmation, show a progress dialog, and
 * post the order number and login user id from a background thread. The reply goes into the shared
 * response field, and a message code tells myHandler which result to report on the main thread; a
 * success closes the screen.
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
 * 待付款清单详情
 * */
public class UnpaidOrderDetailActivity extends BaseActivity {
	/**
	 * Application singleton; the request runnables read the login user id from it.
	 */
	private MyApplication instance;

	/** 订单编号、姓名、手机、地址、预留手机、车名、发票、邮寄方式、保养名称、保养店名、留言、配件合计、邮费、总共花费 */
	private TextView tvOrderNum, tvName, tvPhone, tvAddress, tvReservePhone, tvCarName,
			tvInvoice, tvDeliver, tvserviceContent, tvServiceStoreName, tvMessage, tvProductTotalPrice,
			tvExpressFee, tvTotalExpenses;
	/** 订单编号、地址*/
	private String orderNum, name, phone, address, invoice, carName, serviceContent,
			serviceStoreName, reservePhone, deliver, message, response;
	/** 邮费、配件合计、总共花费*/
	private Double expressFee, productTotalPrice, totalPrice;
	/**
	 * modelId of -1 or 0 shows "未选择" in place of the car name, and deliverType 0 picks the normal
	 * courier label, any other value the fast one.
	 */
	private int deliverType, modelId, buyNum;
	/** 支付（取消），删除按钮*/
	private Button btnPay, btnCancel, btnDelete;

	/**
	 * Progress dialog from the latest cancel or delete; myHandler dismisses it on every outcome,
	 * and onDestroy dismisses it too.
	 */
	private CustomProgressDialog dialog;
	/**
	 * Set in onDestroy; each request runnable checks it once, at the start of run, before sending
	 * anything.
	 */
	private boolean isExit;

	/** 时间 */
	private long orderTime, now;
	/**
	 * Read from the intent in getData, then handed on unchanged to PayActivity and used again to
	 * reread the order number before a request.
	 */
	private Order order;
	private JSONObject json;

	/**
	 * Created on the main thread, so handleMessage runs there and can touch views and dialogs even
	 * though the request threads post to it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Result of cancelOrder: success shows a toast and closes the screen, and any other
			// errcode goes to NetUtil.showNetStatus.
			case 291:
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						// errcode is read as a string and parsed to an int; 0 means success, and
						// every other value is passed through unchanged as the status.
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							Utils.dialogDismiss(dialog);
							Toast.makeText(UnpaidOrderDetailActivity.this,
									"订单已取消", Toast.LENGTH_SHORT).show();
							finish();
							break;
						default:
							NetUtil.showNetStatus(UnpaidOrderDetailActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						// An empty reply and a JSON parse failure both report status -3.
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(UnpaidOrderDetailActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(UnpaidOrderDetailActivity.this, -3);
				}
				break;
			// Result of deleteOrder, handled exactly like the cancel result except for the toast
			// text.
			case 292:
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							Utils.dialogDismiss(dialog);
							Toast.makeText(UnpaidOrderDetailActivity.this,
									"订单已删除", Toast.LENGTH_SHORT).show();
							finish();
							break;
						default:
							NetUtil.showNetStatus(UnpaidOrderDetailActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(UnpaidOrderDetailActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(UnpaidOrderDetailActivity.this, -3);
				}
				break;

			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unpaid_order_detail);
		// initView must run before setData, because getData, called from setData, changes the
		// text, state and visibility of the buttons.
		initParam();
		initView();
		setData();

	}

	private void initParam() {
		// Must be set before either request runnable runs, as both call getLoginUserId on it.
		instance = MyApplication.getInstance();
	}

	private void initView() {
		tvOrderNum = (TextView) findViewById(R.id.tv_unpaid_order_detail_ordernum);
		tvName = (TextView) findViewById(R.id.tv_unpaid_order_detail_name);
		tvPhone = (TextView) findViewById(R.id.tv_unpaid_order_detail_phone);
		tvAddress = (TextView) findViewById(R.id.tv_unpaid_order_detail_address);
		tvReservePhone = (TextView) findViewById(R.id.tv_unpaid_order_detail_reserve_phone);
		tvCarName = (TextView) findViewById(R.id.tv_unpaid_order_detail_mycar_name);
		tvInvoice = (TextView) findViewById(R.id.tv_unpaid_order_detail_invoice);
		tvDeliver = (TextView) findViewById(R.id.tv_unpaid_order_detail_deliver_name);
		tvserviceContent = (TextView) findViewById(R.id.tv_unpaid_order_detail_service_content);
		tvServiceStoreName = (TextView) findViewById(R.id.tv_unpaid_order_detail_service_store_name);
		tvMessage = (TextView) findViewById(R.id.tv_unpaid_order_detail_message);
		tvProductTotalPrice = (TextView) findViewById(R.id.tv_unpaid_order_detail_product_expenses);
		tvExpressFee = (TextView) findViewById(R.id.tv_unpaid_order_detail_expressfee);
		tvTotalExpenses = (TextView) findViewById(R.id.tv_unpaid_order_detail_total_expenses);

		btnCancel = (Button) findViewById(R.id.btn_unpaid_order_detail_cancel);
		btnPay = (Button) findViewById(R.id.btn_unpaid_order_detail_pay);
		btnDelete = (Button) findViewById(R.id.btn_unpaid_order_detail_delete);
		// One listener serves all three buttons and tells them apart by comparing the clicked
		// view.
		btnPay.setOnClickListener(myClickListener);
		btnCancel.setOnClickListener(myClickListener);
		btnDelete.setOnClickListener(myClickListener);
	}

	private void setData() {
		getData();
		tvOrderNum.setText(orderNum + "");
		tvName.setText(name);
		tvPhone.setText(phone);
		tvAddress.setText(address);
		// Unlike the other fields, the car name is chosen by modelId, not by whether the name text
		// is empty.
		if(modelId == -1 || modelId == 0){
			tvCarName.setText("未选择");
		}else{
			tvCarName.setText(carName);
		}
		// Empty invoice and message texts are replaced by fixed labels rather than left blank.
		if(Utils.isEmpty(invoice)){
			tvInvoice.setText("不使用发票");
		}else{
			tvInvoice.setText(invoice);
		}
		if(Utils.isEmpty(message)){
			tvMessage.setText("无");
		}else{
			tvMessage.setText(message);
		}
		tvReservePhone.setText(reservePhone + "");
		tvserviceContent.setText(serviceContent + "");
		tvServiceStoreName.setText(serviceStoreName + "");
		tvExpressFee.setText(expressFee + "元");
		tvDeliver.setText(deliver + "");
		tvProductTotalPrice.setText(productTotalPrice + "元");
		tvTotalExpenses.setText(totalPrice + "元");
		
		// Products go into the adaptation layout in list order; null entries are skipped and add
		// no view.
		ArrayList<ProductAdaptation> productList = order.getProductList();
		int len = productList.size();
		for(int i = 0; i < len; i++){
			ProductAdaptation adaptation = productList.get(i);
			if(adaptation != null){
				// The last argument is true only for the item at the last index, false for all
				// others.
				if(i != productList.size() - 1){
					Utils.addView(UnpaidOrderDetailActivity.this,
							adaptation, 
							(LinearLayout)findViewById(R.id.ll_unpaid_order_detail_adaptation), 
							2, false);
				}else{
					Utils.addView(UnpaidOrderDetailActivity.this,
							adaptation,
							(LinearLayout)findViewById(R.id.ll_unpaid_order_detail_adaptation), 
							2, true);
				}
			}
		}
	}
	
	private void getData() {
		// Every other step in getData and setData reads from this Order, so the screen depends on
		// the caller putting it in the intent.
		order = (Order) getIntent().getSerializableExtra("order");
		orderNum = order.getOrderNum();
		// The order time is multiplied by 1000 to compare with currentTimeMillis; the long literal
		// keeps the product in long arithmetic.
		orderTime = order.getOrderTime() * 1000L;
		now = System.currentTimeMillis();
		// 下单超过七天视为超时
		if(now - orderTime > (7 * 24 * 60 * 60 * 1000)){
			// More than 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms old: pay and cancel are disabled,
			// cancel is hidden and only delete shows; otherwise pay and cancel show and delete is
			// hidden.
			btnPay.setText("订单已超时");
			btnCancel.setEnabled(false);
			btnPay.setEnabled(false);
			btnDelete.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.GONE);
		}else{
			btnPay.setText("立即付款");
			btnCancel.setEnabled(true);
			btnPay.setEnabled(true);
			btnDelete.setVisibility(View.GONE);
			btnCancel.setVisibility(View.VISIBLE);
		}
		name = order.getName();
		phone = order.getPhone();
		address = order.getAddress();
		reservePhone = order.getReservePhone();
		carName = order.getCarName();
		modelId = order.getModelId();
		totalPrice = order.getTotalPrice();
		expressFee = order.getExpressFee();
		buyNum = order.getBuyNum();
		// Locale.US keeps the decimal separator a dot, so Double.parseDouble can read the
		// formatted text back.
		DecimalFormat df = new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US));
		// The product subtotal is total minus postage, rounded to two decimals; for example 0.3 -
		// 0.1 gives 0.19999999999999998, which is formatted as "0.20" and parsed to 0.2.
		productTotalPrice = Double.parseDouble(df.format(totalPrice - expressFee)); 
		invoice = order.getInvoice();
		deliverType = order.getDeliveryType();
		if(deliverType == 0){
			deliver = "普通快递";
		}else{
			deliver = "快速快递";
		}
		serviceContent = order.getServiceContent();
		serviceStoreName = order.getServiceStoreName();
		message = order.getMessage();
	}

	private void deleteOrder(){
		// The dialog is not cancelable, which keeps the user on this screen until myHandler
		// dismisses it.
		dialog = CustomProgressDialog.show(UnpaidOrderDetailActivity.this, "正在删除...", false, null);
		// The request runs off the main thread; its result comes back only through myHandler.
		new Thread(deleteOrder).start();
	}
	
	private void cancelOrder(){
		dialog = CustomProgressDialog.show(UnpaidOrderDetailActivity.this, "正在取消...", false, null);
		new Thread(cancelOrder).start();
	}

	Runnable cancelOrder = new Runnable() {
		@Override
		public void run() {
			// The cancel request differs from the delete request only in its key parameter and the
			// message code it posts.
			if(!isExit){
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5002");
				Param param2 = new Param("orderno", orderNum);
				Param param3 = new Param("userid", instance.getLoginUserId());
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://orders.example/mob/", paramList);
				// The reply was stored in response before this message is sent, so the handler
				// reads the value for this request.
				myHandler.sendEmptyMessage(291);
			}
			
		}
	};
	
	Runnable deleteOrder = new Runnable() {
		@Override
		public void run() {
			if(!isExit){
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5008");
				Param param2 = new Param("orderno", orderNum);
				Param param3 = new Param("userid", instance.getLoginUserId());
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://orders.example/mob/", paramList);
				// Code 292 sends the reply to the delete branch of myHandler.
				myHandler.sendEmptyMessage(292);
			}
			
		}
	};

	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 结算
			if (v == btnPay) {
				// The pay button starts PayActivity with the same Order and leaves this screen
				// open.
				Intent intent = new Intent(UnpaidOrderDetailActivity.this, PayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("order", order);
				intent.putExtras(bundle);
				startActivity(intent);
			} 
			// 取消订单
			else if (v == btnCancel) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnpaidOrderDetailActivity.this).setTitle("提示")
				.setMessage("您确定取消订单?\n订单取消后不可恢复").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 对应的订单编号发送网络请求的改动
						orderNum = order.getOrderNum();
						cancelOrder();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				builder.create().show();
			}
			// 删除订单
			else if (v == btnDelete) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UnpaidOrderDetailActivity.this).setTitle("提示")
				.setMessage("您确定删除订单?\n订单删除后不可恢复").setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 对应的订单编号发送网络请求的改动
						orderNum = order.getOrderNum();
						// The request starts first, and only then is the confirmation dialog
						// dismissed.
						deleteOrder();
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				
			} 
			
		}
	};
	
	@Override
    protected void onDestroy() {
    	// Dismisses any progress dialog still showing, and sets isExit so that a runnable that has
    	// not yet started sends no request.
    	Utils.dialogDismiss(dialog);
    	isExit = true;
    	super.onDestroy();
    }

}
