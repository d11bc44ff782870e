/*
 * Collects an overall star rating, three more star ratings and a text comment for an order passed
 * in by intent, then posts them to the server and reports the result. onCreate runs initParam,
 * initView and getData, so the shared application object, the views and the order are ready before
 * any click. A click runs getMessage to copy the widget values into fields, then sendMessage shows
 * a progress dialog and starts a worker thread. The worker stores the reply in response and sends
 * message 0x123, and myHandler reads that reply on the main thread.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyFocusListener;
import com.prilerix.maibei.util.MyTextWatcher;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部订单评价界面
 */
public class EvaluateOrderActivity extends BaseActivity {

	private Button btnConfirm; // 提交按钮
	private EditText etContent; // 评价内容编辑框
	private RatingBar rbRankStar; // 总体条
	private RatingBar rbStar1, rbStar2, rbStar3; // 环境、服务、技术1..2..3
	private MyApplication instance; // 全局变量
	/**
	 * Written by the worker thread before it sends 0x123, so the handler always reads the reply to
	 * the latest request.
	 */
	private String response; // 服务致手机数据
	private String content, goodsId; // 内容 商品编号
	/**
	 * Filled by getMessage; each rating is cut to a whole number, so 3.5 stars are sent as 3.
	 */
	private int rankStar, environStar, servStar, techStar; // 星
	/**
	 * Set in onDestroy and checked only when the worker starts, so a request already under way
	 * still posts its reply.
	 */
	private boolean isExit; // 判断是否退出
	private CustomProgressDialog dialog;
	private Order order; // 订单

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x123:
				// Dismissed before parsing, so the dialog closes on every outcome.
				Utils.dialogDismiss(dialog);
				if (!Utils.isEmpty(response)) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						// 获取errcode
						int errcode = Integer.parseInt(jsonObject.getString("errcode"));
						switch (errcode) {
						// On success the order list opens and this screen finishes, so Back does
						// not return to a form that has already been sent.
						case 0: // 评价成功
							Toast.makeText(EvaluateOrderActivity.this, "已评价", Toast.LENGTH_SHORT).show();
							// 评价后，跳转
							Intent intent = new Intent(EvaluateOrderActivity.this, MyOrderAllActivity.class);
							startActivity(intent);
							finish();
							break;
						default:
							// Any nonzero errcode is passed unchanged to NetUtil.showNetStatus to
							// be shown to the user.
							NetUtil.showNetStatus(EvaluateOrderActivity.this, errcode);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// -3 covers both a reply that is not valid JSON and an empty reply.
						NetUtil.showNetStatus(EvaluateOrderActivity.this, -3);
					}
				} else {
					NetUtil.showNetStatus(EvaluateOrderActivity.this, -3);
				}

				break;

			default:
				break;
			}
		};
	};

	/* 点击事件 */
	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_evaluate_order_confirm: // 提交
				// With no network nothing is read or sent, and no dialog appears.
				if (NetUtil.netInfo(getApplicationContext())) {
					// Must run before sendMessage, because the worker reads the fields it sets.
					getMessage();
					sendMessage();
				}
				break;
			default:
				break;
			}
		}
	};

	/* 子线程发送 */
	Runnable sendMessage = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> params = new ArrayList<Param>();
				params.add(new Param("key", "5005"));
				params.add(new Param("orderno", order.getOrderNum()));
				params.add(new Param("userid", instance.getLoginUserId()));
				// Concatenating with "" turns a null content into the text "null".
				params.add(new Param("comment", content + ""));
				params.add(new Param("goodsid", goodsId));
				params.add(new Param("rankstar", rankStar + ""));
				params.add(new Param("environstar", environStar + ""));
				params.add(new Param("servstar", servStar + ""));
				params.add(new Param("techstar", techStar + ""));

				HttpService httpService = HttpService.getInstance();
				// Blocking call, which is why it runs off the main thread.
				response = httpService.httpPost("http://server.example/mob/", params);
				myHandler.sendEmptyMessage(0x123);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluate_order);

		initParam();
		initView();
		// The order must be loaded here, because getMessage and the worker both dereference it.
		getData();

	}

	/** 实例化全局应用 **/
	private void initParam() {
		instance = MyApplication.getInstance();// 获取MyApp对象
	}

	/** 初始化视图 **/
	private void initView() {
		rbRankStar = (RatingBar) findViewById(R.id.rb_evaluate_order_goodsstar);
		rbStar1 = (RatingBar) findViewById(R.id.rb_evaluate_order_star1);
		rbStar2 = (RatingBar) findViewById(R.id.rb_evaluate_order_star2);
		rbStar3 = (RatingBar) findViewById(R.id.rb_evaluate_order_star3);
		etContent = (EditText) findViewById(R.id.et_evaluate_order_content);
		btnConfirm = (Button) findViewById(R.id.btn_evaluate_order_confirm);
		// 设置监听
		etContent.setOnFocusChangeListener(new MyFocusListener(etContent));
		etContent.addTextChangedListener(new MyTextWatcher(etContent, btnConfirm, 1));
		btnConfirm.setOnClickListener(myClickListener);
	}

	/** 获取传过来的订单 **/
	private void getData() {
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// The caller must put a serializable Order under the key "order".
		order = (Order) b.getSerializable("order");
	}

	/** 评价内容 **/
	private void getMessage() {
		rankStar = (int) rbRankStar.getRating(); // 总体评星
		environStar = (int) rbStar1.getRating(); // 环境评星
		servStar = (int) rbStar2.getRating(); // 服务评星
		techStar = (int) rbStar3.getRating(); // 技术评星
		goodsId = order.getProductId(); // 商品编号
		content = Utils.getText(etContent); // 评论内容
	}

	/** 子线程发送数据 **/
	private void sendMessage() {
		dialog = CustomProgressDialog.show(this, "正在提交评价...", false, null);
		// Each confirm click starts a new thread.
		new Thread(sendMessage).start();// 启动子线程
	}

	/** 销毁 **/
	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the window goes away, then sets isExit so a worker that has
		// not yet started posting sends nothing.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
