/*
 * Settings screen that lets the user change the password, read the user agreement, call customer
 * service, check for a new version and log out. onCreate first caches the application singleton,
 * then binds five rows to one shared click listener, then hides the logout and change-password
 * rows when nobody is logged in and shows the installed version name. That order matters because
 * setData uses the views that initView looks up. The password and update rows act only when
 * NetUtil.netInfo reports a connection, and the contact and logout rows open confirmation dialogs.
 * Confirming logout clears the stored login data, opens MainActivity and finishes this screen.
 */
package com.prilerix.maibei.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.UpdateUtil;
import com.prilerix.maibei.util.Utils;

/**
 * 设置界面
 */
public class SettingActivity extends BaseActivity {
	/**
	 * Application singleton holding the logged-in user; deleteLocalData reads the user id from it
	 * before clearing it.
	 */
	private MyApplication instance;
	private RelativeLayout rlChangePwd;
	private RelativeLayout rlagree;
	private RelativeLayout rlphone;
	private RelativeLayout rlupdate;
	private TextView tvVersion;
	private RelativeLayout rlQuit;

	/**
	 * A new UpdateUtil is created on every check, replacing the previous one.
	 */
	private UpdateUtil updateVersionService;
	private CustomProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		// initView must run before setData, which changes the visibility of rows that initView
		// looks up.
		initParam();
		initView();
		setData();
	}

	/**
	 * 初始化值
	 */
	private void initParam() {
		instance = MyApplication.getInstance();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		rlChangePwd = (RelativeLayout) findViewById(R.id.rl_setting_change);
		rlagree = (RelativeLayout) findViewById(R.id.rl_setting_agree);
		rlphone = (RelativeLayout) findViewById(R.id.rl_setting_phone);
		rlupdate = (RelativeLayout) findViewById(R.id.rl_setting_update);
		tvVersion = (TextView) findViewById(R.id.tv_setting_version);
		rlQuit = (RelativeLayout) findViewById(R.id.rl_setting_quit);

		// One listener serves all rows and tells them apart by view id, so a new row needs both a
		// listener here and a case in the switch.
		rlChangePwd.setOnClickListener(myClickListener);
		rlagree.setOnClickListener(myClickListener);
		rlphone.setOnClickListener(myClickListener);
		rlupdate.setOnClickListener(myClickListener);
		rlQuit.setOnClickListener(myClickListener);
	}

	/**
	 * 点击监听器
	 */
	OnClickListener myClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			// 进入修改密码界面
			case R.id.rl_setting_change:
				// When netInfo returns false, this click does nothing further here.
				if (NetUtil.netInfo(getApplicationContext())) {
					Intent changeIntent = new Intent();
					changeIntent.setClass(SettingActivity.this, ModiPwdActivity.class);
					startActivity(changeIntent);
				}
				break;

			// 用户协议
			case R.id.rl_setting_agree:
				Intent agreeIntent = new Intent();
				agreeIntent.setClass(SettingActivity.this, UserAgreeActivity.class);
				startActivity(agreeIntent);
				break;

			// 联系客服
			case R.id.rl_setting_phone:
				Builder contactBuilder = new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage(
						"您即将拨打卖呗客服热线:\n" + getResources().getString(R.string.service_number));
				// The button setters return the same Builder, so the negative-button call can be
				// chained into create and show.
				setContactPositiveButton(contactBuilder);
				setContactNegativeButton(contactBuilder).create().show();
				break;

			// 检查新版本
			case R.id.rl_setting_update:
				if (NetUtil.netInfo(getApplicationContext())) {
					checkUpdate();
				}
				break;

			// 退出登录
			case R.id.rl_setting_quit:
				Builder quitBuilder = new AlertDialog.Builder(SettingActivity.this).setTitle("提示").setMessage("确定退出吗？");
				setQuitPositiveButton(quitBuilder);
				setQuitNegativeButton(quitBuilder).create().show();
				break;
			}
		}
	};

	/**
	 * 设置好当前的版本等信息
	 */
	private void setData() {

		// A logged-out user cannot change a password or log out, so both rows are removed from the
		// layout rather than disabled.
		if (!Utils.isLogin()) {
			rlQuit.setVisibility(View.GONE);
			rlChangePwd.setVisibility(View.GONE);
		}

		PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			String versionName = pi.versionName;
			tvVersion.setText("V" + versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检测最新版本信息
	 */
	private void checkUpdate() {
		updateVersionService = new UpdateUtil("http://api.example/version.xml", this);
		// The progress dialog is created here and passed straight into UpdateUtil together with
		// the argument 1.
		updateVersionService.checkUpdate(1, CustomProgressDialog.show(this, "正在检查更新...", true, null));
	}

	/**
	 * 设置退出的对话框确定按钮
	 * 
	 * @param builder
	 * @return
	 */
	private Builder setQuitPositiveButton(Builder builder) {
		return builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// deleteLocalData finishes this activity before the dialog is dismissed.
				deleteLocalData();
				dialog.dismiss();
			}
		});
	}

	/**
	 * 设置退出的对话框取消按钮
	 * 
	 * @param builder
	 * @return
	 */
	private Builder setQuitNegativeButton(Builder builder) {
		return builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	private Builder setContactPositiveButton(Builder builder) {
		return builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does
				// not place the call, so no call permission is needed.
				Uri uri = Uri.parse("tel:" + getResources().getString(R.string.service_number));
				Intent callPhone = new Intent(Intent.ACTION_DIAL);
				callPhone.setData(uri);
				startActivity(callPhone);
			}
		});
	}

	private Builder setContactNegativeButton(Builder builder) {
		return builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 删除本地记录的信息
	 */
	private void deleteLocalData() {
		SharedPreferences sp = Utils.getSP(getApplicationContext());
		// The portrait key is built from the current user id, so it must be read here, before
		// setUserId(null) below. Putting null for a key removes it from the preferences, and
		// commit writes the change before returning.
		sp.edit().putString("password", null).putString(instance.getLoginUserId() + "portrait", null).putString("nickName", null)
				.putString("userId", null).putBoolean("isLogin", false).commit();
		// The in-memory copy of the user is cleared as well, so Utils.isLogin and later screens
		// see the logged-out state without reloading the preferences.
		instance.setUserId(null);
		instance.setPhone(null);
		instance.setPwd(null);
		instance.setPortrait(null);
		instance.setNickName(null);
		instance.setLogin(false);
		Intent intent = new Intent(this, MainActivity.class);
		// MainActivity receives index 2 as an extra under the key "index".
		intent.putExtra("index", 2);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		Utils.dialogDismiss(dialog);
		super.onDestroy();
	}

}
