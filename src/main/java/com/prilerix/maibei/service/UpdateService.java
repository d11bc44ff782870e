/*
 * Downloads an installer package on a background thread while keeping one progress notification
 * current, then switches that notification to a finished or failed state. On success it launches
 * the system package installer. onStartCommand reads the two extras and builds the shared
 * NotificationManager and Notification.Builder, shows 0%, and starts the worker thread. download
 * reports through showProgress and showDone, which reuse the same builder and notification id, so
 * each update replaces the previous one. The service stops itself after either outcome.
 */
package com.prilerix.maibei.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.prilerix.maibei.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：下载新版安装包，在通知栏显示进度，下载完成后打开安装界面。
 * 由 UpdateUtil 启动，Key_App_Name 为应用名和版本号，Key_Down_Url 为安装包地址。
 */
public class UpdateService extends Service {

	/** 通知 id，MainActivity 退出时按此 id 取消通知 */
	private static final int NOTIFICATION_ID = R.layout.item_notification_update;

	/**
	 * Set in onStartCommand and then used both by the main thread and by the download thread
	 * through showProgress and showDone.
	 */
	private NotificationManager nm;
	private Notification.Builder builder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent there is no URL to fetch, so the service stops at once.
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		final String appName = intent.getStringExtra("Key_App_Name");
		final String downUrl = intent.getStringExtra("Key_Down_Url");
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		builder = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(appName)
				.setOngoing(true);
		// builder and nm must already be assigned here, because showProgress uses both; posting 0%
		// before the thread starts makes the notification appear immediately.
		showProgress(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				download(appName, downUrl);
			}
		}).start();
		// NOT_STICKY: if the process is killed mid-download, the service is not recreated, so an
		// interrupted download is simply dropped.
		return START_NOT_STICKY;
	}

	/**
	 * 下载安装包，成功后打开安装界面
	 */
	private void download(String appName, String downUrl) {
		// The app-specific external directory can be null when shared storage is unavailable; the
		// internal files directory is the fallback.
		File dir = getExternalFilesDir(null);
		if (dir == null) {
			dir = getFilesDir();
		}
		// The file is named from the app-name extra, so a later download under the same name
		// overwrites it.
		File apk = new File(dir, appName + ".apk");
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(downUrl).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			// getContentLength gives -1 when the server sends no length; the total > 0 test below
			// then skips every progress update until showDone.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			int len;
			long count = 0;
			int percent = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				count += len;
				// Posts only when the whole percentage rises, so there are at most 100
				// notifications instead of one per 8 KB chunk; e.g. 52,430 of 5,242,880 bytes
				// gives 5,243,000 / 5,242,880 = 1 and posts once; count is a long so count * 100
				// cannot overflow.
				if (total > 0 && count * 100 / total > percent) {
					percent = (int) (count * 100 / total);
					showProgress(percent);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			showDone("下载失败");
			stopSelf();
			return;
		}
		showDone("下载完成");
		Intent install = new Intent(Intent.ACTION_VIEW);
		// A file Uri with the package-archive MIME type routes the intent to the system installer.
		install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK is needed because the activity is started from a Service context rather than
		// from an Activity.
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(install);
		stopSelf();
	}

	/**
	 * 通知栏显示下载进度
	 */
	private void showProgress(int percent) {
		// A determinate bar with a maximum of 100 matches the 0..100 percent values computed in
		// download.
		builder.setContentText(percent + "%").setProgress(100, percent, false);
		nm.notify(NOTIFICATION_ID, builder.getNotification());
	}

	/**
	 * 通知栏显示下载结果
	 */
	private void showDone(String text) {
		// setProgress(0, 0, false) removes the bar, and setOngoing(false) lets the user dismiss
		// the final notification.
		builder.setContentText(text).setProgress(0, 0, false).setOngoing(false)
				.setSmallIcon(android.R.drawable.stat_sys_download_done);
		nm.notify(NOTIFICATION_ID, builder.getNotification());
	}
}
