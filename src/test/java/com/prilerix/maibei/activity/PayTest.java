package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.prilerix.maibei.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** PayActivity's Alipay path, opened for the unpaid order 201506010001 (458.9 元) from the unpaid list. */
public class PayTest extends ShopTestSupport {

	@Test
	public void alipayEndsAtThePaidOrUnpaidChoiceAndTheOrderStaysUnpaid() {
		MyOrderUnpaidActivity unpaidOrders = unpaidOrders();
		tap(row(list(unpaidOrders, R.id.lv_myorder_unpaid), "201506010001"), R.id.btn_item_order_unpaid_pay);
		PayActivity pay = follow(unpaidOrders, PayActivity.class);
		assertEquals("458.9元", text(pay, R.id.tv_pay_amount));
		// Alipay is the preselected way; the user says it is paid: the paid list does not hold it
		payAndAnswer(pay, "已支付");
		ListView paid = list(follow(pay, MyOrderPaidActivity.class), R.id.lv_myorder_paid);
		// Waiting for exactly two rows ensures the paid list has finished loading before the
		// order's absence is checked; checked earlier, an empty list would pass.
		waitUntil(() -> rows(paid) == 2);
		assertFalse(visibleTexts(paid).contains("201506010001"));

		// A second PayActivity built from the first one's intent pays the same order again, which
		// is possible because the order was left unpaid.
		PayActivity again = start(PayActivity.class, pay.getIntent());
		payAndAnswer(again, "未支付");
		ListView unpaid = list(follow(again, MyOrderUnpaidActivity.class), R.id.lv_myorder_unpaid);
		waitUntil(() -> rows(unpaid) > 0);
		// row throws when no row shows the text, so this call alone asserts that the order is back
		// in the unpaid list.
		row(unpaid, "201506010001");
	}

	@Test
	public void orderCancelledBeforeItIsPaidIsRefused() {
		MyOrderUnpaidActivity unpaidOrders = unpaidOrders();
		ListView orders = list(unpaidOrders, R.id.lv_myorder_unpaid);
		tap(row(orders, "201506010001"), R.id.btn_item_order_unpaid_pay);
		PayActivity pay = follow(unpaidOrders, PayActivity.class);
		// The order is cancelled from the list while its PayActivity is already open, so the pay
		// screen still holds the order as it was before.
		tap(row(orders, "201506010001"), R.id.btn_item_order_unpaid_cancel);
		confirm("您确定取消订单?\n订单取消后不可恢复");
		waitForToast("已取消");

		// Keeps the latest dialog so that, after paying, an unchanged value shows that no payment
		// question was opened.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(pay, R.id.btn_pay_pay);
		waitForToast("对不起，订单数据错误");
		// no question how the payment went
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void weChatPayStartsWhenTheAppIsInstalledUnderAnotherLabel() {
		// The package is registered before PayActivity opens, so the check made on paying sees it.
		installWeChat();
		PayActivity pay = payActivity();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) pay.findViewById(R.id.rg_pay)).check(R.id.rb_pay_wxpay);
		click(pay, R.id.btn_pay_pay);
		// no "not installed" notice; the prepay request is sent and its wait ends
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		// Reads PayActivity's private field dialog by reflection, so renaming that field breaks
		// this test.
		waitUntil(() -> !((Dialog) ReflectionHelpers.getField(pay, "dialog")).isShowing());
	}

	@Test
	public void prepayReplyThatIsNotJsonEndsTheWaitWithAMessage() throws Exception {
		installWeChat();
		PayActivity pay = payActivity();
		// One HTML reply is set up front and serves both payment attempts below.
		replyWith("<html>error</html>");
		click(pay, R.id.btn_pay_pay);
		waitForToast(BAD_REPLY);
		// Clears the Alipay attempt's toast so the second wait cannot pass on it.
		ShadowToast.reset();
		((RadioGroup) pay.findViewById(R.id.rg_pay)).check(R.id.rb_pay_wxpay);
		click(pay, R.id.btn_pay_pay);
		waitForToast(BAD_REPLY);
		assertFalse(((Dialog) ReflectionHelpers.getField(pay, "dialog")).isShowing());
	}

	@Test
	public void replyArrivingAfterThePayScreenIsClosedDoesNothing() throws Exception {
		// The screen is built through its own controller so the test can run pause, stop and
		// destroy itself; the intent comes from a PayActivity opened the usual way.
		ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, payActivity().getIntent()).setup();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(pay.get(), R.id.btn_pay_pay);
		// the reply is in, its message not yet handled, when the user leaves
		for (int i = 0; i < 500 && ReflectionHelpers.getField(pay.get(), "response") == null; i++) {
			Thread.sleep(10);
		}
		// Waits a further 100 ms without running the main looper, so the reply's message is queued
		// but not yet handled when the screen is destroyed.
		Thread.sleep(100);
		pay.pause().stop().destroy();
		// Ten rounds of a 20 ms sleep and idle(50) give any queued or late message the chance to
		// run after the destroy.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			idle(50);
		}
		// no question how the payment went on the closed screen
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** WeChat on a device whose language is not Chinese: its label is not 微信. */
	private static void installWeChat() {
		// Only the package name matches the app; the label is set through nonLocalizedLabel, so it
		// reads WeChat in every locale.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.tencent.mm";
		info.applicationInfo.nonLocalizedLabel = "WeChat";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Opens payment for the unpaid order 201506010001 from the unpaid list. */
	private static PayActivity payActivity() {
		MyOrderUnpaidActivity unpaidOrders = unpaidOrders();
		tap(row(list(unpaidOrders, R.id.lv_myorder_unpaid), "201506010001"), R.id.btn_item_order_unpaid_pay);
		return follow(unpaidOrders, PayActivity.class);
	}

	/** Signs in and opens the unpaid orders. */
	private static MyOrderUnpaidActivity unpaidOrders() {
		signIn();
		MyOrderUnpaidActivity unpaid = start(MyOrderUnpaidActivity.class);
		// Waits for the first page of orders, so row() has rows to scroll through.
		waitUntil(() -> rows(list(unpaid, R.id.lv_myorder_unpaid)) > 0);
		return unpaid;
	}

	/** Pays, waits for the dialog that asks how the payment went, and answers it. */
	private static void payAndAnswer(PayActivity pay, String answer) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(pay, R.id.btn_pay_pay);
		// Compares identity with the dialog from before the click: a newer dialog means the
		// payment question has appeared.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("请根据支付情况点击下方按钮", shadowOf(dialog).getMessage().toString());
		// 未支付 is on the positive button and 已支付 on the negative one; any other answer is mapped to
		// the negative button and then fails the text check below.
		int button = "未支付".equals(answer) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
		assertEquals(answer, dialog.getButton(button).getText().toString());
		dialog.getButton(button).performClick();
		// Runs the work the click posted, so the screen has started finishing before the check.
		idle(0);
		assertTrue(pay.isFinishing());
	}
}
