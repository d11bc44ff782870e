/*
 * Lets the user pick a feedback type from a drop-down list, enter text and send both to the server
 * with their phone number and user id. initParam creates the lists, initData fills them with five
 * fixed types, and initView wires the views, in that order, because each step uses what the one
 * before it made. Tapping the type row opens a popup list: a pick sets feedbackTypeId and the
 * label, and closing the popup resets the arrow icon. Tapping send checks the label, shows a
 * dialog and starts a worker thread, and the worker's reply comes back to myHandler as message
 * 0x123 and is read on the main thread.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.FeedbackPopupAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.FeedbackType;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyFocusListener;
import com.prilerix.maibei.util.MyTextWatcher;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 反馈界面
 */
public class FeedbackActivity extends BaseActivity {

	private LinearLayout llFeedbackType; // 反馈类型
	private TextView tvFeedBackType; // 显示反馈类型
	private ImageView ivArror; // 箭头
	private PopupWindow mPopWin; // 下拉菜单
	/**
	 * Stays 0 until a type is picked; the send check looks at the label text, not at this value.
	 */
	private int feedbackTypeId; // 反馈类型，1 爱车问题 2 功能改进 3 订单问题 4 界面问题 9 其他问题
	private String feedbackTypeName; // 反馈类型名称
	private EditText etContent; // 反馈内容
	private Button btnSend; // 发送
	private String response; // 服务致手机数据
	private String content; // 反馈内容
	/**
	 * Holds the parsed reply so the handler can read errcode from it.
	 */
	private JSONObject json; // json
	private boolean isExit; // 判断是否退出
	/**
	 * Source of the phone number and user id sent with the feedback.
	 */
	private MyApplication instance; // 全局变量

	private CustomProgressDialog dialog;// 自定义进度条Dialog
	private ArrayList<HashMap<String, Object>> itemList;
	/**
	 * The adapter's data source, so list positions map straight to indexes in this list.
	 */
	private ArrayList<FeedbackType> popupArray;// popup数据

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Every branch, including the parse failure, dismisses the dialog.
			case 0x123:// 成功
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						int errcode = Integer.parseInt(json.getString("errcode"));
						switch (errcode) {
						case 0:
							Utils.dialogDismiss(dialog);
							Toast.makeText(getApplicationContext(), "反馈已经提交，感谢您的支持", Toast.LENGTH_SHORT).show();
							// On success the screen closes after the toast.
							finish();
							break;

						default:
							NetUtil.showNetStatus(FeedbackActivity.this, errcode);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						// An empty reply is shown as status -3, the same as a reply that fails to
						// parse.
						NetUtil.showNetStatus(FeedbackActivity.this, -3);
						Utils.dialogDismiss(dialog);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					NetUtil.showNetStatus(FeedbackActivity.this, -3);
					Utils.dialogDismiss(dialog);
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
			// Both clickable views share this listener and are told apart by identity.
			if (v == btnSend) {// 发送反馈
				if (NetUtil.netInfo(getApplicationContext())) {
					content = etContent.getText().toString().trim();
					// A label that still shows the prompt or is blank means no type was picked, so
					// only a toast appears and nothing is sent. For example, a user who skips the
					// drop-down and types text gets the toast.
					if ("请选择反馈类型".equals(tvFeedBackType.getText().toString().trim())
							|| "".equals(tvFeedBackType.getText().toString().trim())) {
						Toast.makeText(FeedbackActivity.this, "请选择反馈类型", Toast.LENGTH_SHORT).show();
					} else {
						// A new dialog and thread start on each valid click.
						dialog = CustomProgressDialog.show(FeedbackActivity.this, "正在提交...", true, null);
						new Thread(sendFeedback).start();
					}

				}

			} else if (v == llFeedbackType) {// 显示反馈类型选择框
				showPopupWindow();
			}

		}
	};

	/* 子线程发送反馈 */
	Runnable sendFeedback = new Runnable() {

		@Override
		public void run() {
			// Set by onDestroy; a worker that has not started sends nothing once the screen is
			// gone.
			if (!isExit) {

				ArrayList<Param> params = new ArrayList<Param>();
				params.add(new Param("key", "1014"));
				// The text was trimmed in onClick, on the main thread, before the worker started.
				params.add(new Param("content", content));
				// Sent as a string, for example "9" for the last entry in the list.
				params.add(new Param("type", feedbackTypeId + ""));
				params.add(new Param("username", instance.getPhone()));
				params.add(new Param("userid", instance.getLoginUserId()));
				HttpService httpService = HttpService.getInstance();
				response = httpService.httpPost("http://server.example/mob/", params);
				myHandler.sendEmptyMessage(0x123);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		// initData needs the list created in initParam, and initView comes after both.
		initParam();
		initData();
		initView();
	}

	/** 实例化全局变量 **/
	private void initParam() {
		instance = MyApplication.getInstance();// 获取MyApp对象
		// 实例化
		popupArray = new ArrayList<FeedbackType>();
		itemList = new ArrayList<HashMap<String, Object>>();
	}

	/** 初始化数据 **/
	private void initData() {
		// Ids are 1, 2, 3, 4 and 9, in that display order; a pick at position 4 gives id 9.
		FeedbackType ft1 = new FeedbackType();
		ft1.setId(1);
		ft1.setName("爱车问题");
		popupArray.add(ft1);
		FeedbackType ft2 = new FeedbackType();
		ft2.setId(2);
		ft2.setName("功能改进");
		popupArray.add(ft2);
		FeedbackType ft3 = new FeedbackType();
		ft3.setId(3);
		ft3.setName("订单问题");
		popupArray.add(ft3);
		FeedbackType ft4 = new FeedbackType();
		ft4.setId(4);
		ft4.setName("界面问题");
		popupArray.add(ft4);
		FeedbackType ft5 = new FeedbackType();
		ft5.setId(9);
		ft5.setName("其他问题");
		popupArray.add(ft5);
	}

	/** 初始化视图 **/
	private void initView() {
		llFeedbackType = (LinearLayout) findViewById(R.id.ll_feedback_type);
		tvFeedBackType = (TextView) findViewById(R.id.tv_feedback_type);
		ivArror = (ImageView) findViewById(R.id.iv_feedback_arror);
		etContent = (EditText) findViewById(R.id.et_feedback_content);
		btnSend = (Button) findViewById(R.id.btn_feedback_send);

		etContent.addTextChangedListener(new MyTextWatcher(etContent, btnSend, 1));
		etContent.setOnFocusChangeListener(new MyFocusListener(etContent));
		llFeedbackType.setOnClickListener(myClickListener);
		btnSend.setOnClickListener(myClickListener);
		// The arrow starts pointing down; showPopupWindow turns it up, and myDismissListener turns
		// it back.
		ivArror.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.down_arror));

	}

	/** 显示下拉菜单选择反馈类型 **/
	@SuppressLint("InflateParams")
	private void showPopupWindow() {

		ivArror.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.up_arror));

		LinearLayout popLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_feedback, null);
		ListView lv = (ListView) popLayout.findViewById(R.id.lv_popup_feedback);
		lv.requestFocus();// 设置焦点
		// The key listener is on the list, because that view holds focus while the popup is open.
		lv.setOnKeyListener(myKeyListener);
		// 实例化PopupWindow
		mPopWin = new PopupWindow(popLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A non-null background is what lets touches outside the popup close it on older Android
		// versions.
		mPopWin.setBackgroundDrawable(new BitmapDrawable()); // 设置背景全透明
		mPopWin.setOutsideTouchable(true); // 点击弹窗外面，自动弹窗消失
		mPopWin.setOnDismissListener(myDismissListener);// 设置监听
		mPopWin.setAnimationStyle(R.style.PopupAnimation); // 设置动画效果
		// The popup opens below the type row, shifted 8 pixels right and 0 down.
		mPopWin.showAsDropDown(llFeedbackType, 8, 0); // 在反馈类型栏下方弹出，向右偏移8像素
		mPopWin.update();

		// 为item赋值
		for (int i = 0; i < popupArray.size(); i++) {
			HashMap<String, Object> items = new HashMap<String, Object>();
			items.put("name", popupArray.get(i));
			itemList.add(items);
		}
		// Built from popupArray, so position in onItemClick indexes the same list.
		FeedbackPopupAdapter adapter = new FeedbackPopupAdapter(this, R.layout.item_popup_feedback, popupArray);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				feedbackTypeName = popupArray.get(position).getName();
				feedbackTypeId = popupArray.get(position).getId();
				tvFeedBackType.setText(feedbackTypeName);
				// Dismissing calls myDismissListener, which restores the down arrow.
				mPopWin.dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Closes any open dialog before the window goes, then stops a worker that has not started.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}

	/** PopupWindow菜单响应函数 **/
	View.OnKeyListener myKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			switch (keyCode) {
			// The menu key closes the popup only while it is showing.
			case KeyEvent.KEYCODE_MENU:
				if (mPopWin != null && mPopWin.isShowing()) {
					mPopWin.dismiss();
				}
				break;
			default:
				break;
			}
			// Returns true for every key, so every key event that reaches the list ends here.
			return true;
		}
	};

	/** popupWindow消失监听函数 **/
	PopupWindow.OnDismissListener myDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			// Runs on every way the popup can close: a pick, an outside touch, Back or the menu
			// key.
			ivArror.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.down_arror));
		}
	};
}
