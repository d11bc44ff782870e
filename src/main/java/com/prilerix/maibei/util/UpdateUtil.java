/*
 * Checks a server-hosted XML descriptor for a newer version on a background thread, then offers
 * the download on the Handler's thread. checkUpdate stores the caller's mode flag and progress
 * dialog and starts the checkUpdate Runnable. That Runnable fetches and parses the XML into
 * hashMap and compares its versionCode with the installed versionName, segment by segment. It then
 * posts one status code to myHandler, which dismisses the dialog, shows the update prompt or a
 * result toast, and records an "isUpdated" flag in ACache. hashMap and serverCode are written by
 * the worker thread and later read by the dialog's button listeners.
 */
package com.prilerix.maibei.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.prilerix.maibei.service.UpdateService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class UpdateUtil {
	// 更新版本的XML文件地址,包括版本号等信息的描述文件
	private String updateVersionXMLPath;

	/**
	 * Holds the parsed descriptor. The keys read are versionCode, isForcedUpdate, updateInfo and
	 * loadUrl.
	 */
	private HashMap<String, String> hashMap;
	private String serverCode;
	private CustomProgressDialog dialog;
	/**
	 * When this is 1, a result with no update, or a failed check, shows a toast and dismisses the
	 * dialog. Any other value keeps those two outcomes silent.
	 */
	private int from = 0;
	// 正常更新
	private static final int CANUPDATE = 3;
	// 强制更新
	private static final int FORCEDUPDATE = 2;
	// 无需更新
	private static final int CANNOTUPDATE = 4;
	// 不更新
	private static final int DONOTUPDATE = 5;
	// 检查失败
	private static final int CHECKFAILED = 6;

	private Context context;

	public UpdateUtil(String updateVersionXMLPath, Context context) {
		this.updateVersionXMLPath = updateVersionXMLPath;
		this.context = context;
	}

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates this
	 * object. Construct UpdateUtil on the main thread so the dialogs and toasts below run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 强制更新
			case FORCEDUPDATE:
				Utils.dialogDismiss(dialog);
				showUpdateVersionDialog("true");
				// The "isUpdated" flag is written only when an update is offered, forced or not,
				// and not when the version is current or the check failed.
				ACache aCache = ACache.get(context.getApplicationContext(), "json");
				aCache.put("isUpdated", "true");
				break;
			// 正常更新
			case CANUPDATE:
				Utils.dialogDismiss(dialog);
				showUpdateVersionDialog("false");
				ACache aCache1 = ACache.get(context.getApplicationContext(), "json");
				aCache1.put("isUpdated", "true");
				break;
			case CANNOTUPDATE:
				if (from == 1) {
					Toast.makeText(context, "已经是最新版本", Toast.LENGTH_SHORT).show();
					Utils.dialogDismiss(dialog);
				}
				break;
			case CHECKFAILED:
				if (from == 1) {
					NetUtil.showNetStatus(context, -1);
					Utils.dialogDismiss(dialog);
				}
				break;

			}
		}
	};

	/**
	 * Each call overwrites from and dialog and starts a new thread. The handler reads whatever
	 * values the latest call set.
	 */
	public void checkUpdate(int from, CustomProgressDialog dialog) {
		this.from = from;
		this.dialog = dialog;
		new Thread(checkUpdate).start();
	}

	Runnable checkUpdate = new Runnable() {
		@Override
		public void run() {
			String versionName = getVersionName(context);
			try {
				URL url = new URL(HttpService.resolve(updateVersionXMLPath));
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(5 * 1000);
				conn.setRequestMethod("GET");
				InputStream inputStream = conn.getInputStream();
				ParseXmlService service = new ParseXmlService();
				hashMap = service.parseXml(inputStream);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != hashMap && null != hashMap.get("versionCode")) {
				serverCode = hashMap.get("versionCode");
				String isForcedUpdate = hashMap.get("isForcedUpdate");
				String[] servercode = serverCode.split("\\.");
				String[] versionname = versionName.split("\\.");
				// 逐段比较版本号：先比长度，再按字符串比较
				int res = -1;
				int l = Math.min(servercode.length, versionname.length);
				for (int i = 0; i < l; i++) {
					res = servercode[i].length() - versionname[i].length();
					if (res == 0) {
						res = servercode[i].compareTo(versionname[i]);
					} else
						break;
					if (res != 0)
						break;
				}
				// When all shared segments match, the version with more segments is newer. For
				// "1.2.1" against "1.2", res becomes 3-2=1.
				if (res == 0) {
					res = servercode.length - versionname.length;
				}
				// Only a strictly newer server version is offered; an equal or older one gives
				// CANNOTUPDATE. A forced update needs isForcedUpdate to be exactly "true".
				if (res > 0) {
					if ("true".equals(isForcedUpdate))
						myHandler.sendEmptyMessage(FORCEDUPDATE);
					else
						myHandler.sendEmptyMessage(CANUPDATE);
				} else {
					myHandler.sendEmptyMessage(CANNOTUPDATE);
				}

			} else {
				myHandler.sendEmptyMessage(CHECKFAILED);
			}
		}
	};

	private void showUpdateVersionDialog(final String isForcedUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("更新提醒");
		builder.setMessage(hashMap.get("updateInfo"));
		// 对话框以外的区域是否可以取消
		builder.setCancelable(false);
		// 当点确定按钮时从服务器上下载新的apk
		builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(context, UpdateService.class);
				// The download is handed to UpdateService. It gets the app name with serverCode
				// appended and the loadUrl from the descriptor.
				intent.putExtra("Key_App_Name", "卖呗" + serverCode);
				intent.putExtra("Key_Down_Url", hashMap.get("loadUrl"));
				context.startService(intent);
			}
		});
		builder.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For a forced update, declining closes the whole app through MyApplication.exit.
				// For an optional update it only closes the dialog.
				if ("true".equals(isForcedUpdate)) {
					myHandler.sendEmptyMessage(DONOTUPDATE); // 不更新
					dialog.dismiss();
					MyApplication.getInstance().exit();
				} else {
					myHandler.sendEmptyMessage(DONOTUPDATE);
					dialog.dismiss();
				}
			}
		});

		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	// 获取版本号
	private String getVersionName(Context context) {
		// Stays null if the package lookup throws NameNotFoundException.
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	// 卸载程序
	public void uninstallAPK() {
		// Opens the system uninstall screen for the package named in this URI, not for context's
		// own package.
		Uri packageURI = Uri.parse("package:com.example.updateversion");
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		context.startActivity(uninstallIntent);
	}

}
