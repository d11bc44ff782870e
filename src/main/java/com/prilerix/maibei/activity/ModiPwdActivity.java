/*
 * Lets the user change their password by entering the phone number (prefilled from MyApplication),
 * the old password and a new one. A click on the confirm button checks the three fields on the UI
 * thread, shows a progress dialog and starts a worker thread. That thread posts the fields to the
 * server, stores the reply in response and posts message 291. The handler then parses errcode on
 * the UI thread. On success it opens LoginActivity with the phone filled in and closes this
 * screen; isExit, set in onDestroy, stops a worker that has not yet sent its request.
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
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CheckText;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyTextWatcher;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码（通过输入原密码）
 */
public class ModiPwdActivity extends BaseActivity {

	/**
	 * Raw server reply: the worker thread writes it before posting 291, and the handler reads it
	 * after.
	 */
	protected String response;
	protected JSONObject json;
	private CustomProgressDialog dialog;
	private String phone, oldPwd, newPwd;
	private EditText etPhone, etOldpwd, etNewpwd;
	private Button btnConfirm;
	private boolean isExit;

	@SuppressLint("HandlerLeak")
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int err;
			switch (msg.what) {
			// The dialog is dismissed first, so the spinner goes away even when the reply is empty
			// or cannot be parsed.
			case 291:
				try {
					Utils.dialogDismiss(dialog);
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						// errcode arrives as a string and is parsed to int; 0 is success, and any
						// other value goes to NetUtil.showNetStatus to tell the user.
						err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							Toast.makeText(ModiPwdActivity.this, "密码修改成功,请重新登录!",
									Toast.LENGTH_SHORT).show();
							Intent i = new Intent(ModiPwdActivity.this,
									LoginActivity.class);
							i.putExtra("userName", phone);
							startActivity(i);
							finish();
							break;
						default:
							NetUtil.showNetStatus(ModiPwdActivity.this, err);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 按钮点击事件
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the confirm button acts, and only while NetUtil.netInfo reports a connection.
			// getMessage also copies the fields into phone, oldPwd and newPwd, which the worker
			// reads, so it must run before the thread starts.
			if (v == btnConfirm && NetUtil.netInfo(getApplicationContext())) {
				if (getMessage()) {
					dialog = CustomProgressDialog.show(ModiPwdActivity.this,
							"正在修改...", false, null);
					new Thread(sendMessage).start();
				}
			}
		}
	};
	
	/**
	 * 修改密码的线程
	 */
	Runnable sendMessage = new Runnable() {
		@Override
		public void run() {
			// isExit is checked once, before the request, so a thread already past this point
			// still posts 291.
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param_1 = new Param("key", "1003");
				Param param_2 = new Param("username", phone);
				Param param_3 = new Param("oldpass", oldPwd);
				Param param_4 = new Param("newpass", newPwd);
				paramList.add(param_1);
				paramList.add(param_2);
				paramList.add(param_3);
				paramList.add(param_4);
				HttpService http = HttpService.getInstance();
				// Blocking POST on the worker thread, sending request key 1003 with the username
				// and both passwords as form parameters.
				response = http.httpPost("https://api.example/mob/", paramList);
				mHandler.sendEmptyMessage(291);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modi_pwd);
		initView();
	}

	private void initView() {
		etPhone = (EditText) findViewById(R.id.et_modifypwd_phone);
		etOldpwd = (EditText) findViewById(R.id.et_modifypwd_oldpwd);
		etNewpwd = (EditText) findViewById(R.id.et_modifypwd_newpwd);
		btnConfirm = (Button) findViewById(R.id.btn_modifypwd_confirm);

		etNewpwd.addTextChangedListener(new MyTextWatcher(etNewpwd,
				btnConfirm, 6));
		btnConfirm.setOnClickListener(myClickListener);

		etPhone.setText(MyApplication.getInstance().getPhone());
		// The phone is already filled in, so focus starts on the old password.
		etOldpwd.requestFocus();
	}

	/**
	 * @return 检查信息的可行性
	 */
	private boolean getMessage() {
		// Fields are trimmed before checking. All three CheckText checks must pass and the
		// passwords must differ; for example, old "abc123" with new "abc123" shows a toast and
		// returns false.
		boolean result = false;
		phone = etPhone.getText().toString().trim();
		oldPwd = etOldpwd.getText().toString().trim();
		newPwd = etNewpwd.getText().toString().trim();
		if (CheckText.checkPhone(this, phone)
				&& CheckText.checkPwd(this, oldPwd)
				&& CheckText.checkPwd(this, newPwd)) {
			if (!oldPwd.equals(newPwd)) {
				result = true;
			} else {
				Toast.makeText(this, "原密码不能与新密码相同", Toast.LENGTH_SHORT).show();
			}
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		// Dismisses any open progress dialog and marks the screen as gone for pending workers.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
