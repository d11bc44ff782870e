/*
 * Exercises the account screens end to end against the backend replacement. Each test types into
 * fields, clicks, waits for the reply through waitUntil, and checks toasts, button states, the
 * application's login state and the loginInfo preferences. Verification codes are read from the
 * screen's private field once the countdown shows. Some tests switch to a server with empty
 * replies after the first step, to check that dialogs close and buttons come back.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.util.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Register, log in, forgotten password, change password; the input rules they rest on. */
public class AccountTest extends AppTestSupport {

	/**
	 * The preferences the app keeps the signed-in user in; mode 0 is private.
	 */
	private static SharedPreferences loginInfo() {
		return MyApplication.getInstance().getSharedPreferences("loginInfo", 0);
	}

	/** Asks for a code and waits until the countdown runs; returns the code the SMS would bring. */
	private static String requestCode(Activity screen, int getCode, String field) {
		// The countdown text appears only after the code request succeeded, so the field holds the
		// code by then.
		click(screen, getCode);
		waitUntil(() -> text(screen, getCode).endsWith("s后重新获取验证码"));
		return ReflectionHelpers.getField(screen, field);
	}

	private static boolean dialogShown(Activity screen) {
		// Reads the screen's private progress dialog to check whether it is still showing.
		return ((Dialog) ReflectionHelpers.getField(screen, "dialog")).isShowing();
	}

	@Test
	public void registerWithCodeAndAgreementSignsIn() {
		RegActivity reg = start(RegActivity.class);
		// The agreement link opens UserAgreeActivity, whose visible text includes the agreement
		// title.
		click(reg, R.id.tv_reg_agreement);
		UserAgreeActivity agree = follow(reg, UserAgreeActivity.class);
		assertTrue(visibleTexts(agree.getWindow().getDecorView()).contains("用户协议"));

		type(reg, R.id.et_reg_phone, "13900001111");
		// The register screen keeps the code in idyCode2.
		String code = requestCode(reg, R.id.tv_reg_getidycode, "idyCode2");
		type(reg, R.id.et_reg_idycode, code);
		type(reg, R.id.et_reg_pwd, "abc123");
		// The register button is enabled once phone, code and password are filled in.
		assertTrue(reg.findViewById(R.id.btn_reg_nexs).isEnabled());
		click(reg, R.id.btn_reg_nexs);
		waitUntil(() -> MyApplication.getInstance().isLogin());

		assertEquals("注册成功", lastToast());
		assertEquals("13900001111", MyApplication.getInstance().getPhone());
		// The new user gets id 2, next after the demo user's id 1 seen in the login test.
		assertEquals("2", MyApplication.getInstance().getLoginUserId());
		assertEquals("2", loginInfo().getString("userId", null));
		// Registering signs the user in without storing the password.
		assertNull(loginInfo().getString("password", null));
		// Registration closes its screen and goes on to MainActivity.
		assertTrue(reg.isFinishing());
		follow(reg, MainActivity.class);
	}

	@Test
	public void registerRefusesBadPhoneTakenPhoneWrongCodeAndMissingAgreement() {
		RegActivity reg = start(RegActivity.class);
		// A ten-digit number is refused at once, without waiting for a reply.
		type(reg, R.id.et_reg_phone, "1390000111");
		click(reg, R.id.tv_reg_getidycode);
		assertEquals("请输入正确的手机号码", lastToast());

		type(reg, R.id.et_reg_phone, "13800138000");
		click(reg, R.id.tv_reg_getidycode);
		// The already registered number is refused by the server, and the code button goes back to
		// its idle text.
		waitUntil(() -> "对不起，该手机号已被注册".equals(lastToast()));
		assertEquals("获取验证码", text(reg, R.id.tv_reg_getidycode));

		type(reg, R.id.et_reg_phone, "13900001111");
		String code = requestCode(reg, R.id.tv_reg_getidycode, "idyCode2");
		type(reg, R.id.et_reg_pwd, "abc123");
		click(reg, R.id.btn_reg_nexs);
		// An empty code is refused at once, before the code and agreement checks that follow.
		assertEquals("验证码不能为空", lastToast());
		// Picks a code that surely differs from the real one.
		type(reg, R.id.et_reg_idycode, code.equals("000000") ? "000001" : "000000");
		click(reg, R.id.btn_reg_nexs);
		assertEquals("验证码错误", lastToast());
		type(reg, R.id.et_reg_idycode, code);
		// Clicking the checkbox unticks it, which shows it starts ticked; the refusal that follows
		// is about the agreement.
		reg.findViewById(R.id.cb_reg_agreement).performClick();
		click(reg, R.id.btn_reg_nexs);
		assertEquals("您还没有勾选用户协议", lastToast());
		assertFalse(MyApplication.getInstance().isLogin());
	}

	@Test
	public void loginKeepsUserInApplicationAndLoginInfo() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.edt_login_username, "13800138000");
		type(login, R.id.edt_login_pwd, "123456");
		click(login, R.id.btn_login_login);
		// Login closes its screen on success and starts MainActivity.
		waitUntil(() -> login.isFinishing());

		MyApplication app = MyApplication.getInstance();
		assertTrue(app.isLogin());
		assertEquals("1", app.getLoginUserId());
		assertEquals("13800138000", app.getPhone());
		assertEquals("小麦", app.getNickName());
		SharedPreferences sp = loginInfo();
		assertTrue(sp.getBoolean("isLogin", false));
		assertEquals("1", sp.getString("userId", null));
		assertEquals("13800138000", sp.getString("phone", null));
		// The password is not kept in loginInfo.
		assertNull(sp.getString("password", null));
		assertEquals("小麦", sp.getString("nickName", null));
		follow(login, MainActivity.class);

		// the next login screen offers the stored phone
		assertEquals("13800138000", text(start(LoginActivity.class), R.id.edt_login_username));
	}

	@Test
	public void loginRefusesWrongPasswordUnknownUserAndBadPhone() {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.edt_login_username, "13800138000");
		type(login, R.id.edt_login_pwd, "654321");
		click(login, R.id.btn_login_login);
		waitUntil(() -> "对不起，密码错误，请重新登陆".equals(lastToast()));
		// After a refused login, the button is usable again.
		assertTrue(login.findViewById(R.id.btn_login_login).isEnabled());

		type(login, R.id.edt_login_username, "13900009999");
		click(login, R.id.btn_login_login);
		waitUntil(() -> "对不起，账号不存在，请重新登陆".equals(lastToast()));

		// An empty phone and a number starting with 2 are refused at once, without waiting for a
		// reply.
		type(login, R.id.edt_login_username, "");
		click(login, R.id.btn_login_login);
		assertEquals("请输入手机号码", lastToast());
		type(login, R.id.edt_login_username, "23800138000");
		click(login, R.id.btn_login_login);
		assertEquals("请输入正确的手机号码", lastToast());

		// A password under 6 characters disables the button. A refused login never starts another
		// screen.
		type(login, R.id.edt_login_pwd, "12345");
		assertFalse(login.findViewById(R.id.btn_login_login).isEnabled());
		assertFalse(MyApplication.getInstance().isLogin());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsResetThenLogsIn() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.tv_login_forgetPwd);
		ForgetPwdActivity forget = follow(login, ForgetPwdActivity.class);
		type(forget, R.id.et_forgetpwd_phone, "13800138000");
		// ForgetPwdActivity keeps the code in returnIdyCode.
		String code = requestCode(forget, R.id.tv_forgetpwd_phone_getidycode, "returnIdyCode");
		type(forget, R.id.et_forgetpwd_idycode, code.equals("000000") ? "000001" : "000000");
		type(forget, R.id.et_forgetpwd_pwd, "newpwd1");
		click(forget, R.id.btn_forgetpwd_confirm);
		// A wrong code is refused at once, before any reset request.
		assertEquals("验证码错误", lastToast());

		type(forget, R.id.et_forgetpwd_idycode, code);
		click(forget, R.id.btn_forgetpwd_confirm);
		waitUntil(() -> forget.isFinishing());
		assertEquals("密码找回成功!", lastToast());

		// On success, the screen returns to LoginActivity with the phone filled in, and the new
		// password then works.
		LoginActivity again = follow(forget, LoginActivity.class);
		assertEquals("13800138000", text(again, R.id.edt_login_username));
		type(again, R.id.edt_login_pwd, "newpwd1");
		click(again, R.id.btn_login_login);
		waitUntil(() -> MyApplication.getInstance().isLogin());
	}

	@Test
	public void forgottenPasswordOfUnknownPhoneIsRefused() {
		ForgetPwdActivity forget = start(ForgetPwdActivity.class);
		type(forget, R.id.et_forgetpwd_phone, "13900009999");
		click(forget, R.id.tv_forgetpwd_phone_getidycode);
		waitUntil(() -> "对不起，没有该用户".equals(lastToast()));
		assertEquals("获取验证码", text(forget, R.id.tv_forgetpwd_phone_getidycode));
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() {
		signIn();
		SettingActivity setting = start(SettingActivity.class);
		click(setting, R.id.rl_setting_change);
		ModiPwdActivity modi = follow(setting, ModiPwdActivity.class);
		// The phone comes from the signed-in user.
		assertEquals("13800138000", text(modi, R.id.et_modifypwd_phone));

		type(modi, R.id.et_modifypwd_newpwd, "654321");
		// The checks run in order: empty old password, shorter than 6, same as the new one. Only
		// then does the server check the old password.
		type(modi, R.id.et_modifypwd_oldpwd, "");
		click(modi, R.id.btn_modifypwd_confirm);
		assertEquals("请输入密码", lastToast());
		type(modi, R.id.et_modifypwd_oldpwd, "12345");
		click(modi, R.id.btn_modifypwd_confirm);
		assertEquals("密码不能少于6位", lastToast());
		type(modi, R.id.et_modifypwd_oldpwd, "654321");
		click(modi, R.id.btn_modifypwd_confirm);
		assertEquals("原密码不能与新密码相同", lastToast());
		type(modi, R.id.et_modifypwd_oldpwd, "111111");
		click(modi, R.id.btn_modifypwd_confirm);
		// A wrong old password passes the screen's checks and is refused by the server.
		waitUntil(() -> "对不起，密码错误".equals(lastToast()));

		type(modi, R.id.et_modifypwd_oldpwd, "123456");
		click(modi, R.id.btn_modifypwd_confirm);
		waitUntil(() -> modi.isFinishing());
		assertEquals("密码修改成功,请重新登录!", lastToast());
		// After the change the user must log in again: the old password is refused and the new one
		// works.
		LoginActivity login = follow(modi, LoginActivity.class);
		assertEquals("13800138000", text(login, R.id.edt_login_username));
		type(login, R.id.edt_login_pwd, "123456");
		click(login, R.id.btn_login_login);
		waitUntil(() -> "对不起，密码错误，请重新登陆".equals(lastToast()));
		type(login, R.id.edt_login_pwd, "654321");
		click(login, R.id.btn_login_login);
		waitUntil(() -> login.isFinishing());
	}

	@Test
	public void emptyRepliesToRegisterCloseTheDialogAndRestoreTheCodeButton() throws Exception {
		RegActivity reg = start(RegActivity.class);
		type(reg, R.id.et_reg_phone, "13900001111");
		String code = requestCode(reg, R.id.tv_reg_getidycode, "idyCode2");
		// The code was fetched from the real backend; only the register request gets the empty
		// reply.
		replyWith("");
		type(reg, R.id.et_reg_idycode, code);
		type(reg, R.id.et_reg_pwd, "abc123");
		click(reg, R.id.btn_reg_nexs);
		waitUntil(() -> BAD_REPLY.equals(lastToast()));
		// An empty reply shows the generic network error and closes the progress dialog.
		assertFalse(dialogShown(reg));

		// A new screen asking for a code from the empty server gets its code button back.
		RegActivity again = start(RegActivity.class);
		type(again, R.id.et_reg_phone, "13900002222");
		click(again, R.id.tv_reg_getidycode);
		waitUntil(() -> "获取验证码".equals(text(again, R.id.tv_reg_getidycode)));
		assertFalse(MyApplication.getInstance().isLogin());
	}

	@Test
	public void registerScreenStopsWatchingSmsWhenDestroyed() {
		ActivityController<RegActivity> reg = Robolectric.buildActivity(RegActivity.class).setup();
		ContentResolver resolver = reg.get().getContentResolver();
		Uri sms = Uri.parse("content://sms/");
		// The screen registers one observer on the SMS content URI during setup and must remove it
		// on destroy.
		assertEquals(1, shadowOf(resolver).getContentObservers(sms).size());
		reg.pause().stop().destroy();
		assertTrue(shadowOf(resolver).getContentObservers(sms).isEmpty());
	}

	@Test
	public void emptyReplyToLoginRestoresTheButtonAndTellsTheUser() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		// Every request from here on gets an empty reply.
		replyWith("");
		type(login, R.id.edt_login_username, "13800138000");
		type(login, R.id.edt_login_pwd, "123456");
		click(login, R.id.btn_login_login);
		waitUntil(() -> BAD_REPLY.equals(lastToast()));
		assertFalse(dialogShown(login));
		assertTrue(login.findViewById(R.id.btn_login_login).isEnabled());
		// The login button is enabled again with its normal label.
		assertEquals("登录", text(login, R.id.btn_login_login));
	}

	@Test
	public void emptyRepliesToForgottenPasswordCloseTheDialogAndRestoreTheCodeButton() throws Exception {
		ForgetPwdActivity forget = start(ForgetPwdActivity.class);
		type(forget, R.id.et_forgetpwd_phone, "13800138000");
		String code = requestCode(forget, R.id.tv_forgetpwd_phone_getidycode, "returnIdyCode");
		replyWith("");
		type(forget, R.id.et_forgetpwd_idycode, code);
		type(forget, R.id.et_forgetpwd_pwd, "newpwd1");
		click(forget, R.id.btn_forgetpwd_confirm);
		waitUntil(() -> BAD_REPLY.equals(lastToast()));
		assertFalse(dialogShown(forget));

		ForgetPwdActivity again = start(ForgetPwdActivity.class);
		type(again, R.id.et_forgetpwd_phone, "13800138000");
		click(again, R.id.tv_forgetpwd_phone_getidycode);
		// The code button returns to its idle text after an empty reply.
		waitUntil(() -> "获取验证码".equals(text(again, R.id.tv_forgetpwd_phone_getidycode)));
	}
}
