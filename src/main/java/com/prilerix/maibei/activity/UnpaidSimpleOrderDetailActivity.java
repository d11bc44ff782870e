/*
 * Shows one unpaid order passed in through the launching Intent and lets the user pay for it,
 * cancel it or delete it. onCreate looks up the views first. setData then reads every field from
 * the Order and fills the labels and product rows, and the age of the order decides whether pay
 * and cancel or only delete is offered. Cancel and delete each ask for confirmation and then post
 * to the server on a new thread. That thread stores the reply in the shared response field and
 * signals myHandler with 291 for cancel or 292 for delete. The handler reads errcode on the main
 * thread and closes the screen on success.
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

public class UnpaidSimpleOrderDetailActivity extends BaseActivity {
	
	/**
	 * Application singleton, used here only for the logged-in user id sent with cancel and delete
	 * requests.
	 */
	private MyApplication instance;
	
	/**
	 * Raw server reply, written by whichever worker thread ran and read by myHandler after the
	 * matching message arrives.
	 */
	private String response;
	private JSONObject json;
	private CustomProgressDialog dialog;
	private String message;
	
	private TextView tvOrderNum,tvName,tvPhone,tvAddress,tvCarName,tvInvoice,
					 tvDeliver,tvMessage,tvProductTotalPrice,tvExpressFee,
					 tvTotalExpenses;
	
	private Button btnCancel,btnPay,btnDelete;
	
	private Order order;
	
	/**
	 * Copies of Order fields taken in getData; orderNum is read again from order just before each
	 * cancel or delete.
	 */
	private String orderNum, name, phone, address,carName, invoice, deliver;
	
	private int modelId, buyNum, deliverType;
	
	/**
	 * getData converts orderTime to milliseconds so it can be compared with now, taken from
	 * System.currentTimeMillis.
	 */
	private long orderTime,now;
	
	/**
	 * productTotalPrice is not read from the order; getData derives it as totalPrice minus
	 * expressFee.
	 */
	private Double totalPrice, expressFee ,productTotalPrice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unpaid_simple_order_detail);
		
		initParam();
		// initView must run before setData, because getData changes the buttons' text, enabled
		// state and visibility.
		initView();
		setData();
	}

	private void initParam() {
		
		instance = MyApplication.getInstance();
		
	}

	private void initView() {
		
		tvOrderNum = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_ordernum);
		tvName = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_name);
		tvPhone = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_phone);
		tvAddress = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_address);
		tvCarName = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_mycar_name);
		tvInvoice = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_invoice);
		tvDeliver = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_deliver_name);
		tvMessage = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_message);
		tvProductTotalPrice = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_product_expenses);
		tvExpressFee = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_expressfee);
		tvTotalExpenses = (TextView)findViewById(R.id.tv_unpaid_simple_order_detail_total_expenses);
		
		btnCancel = (Button)findViewById(R.id.btn_unpaid_simple_order_detail_cancel);
		btnPay = (Button)findViewById(R.id.btn_unpaid_simple_order_detail_pay);
		btnDelete = (Button)findViewById(R.id.btn_unpaid_simple_order_detail_delete);
		
		btnCancel.setOnClickListener(myClickListener);
		btnPay.setOnClickListener(myClickListener);
		btnDelete.setOnClickListener(myClickListener);
		
	}

	private void setData() {
		
		// Loads the order fields first, since every setText below reads them.
		getData();
		
		tvOrderNum.setText(orderNum);
		tvName.setText(name);
		tvPhone.setText(phone);
		tvAddress.setText(address);
		
		// A modelId of 0 or -1 shows the fixed "not chosen" text instead of carName.
		if(modelId == -1||modelId == 0){
			tvCarName.setText("未选择");
		}else{
			tvCarName.setText(carName);
		}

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
		
		// The prices are concatenated as Double values, so 12.5 shows as "12.5元", not "12.50元".
		tvExpressFee.setText(expressFee + "元");
		tvDeliver.setText(deliver);
		tvProductTotalPrice.setText(productTotalPrice + "元");
		tvTotalExpenses.setText(totalPrice + "元");
		
		ArrayList<ProductAdaptation> productList = order.getProductList();
		
		int len = productList.size();
		
		// Every non-null product is added to the same container. Only the last index passes true
		// as the final argument to Utils.addView, so if the last entry is null, no row gets true.
		for (int i = 0; i < len; i++) {
			
			ProductAdaptation myEntity = productList.get(i);
			if(myEntity!=null){
				if(i != productList.size()-1){
					Utils.addView(this, myEntity, (LinearLayout)findViewById(R.id.ll_unpaid_simple_order_detail_adaptation), 2,false);
				}else {
					Utils.addView(this, myEntity, (LinearLayout)findViewById(R.id.ll_unpaid_simple_order_detail_adaptation), 2,true);
				}
			}
			
		}
		
	}
	
	private void getData() {
		
		order = (Order)getIntent().getSerializableExtra("order");
		
		orderNum = order.getOrderNum();
		// getOrderTime is treated as seconds and multiplied by 1000; the L suffix keeps the
		// multiplication in long arithmetic.
		orderTime = order.getOrderTime() * 1000L;
		now = System.currentTimeMillis();
		
		// Orders older than seven days can no longer be paid
		if((now - orderTime) > (7 * 24 * 3600 * 1000L)){
			// An expired order gets a relabelled, disabled pay button, a hidden cancel button and
			// a visible delete button; the else branch sets the opposite state. The limit works
			// out to 604,800,000 ms and is computed as a long because of the L suffix.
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
		carName = order.getCarName();
		modelId = order.getModelId();
		totalPrice = order.getTotalPrice();
		expressFee = order.getExpressFee();
		buyNum = order.getBuyNum();
		// Rounds the difference to two decimals with a US-locale pattern, so the string always
		// uses '.' and Double.parseDouble accepts it; for example, a difference of
		// 90.19999999999999 formats as "90.20" and parses back to 90.2.
		productTotalPrice = Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US)).format(totalPrice - expressFee));
		invoice = order.getInvoice();
		deliverType = order.getDeliveryType();
		
		// Any deliveryType other than 0 gets the fast-delivery label.
		if(deliverType == 0){
			deliver = "普通快递";
		}else{
			deliver = "快速快递";
		}
		
		message = order.getMessage();
	}

	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Pay hands the whole Order to PayActivity together with from=3, and starts it for a
			// result with request code 1.
			if(v==btnPay){

				Intent intent = new Intent(UnpaidSimpleOrderDetailActivity.this,PayActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("order", order);
				intent.putExtras(bundle);
				intent.putExtra("from",3);
				startActivityForResult(intent, 1);
				
			}else if(v==btnCancel){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(UnpaidSimpleOrderDetailActivity.this)
				.setTitle("提示")
				.setMessage("您确定取消订单?\n订单取消后不可恢复")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the order number again right before starting the worker, which
						// posts whatever orderNum holds when it runs.
						orderNum = order.getOrderNum();
						cancelOrder();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
			}else if(v==btnDelete){
				
				AlertDialog.Builder builder = new AlertDialog.Builder(UnpaidSimpleOrderDetailActivity.this)
				.setTitle("提示")
				.setMessage("您确定删除订单?\n订单删除后不可恢复")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						orderNum = order.getOrderNum();
						deleteOrder();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
			}
			
		}
	};

	/**
	 * Set in onDestroy. The runnables check it once, before posting, so a request already in
	 * flight still finishes and signals the handler.
	 */
	private boolean isExit;
	/**
	 * Shows the progress dialog and then starts a new thread on every call; myHandler dismisses
	 * the dialog once the reply is handled.
	 */
	private void deleteOrder() {
		dialog = CustomProgressDialog.show(UnpaidSimpleOrderDetailActivity.this, "正在删除...", false, null);
		new Thread(deleteOrder).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// 291 follows a cancel request and 292 a delete request; both read the response field
			// set by the worker.
			switch (msg.what) {
			case 291:
				try {
					
					// An empty reply and a JSON parse failure both report status -3 through
					// NetUtil.showNetStatus, while a nonzero errcode is passed on as it is.
					if(!Utils.isEmpty(response)){
						
						json = new JSONObject(response);
						int errcode = Integer.parseInt(json.getString("errcode"));
						switch (errcode) {
							
						case 0:
							Utils.dialogDismiss(dialog);
							Toast.makeText(UnpaidSimpleOrderDetailActivity.this, "订单已取消", Toast.LENGTH_SHORT).show();
							// On success the screen closes right after the toast.
							finish();
							break;
						default:
							NetUtil.showNetStatus(UnpaidSimpleOrderDetailActivity.this, errcode);
							Utils.dialogDismiss(dialog);
							break;
						}
					}else{
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(UnpaidSimpleOrderDetailActivity.this, -3);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(UnpaidSimpleOrderDetailActivity.this, -3);
				}
				break;
			case 292:
				try {
					
					if(!Utils.isEmpty(response)){
						
						json = new JSONObject(response);
						int errcode = Integer.parseInt(json.getString("errcode"));
						switch (errcode) {
							
						case 0:
							Utils.dialogDismiss(dialog);
							Toast.makeText(UnpaidSimpleOrderDetailActivity.this, "订单已删除", Toast.LENGTH_SHORT).show();
							finish();
							break;
						default:
							NetUtil.showNetStatus(UnpaidSimpleOrderDetailActivity.this, errcode);
							Utils.dialogDismiss(dialog);
							break;

						}
					}else{
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(UnpaidSimpleOrderDetailActivity.this, -3);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(UnpaidSimpleOrderDetailActivity.this, -3);
				}
				break;
				
			}
		}
		
	};

	Runnable deleteOrder = new  Runnable(){

		@Override
		public void run() {
			// Skips the request entirely if the activity was destroyed before this thread got to
			// run.
			if (!isExit) {
				ArrayList<Param> params = new ArrayList<Param>();
				// The key value is what sets this request apart from the cancel request, which
				// otherwise sends the same order number and user id.
				Param p1 = new Param("key", "5008");
				Param p2 = new Param("orderno", orderNum);
				Param p3 = new Param("userid", instance.getLoginUserId());
				params.add(p1);
				params.add(p2);
				params.add(p3);
				HttpService service = HttpService.getInstance();
				// Blocking POST on this worker thread; the result reaches the main thread only
				// through the response field and message 292.
				response = service.httpPost("http://server.example/mob/", params);
				myHandler.sendEmptyMessage(292);
			}
		}};
		
		private void cancelOrder() {
			// Same flow as deleteOrder, but it runs the cancelOrder runnable, which ends with
			// message 291.
			dialog = CustomProgressDialog.show(UnpaidSimpleOrderDetailActivity.this, "正在取消...", false, null);
			new Thread(cancelOrder).start();
		}

		Runnable cancelOrder = new  Runnable(){

			@Override
			public void run() {
				if (!isExit) {
					ArrayList<Param> params = new ArrayList<Param>();
					Param p1 = new Param("key", "5002");
					Param p2 = new Param("orderno", orderNum);
					Param p3 = new Param("userid", instance.getLoginUserId());
					params.add(p1);
					params.add(p2);
					params.add(p3);
					
					HttpService service = HttpService.getInstance();
					response = service.httpPost("http://server.example/mob/", params);
					myHandler.sendEmptyMessage(291);
				}
			}};
		
		@Override
		protected void onDestroy() {
			// Dismisses any progress dialog still showing, then sets isExit so workers that have
			// not yet run skip their request.
			Utils.dialogDismiss(dialog);
			isExit = true;
			
			super.onDestroy();
		}
		

}
