package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.prilerix.maibei.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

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
		waitUntil(() -> rows(paid) == 2);
		assertFalse(visibleTexts(paid).contains("201506010001"));

		PayActivity again = start(PayActivity.class, pay.getIntent());
		payAndAnswer(again, "未支付");
		ListView unpaid = list(follow(again, MyOrderUnpaidActivity.class), R.id.lv_myorder_unpaid);
		waitUntil(() -> rows(unpaid) > 0);
		row(unpaid, "201506010001");
	}

	@Test
	public void orderCancelledBeforeItIsPaidIsRefused() {
		MyOrderUnpaidActivity unpaidOrders = unpaidOrders();
		ListView orders = list(unpaidOrders, R.id.lv_myorder_unpaid);
		tap(row(orders, "201506010001"), R.id.btn_item_order_unpaid_pay);
		PayActivity pay = follow(unpaidOrders, PayActivity.class);
		tap(row(orders, "201506010001"), R.id.btn_item_order_unpaid_cancel);
		confirm("您确定取消订单?\n订单取消后不可恢复");
		waitForToast("已取消");

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(pay, R.id.btn_pay_pay);
		waitForToast("对不起，订单数据错误");
		// no question how the payment went
		assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(pay.isFinishing());
	}

	/** Signs in and opens the unpaid orders. */
	private static MyOrderUnpaidActivity unpaidOrders() {
		signIn();
		MyOrderUnpaidActivity unpaid = start(MyOrderUnpaidActivity.class);
		waitUntil(() -> rows(list(unpaid, R.id.lv_myorder_unpaid)) > 0);
		return unpaid;
	}

	/** Pays, waits for the dialog that asks how the payment went, and answers it. */
	private static void payAndAnswer(PayActivity pay, String answer) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(pay, R.id.btn_pay_pay);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("请根据支付情况点击下方按钮", shadowOf(dialog).getMessage().toString());
		int button = "未支付".equals(answer) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
		assertEquals(answer, dialog.getButton(button).getText().toString());
		dialog.getButton(button).performClick();
		idle(0);
		assertTrue(pay.isFinishing());
	}
}
