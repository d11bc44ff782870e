/*
 * Drives the settings screen through Robolectric: signing out, dialing the service number, opening
 * the agreement and checking for an update. Each test starts the screen through the shared support
 * helpers and taps a row. It then reads the dialog Robolectric recorded last and presses its
 * positive button. idle(0) then runs the main looper so that the button's handler, and any
 * activity start it queues, take effect before the assertions.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.util.MyApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings - log out, service phone, update check, agreement. */
public class SettingTest extends AppTestSupport {

	@Test
	public void logOutClearsTheUserAndReturnsToMineTab() {
		// Signing in first makes the log-out row appear; the second half of the test checks that
		// it is hidden once the user is signed out.
		signIn();
		SettingActivity setting = start(SettingActivity.class);
		click(setting, R.id.rl_setting_quit);
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出吗？", shadowOf(quit).getMessage().toString());
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the positive button's handler run before the stored login state is read.
		idle(0);

		MyApplication app = MyApplication.getInstance();
		assertFalse(app.isLogin());
		assertNull(app.getLoginUserId());
		// The default true means this passes only when isLogin is stored as false; a removed key
		// would read true and fail.
		assertFalse(app.getSharedPreferences("loginInfo", 0).getBoolean("isLogin", true));
		// Passes when userId is removed or stored as null.
		assertNull(app.getSharedPreferences("loginInfo", 0).getString("userId", null));
		assertTrue(setting.isFinishing());
		// Index 2 is the tab MainActivity is told to show; the default 0 keeps a missing extra
		// from passing.
		assertEquals(2, follow(setting, MainActivity.class).getIntent().getIntExtra("index", 0));

		// signed out, the screen offers neither log out nor password change
		SettingActivity again = start(SettingActivity.class);
		assertEquals(View.GONE, again.findViewById(R.id.rl_setting_quit).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.rl_setting_change).getVisibility());
	}

	@Test
	public void servicePhoneDialsAndAgreementOpens() {
		SettingActivity setting = start(SettingActivity.class);
		assertEquals("V1.0.0", text(setting, R.id.tv_setting_version));
		click(setting, R.id.rl_setting_phone);
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(call).getMessage().toString().endsWith("4008001234"));
		call.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent dial = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008001234", dial.getDataString());

		click(setting, R.id.rl_setting_agree);
		follow(setting, UserAgreeActivity.class);
	}

	@Test
	public void updateCheckShowsTheNewerVersion() {
		SettingActivity setting = start(SettingActivity.class);
		click(setting, R.id.rl_setting_update);
		// The update check answers asynchronously, so the test polls until a dialog exists instead
		// of reading it right after the click.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提醒", shadowOf(update).getTitle().toString());
		assertTrue(shadowOf(update).getMessage().toString().startsWith("新版本1.1.0"));
	}
}
