/*
 * Shows a paid order received in the Intent under "order" and lets the user confirm receipt.
 * getData runs inside setData and copies the order into fields, which setData then writes to the
 * views before adding product rows. The confirm button asks for confirmation, then shows a
 * progress dialog and posts the order on a worker thread. The reply comes back through myHandler
 * on the main thread. Success here only shows a toast and finishes, without opening another
 * screen.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
 * 已付款单个产品订单详情
 *
 */
public class PaidSimpleOrderDetailActivity extends BaseActivity
{

	private TextView tvOrderNum, tvName, tvPhone, tvAddress, tvCarName, tvInvoice, tvDeliver, tvMessage;
	private TextView tvProductTotalPrice, tvExpressFee, tvTotalExpenses;
	private Button btnConfirm;

	private Order order;
	/**
	 * response is filled by the worker thread and consumed by myHandler; orderNum is what the
	 * worker sends.
	 */
	private String orderNum, name, phone, address, carName, response, invoice, deliver, message;
	private Double expressFee, totalPrice, productTotalPrice;
	private int deliverType, buyNum, modelId;
	private boolean isExit;
	private CustomProgressDialog dialog;
	private JSONObject json;
	private MyApplication instance;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paid_simple_order_detail);
		initParam();
		initView();
		// setData reads the intent's order via getData, so it depends on the views from initView
		// already being bound.
		setData();
	}

	private void initParam()
	{
		instance = MyApplication.getInstance();
	}

	private void initView()
	{
		tvOrderNum = (TextView)findViewById(R.id.tv_paid_simple_order_detail_ordernum);
		tvName = (TextView)findViewById(R.id.tv_paid_simple_order_detail_name);
		tvPhone = (TextView)findViewById(R.id.tv_paid_simple_order_detail_phone);
		tvAddress = (TextView)findViewById(R.id.tv_paid_simple_order_detail_address);
		tvCarName = (TextView)findViewById(R.id.tv_paid_simple_order_detail_mycar_name);
		tvInvoice = (TextView)findViewById(R.id.tv_paid_simple_order_detail_invoice);
		tvDeliver = (TextView)findViewById(R.id.tv_paid_simple_order_detail_deliver_name);
		tvMessage = (TextView)findViewById(R.id.tv_paid_simple_order_detail_message);
		tvProductTotalPrice = (TextView)findViewById(R.id.tv_paid_simple_order_detail_product_expenses);
		tvExpressFee = (TextView)findViewById(R.id.tv_paid_simple_order_detail_expressfee);
		tvTotalExpenses = (TextView)findViewById(R.id.tv_paid_simple_order_detail_total_expenses);
		btnConfirm = (Button)findViewById(R.id.btn_paid_simple_order_detail_confirm);
		btnConfirm.setOnClickListener(myClickListener);
	}

	private void setData()
	{
		getData();
		tvOrderNum.setText(orderNum);
		tvName.setText(name);
		tvPhone.setText(phone);
		tvAddress.setText(address);
		// Ids -1 and 0 are both treated as no car chosen.
		if (modelId == -1 || modelId == 0)
			tvCarName.setText("未选择");
		else
			tvCarName.setText(carName);

		if (Utils.isEmpty(invoice))
			tvInvoice.setText("不使用发票");
		else
			tvInvoice.setText(invoice);

		if (Utils.isEmpty(message))
			tvMessage.setText("无");
		else
			tvMessage.setText(message);

		// Fee, subtotal and total are appended to "元" via Double.toString, so 10.0 displays as
		// "10.0元".
		tvExpressFee.setText(expressFee + "元");
		tvDeliver.setText(deliver);
		tvProductTotalPrice.setText(productTotalPrice + "元");
		tvTotalExpenses.setText(totalPrice + "元");

		ArrayList<ProductAdaptation> productList = order.getProductList();
		int len = productList.size();

		// Rows are appended in list order; the last index gets true and all others false. A null
		// entry adds no row.
		for (int i = 0; i < len; i++)
		{
			ProductAdaptation pa = productList.get(i);
			if (pa != null)
			{
				if (i != productList.size() - 1)
				{
					Utils.addView(this, pa,
							(LinearLayout)findViewById(R.id.ll_paid_simple_order_detail_adaptation), 2,
							false);
				}
				else
				{
					Utils.addView(this, pa,
							(LinearLayout)findViewById(R.id.ll_paid_simple_order_detail_adaptation), 2, true);
				}
			}
		}
	}

	private void getData()
	{
		order = (Order)getIntent().getSerializableExtra("order");
		orderNum = order.getOrderNum();
		name = order.getName();
		phone = order.getPhone();
		address = order.getAddress();
		carName = order.getCarName();
		modelId = order.getModelId();
		totalPrice = order.getTotalPrice();
		expressFee = order.getExpressFee();
		buyNum = order.getBuyNum();
		// Subtracting the fee can leave binary noise, such as 0.19999999999999998 from 0.3 - 0.1.
		// Formatting to "######0.00" with US symbols gives "0.20", and parseDouble turns that into
		// 0.2.
		productTotalPrice = Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US)).format(totalPrice
				- expressFee));
		invoice = order.getInvoice();
		deliverType = order.getDeliveryType();
		// Any delivery type other than 0 is labelled as fast express.
		if (deliverType == 0)
			deliver = "普通快递";
		else
			deliver = "快速快递";
		message = order.getMessage();
	}

	View.OnClickListener myClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v == btnConfirm)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(PaidSimpleOrderDetailActivity.this)
						.setTitle("提示").setMessage("确认收货吗?").setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								// orderNum is re-read from order because the worker builds its
								// request from this field.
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
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 291:

					try
					{
						// Empty replies and unparsable JSON are both reported with -3 after the
						// progress dialog closes.
						if (!Utils.isEmpty(response))
						{
							json = new JSONObject(response);
							String errcode = json.getString("errcode");
							int err = Integer.parseInt(errcode);
							// Zero is success; every other parsed errcode is shown through
							// NetUtil.showNetStatus.
							switch (err)
							{
								case 0:
									Utils.dialogDismiss(dialog);
									Toast.makeText(PaidSimpleOrderDetailActivity.this, "已收货", Toast.LENGTH_SHORT).show();
									finish();
									break;
								default:
									NetUtil.showNetStatus(PaidSimpleOrderDetailActivity.this, err);
									Utils.dialogDismiss(dialog);
									break;
							}
						}
						else
						{
							Utils.dialogDismiss(dialog);
							NetUtil.showNetStatus(PaidSimpleOrderDetailActivity.this, -3);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(PaidSimpleOrderDetailActivity.this, -3);
					}
					break;
			}
		};
	};

	private void confirmOrder()
	{
		// The progress dialog is non-cancelable; myHandler or onDestroy closes it.
		dialog = CustomProgressDialog.show(this, "确认收货中...", false, null);
		new Thread(confirmOrder).start();
	}

	Runnable confirmOrder = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isExit)
			{
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "5004");
				Param param2 = new Param("orderno", orderNum);
				Param param3 = new Param("userid", instance.getLoginUserId());
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://shop.example/mob/", paramList);
				// The message is sent only after response is set, so the handler reads the
				// finished reply.
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		// Dismissing here keeps the progress dialog from outliving the activity; isExit stops a
		// worker that has not yet reached its check.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
