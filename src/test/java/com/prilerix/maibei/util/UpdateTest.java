/*
 * Drives the update check from two entry points. A MainActivity start shows an offer dialog whose
 * positive button starts UpdateService and then an install page. The Settings update row ends in
 * either the offer or a toast. checkFromSettings sets the version the package manager reports
 * before each click, so the part-by-part comparison can be tried with several app versions.
 * owner() walks a dialog's context back to its activity.
 */
package com.prilerix.maibei.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.MainActivity;
import com.prilerix.maibei.activity.SettingActivity;
import com.prilerix.maibei.service.UpdateService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestSupport {

	@Test
	public void homeTabOffersTheNewVersionWhichDownloadsAndInstalls() throws Exception {
		MainActivity main = start(MainActivity.class);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提醒", shadowOf(offer).getTitle().toString());
		assertEquals("新版本1.1.0：优化订单和门店页面，修复已知问题。", shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);

		Intent download = shadowOf(main).getNextStartedService();
		assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
		// Robolectric only records started services, so the test builds UpdateService from the
		// captured intent and runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("placeholder package 1.1.0\n",
				new String(Files.readAllBytes(Paths.get(install.getData().getPath())), StandardCharsets.UTF_8));
	}

	@Test
	public void homeTabChecksAgainOnlyAfterTheAppExits() {
		MainActivity first = start(MainActivity.class);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// a home tab created while the offer's flag stands skips the check
		MainActivity second = start(MainActivity.class);
		idle(1000);
		// Back twice exits and clears the flag: the next home tab checks again
		for (int i = 0; i < 2; i++) {
			second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		MainActivity third = start(MainActivity.class);
		waitUntil(() -> owner(ShadowAlertDialog.getLatestAlertDialog()) == third);
		// Two offers in all, from first and third: second never showed one.
		assertEquals(2, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
	}

	@Test
	public void settingsCheckComparesTheVersionPartByPart() {
		assertEquals("更新提醒", checkFromSettings("1.0.0"));
		assertEquals("已经是最新版本", checkFromSettings("1.1.0"));
		// Against 1.1.0, the shorter 1.1 still gets the offer, and 1.10.0 counts as newer because
		// 10 beats 1 as a number.
		assertEquals("更新提醒", checkFromSettings("1.1"));
		assertEquals("已经是最新版本", checkFromSettings("1.10.0"));
		assertEquals("已经是最新版本", checkFromSettings("2.0"));
	}

	@Test
	public void settingsCheckThatGetsNoVersionEndsItsWait() throws Exception {
		replyWith("");
		assertEquals("(-1,-1) 网络连接错误,请稍后重试", checkFromSettings("1.0.0"));
		// The latest dialog, the check's wait, must be closed even though the reply held no
		// version.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void settingsCheckThatGetsAPageWithoutAVersionEndsItsWait() throws Exception {
		replyWith("<html>error</html>");
		assertEquals("(-1,-1) 网络连接错误,请稍后重试", checkFromSettings("1.0.0"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Runs Settings' check for update as an app of that version; the offer's title or the toast. */
	private String checkFromSettings(String appVersion) {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's mutable package info makes the package manager report this versionName to
		// the app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = appVersion;
		SettingActivity setting = start(SettingActivity.class);
		// The toast count and the latest dialog are taken before the click, so the wait ends only
		// on a new toast or a new offer.
		int toasts = ShadowToast.shownToastCount();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(setting, R.id.rl_setting_update);
		waitUntil(() -> ShadowToast.shownToastCount() > toasts || ShadowAlertDialog.getLatestAlertDialog() != before);
		// If both came, the toast's text is returned.
		return ShadowToast.shownToastCount() > toasts ? lastToast()
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static Activity owner(Dialog dialog) {
		// A null dialog gives null; otherwise wrappers are unwrapped until an Activity is reached.
		Context context = dialog == null ? null : dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Activity) context;
	}
}
