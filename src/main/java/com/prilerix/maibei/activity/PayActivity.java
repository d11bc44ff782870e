/*
 * Lets the user pay for an order handed in through the launching Intent, by Alipay or WeChat as
 * chosen in a radio group. Pressing pay shows a progress dialog and starts a background thread
 * that posts the order number to the server. That thread stores the reply in the shared response
 * field and signals the main-thread handler with 292 for Alipay or 291 for WeChat. When errcode is
 * 0, the handler either signs an Alipay order and runs PayTask on another thread, or signs a
 * WeChat PayReq with the returned prepay id and sends it. After Alipay returns, a dialog asks the
 * user whether they paid and opens the matching order list.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.AliPayUtil;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.util.WeChatPayUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @package com.prilerix.maibei.activity
 * @Description 支付页面
 */
public class PayActivity extends BaseActivity {

	private TextView tvTotalPrice;
	private RadioGroup rgPay;
	private Button btnPay;

	/**
	 * 0 selects Alipay and 1 selects WeChat; only myListener changes it, and it starts at 0, so
	 * Alipay is used if no radio button was ever toggled.
	 */
	private int payment = 0; // 不同的支付方式

	/**
	 * Set only in onDestroy; both request runnables and the handler check it, so work that
	 * finishes after the screen closes is dropped.
	 */
	private boolean isExit;

	private IWXAPI msgApi;
	/**
	 * Written by whichever request thread ran last, just before it posts 291 or 292, and read by
	 * the handler that handles that message; both payment paths share this one field.
	 */
	private String response;
	private MyApplication instance;
	private Double totalPrice;
	private String productName;
	private String orderNum;
	private Order order;
	private String orderInfo;

	private static final int SDK_PAY_FLAG = 1;
	private CustomProgressDialog dialog; // 正在支付的dialog
	private JSONObject json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);

		// initView must run before setData, because setData writes into tvTotalPrice.
		initParam();
		initView();
		setData();
	}

	/**
	 * @method 初始化全局变量
	 */
	private void initParam() {
		instance = MyApplication.getInstance();

		msgApi = WXAPIFactory.createWXAPI(this, null);
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
	}

	/**
	 * @method 初始化控件
	 */
	private void initView() {
		tvTotalPrice = (TextView) findViewById(R.id.tv_pay_amount);
		rgPay = (RadioGroup) findViewById(R.id.rg_pay);
		btnPay = (Button) findViewById(R.id.btn_pay_pay);

		rgPay.setOnCheckedChangeListener(myListener);

		btnPay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no network nothing happens at all: no dialog and no message.
				if (NetUtil.netInfo(getApplicationContext())) {

					// 阿里支付
					if (payment == 0) {
						dialog = CustomProgressDialog.show(PayActivity.this,
								"正在支付...", false, null);

						// The server call runs off the main thread; its reply comes back to
						// myHandler as message 292.
						new Thread(checkOrder).start();
					}
					// 微信支付
					else if (payment == 1) {

						// The check comes before the progress dialog, so the user gets a plain
						// alert and no dialog is left spinning when WeChat is absent.
						if (isWexinInstalled()) {
							dialog = CustomProgressDialog.show(PayActivity.this,
									"正在支付...", false, null);

							new Thread(genPrepayId).start();
						} else {
							AlertDialog.Builder payBuilder = new AlertDialog.Builder(
									PayActivity.this)
									.setTitle(getString(R.string.tips))
									.setMessage(
											"您还未安装微信，请安装之后再使用微信支付。");
							setPayPositiveButton(payBuilder).create().show();
						}

					}
				}
			}
		});
	}

	/**
	 * @method 设置数据
	 */
	private void setData() {
		// The launching Intent must carry a serializable Order under "order", since the next lines
		// read its fields directly.
		order = (Order) getIntent().getSerializableExtra("order");

		totalPrice = order.getTotalPrice();
		orderNum = order.getOrderNum();
		productName = order.getProductName();

		// A Double total such as 12.5 is shown as "12.5元".
		tvTotalPrice.setText(totalPrice + "元");
	}

	/**
	 * @method 微信支付
	 * @param wxPrepayId
	 */
	private void wxPay(String wxPrepayId) {
		PayReq req = new PayReq();
		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = "YOUR_WECHAT_PARTNER_ID";
		req.prepayId = wxPrepayId;
		req.packageValue = "Sign=WXPay";
		req.nonceStr = WeChatPayUtil.genNonceStr();
		req.timeStamp = String.valueOf(WeChatPayUtil.genTimeStamp());
		// The sign parameters are added in ascending key order (appid, noncestr, package,
		// partnerid, prepayid, timestamp), and genAppSign receives them in that order.
		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
		req.sign = WeChatPayUtil.genAppSign(signParams);

		// The request is handed to the WeChat app; nothing in this class receives the payment
		// outcome.
		msgApi.sendReq(req);

	}

	/**
	 * @method 阿里支付
	 */
	private void aliPay() {
		String subject = productName;
		String body = "购买" + productName;
		String price = String.valueOf(totalPrice);

		// The price comes from String.valueOf on the Double, so 12.5 becomes "12.5".
		orderInfo = AliPayUtil.getOrderInfo(orderNum, subject, body, price); // 订单信息
		String sign = AliPayUtil.sign(orderInfo);
		try {
			// The signature is URL-encoded before it goes into payInfo; if encoding fails, the
			// catch only logs and the unencoded signature is used.
			sign = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The result has the form orderInfo&sign="<encoded sign>"& followed by the sign-type
		// fragment.
		final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
				+ AliPayUtil.getSignType();

		// 创建一个线程执行支付
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// The payment runs on its own thread, and the result string is sent to the handler
				// as msg.obj under SDK_PAY_FLAG.
				PayTask alipay = new PayTask(PayActivity.this);

				String result = alipay.pay(payInfo);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				myHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * 判断用户是否安装了微信客户端
	 */
	private boolean isWexinInstalled() {

		boolean isInstalled = false;

		PackageManager packageManager = getPackageManager();// 获取packagemanager
		// Scans every installed package for the name com.tencent.mm and stops at the first match.
		List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息

		for (int i = 0; i < pinfo.size(); i++) {
			PackageInfo packageInfo = pinfo.get(i);
			if ("com.tencent.mm".equals(packageInfo.packageName)) { // 按包名判断
				isInstalled = true;
				break;
			}
		}

		return isInstalled;
	}

	// 生成prepayid
	Runnable genPrepayId = new Runnable() {

		@Override
		public void run() {
			// isExit is checked only when the thread starts; the handler checks it again before
			// using the reply.
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "wxprepay");
				// Unlike the Alipay request, the WeChat prepay request also sends the logged-in
				// user id.
				Param param2 = new Param("userid", instance.getLoginUserId());
				Param param3 = new Param("orderno", orderNum);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService service = HttpService.getInstance();

				response = service.httpPost("https://server.example/mob/", paramList);

				// 291 tells the handler to read response as a WeChat prepay reply.
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	/**
	 * @method 请求阿里支付预处理，准备支付
	 */
	Runnable checkOrder = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "aliprepay");
				Param param2 = new Param("orderno", orderNum);
				paramList.add(param1);
				paramList.add(param2);
				HttpService service = HttpService.getInstance();

				response = service.httpPost("https://server.example/mob/", paramList);

				myHandler.sendEmptyMessage(292);
			}
		}
	};

	/**
	 * @Title myHandler
	 * @Description a message handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after onDestroy are ignored, so no dialog or payment starts on
			// a closed screen.
			if (isExit) {
				return;
			}
			switch (msg.what) {
			case SDK_PAY_FLAG: {

				// The Alipay result string in msg.obj is not read; the user reports the outcome in
				// the dialog.
				Utils.dialogDismiss(dialog);

				showPayResultDialog();

				break;
			}
			case 291:
				try {
					json = new JSONObject(response);
					// errcode arrives as a string and is parsed to an int; 0 means success, any
					// other value goes to NetUtil.showNetStatus, and a JSON error is reported as
					// -3.
					int err = Integer.parseInt(json.getString("errcode"));
					switch (err) {
					case 0: // 请求成功，返回正确的数据
						Utils.dialogDismiss(dialog);

						json = json.getJSONObject("data");
						if (json != null) {
							String wxPrepayId = json.getString("prepayid");

							wxPay(wxPrepayId);
						}
						break;
					default:
						NetUtil.showNetStatus(PayActivity.this, err);
						Utils.dialogDismiss(dialog);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(PayActivity.this, -3);
				}
				break;
			// 生成阿里支付订单
			case 292:
				try {
					// The dialog is dismissed before parsing here, because on success aliPay hands
					// control to the Alipay SDK.
					Utils.dialogDismiss(dialog);

					json = new JSONObject(response);
					int err = Integer.parseInt(json.getString("errcode"));
					switch (err) {
					case 0:
						aliPay();
						break;
					default:
						NetUtil.showNetStatus(PayActivity.this, err);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					NetUtil.showNetStatus(PayActivity.this, -3);
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * @Title myListener
	 * @method 设置 rg 的监听
	 */
	RadioGroup.OnCheckedChangeListener myListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other id leaves payment unchanged.
			switch (checkedId) {
			case R.id.rb_pay_alipay:
				payment = 0;
				break;
			case R.id.rb_pay_wxpay:
				payment = 1;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * @method 显示支付结果对话框
	 */
	private void showPayResultDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("请根据支付情况点击下方按钮");
		// The dialog cannot be cancelled, so the user must pick one of the two buttons. "未支付"
		// opens MyOrderUnpaidActivity, "已支付" opens MyOrderPaidActivity, and both finish this
		// screen.
		builder.setCancelable(false);
		setPositiveButton(builder);
		setNegativeButton(builder).create().show();
	}

	/**
	 * @method 未支付，按钮
	 */
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		builder.setPositiveButton("未支付", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent(PayActivity.this,
						MyOrderUnpaidActivity.class);
				startActivity(intent);
				finish();
			}
		});

		return builder;
	}

	/**
	 * @method 已支付，按钮
	 */
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		builder.setNegativeButton("已支付", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				Intent intent = new Intent();
				intent.setClass(PayActivity.this, MyOrderPaidActivity.class);
				startActivity(intent);
				finish();
			}
		});

		return builder;

	}

	/**
	 * @method 提示框确定按钮
	 */
	private AlertDialog.Builder setPayPositiveButton(
			AlertDialog.Builder builder) {
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return builder;
	}

	@Override
	protected void onDestroy() {
		// The flag is set first, so threads and handler messages still pending see the screen as
		// closed.
		isExit = true;
		Utils.dialogDismiss(dialog);
		super.onDestroy();
	}

}
