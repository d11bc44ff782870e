/*
 * Walks the purchase of the oil service from store choice to payment, in two forms. One is service
 * at a store, reached through the recommended-store strip and the store details. The other is
 * delivery to an address picked from a popup and an address list. Both end on an order screen that
 * checks the reserve phone, takes an invoice and a message, submits, and opens PayActivity with
 * the placed Order in its intent. The failure tests answer the submit with an empty or non-JSON
 * body and expect the progress dialog closed and the bad-reply toast.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.widget.HorizontalListView;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Orders for a bought product: service at a store (5001 from OrderDetailActivity) or delivery home. */
public class OrderSubmitTest extends ShopTestSupport {

	@Test
	public void serviceOrderAtARecommendedStoreIsSubmittedAndOpensPayment() {
		signIn();
		SelectStoreActivity select = buyOilService();
		HorizontalListView recommended = (HorizontalListView) select.findViewById(R.id.hlv_select_store);
		// 4004: the stores of level 3, 2, 2 and 1
		waitUntil(() -> recommended.getChildCount() == 4);
		// Child 2 of the strip is the Tianhe store; performItemClick at position 2 opens its
		// details.
		assertTrue(visibleTexts(recommended.getChildAt(2)).contains("麦呗汽车服务(天河店)"));
		recommended.performItemClick(recommended.getChildAt(2), 2, 0);
		StoreDetailsActivity details = follow(select, StoreDetailsActivity.class);
		waitUntil(() -> "广州市天河区天河路208号".equals(text(details, R.id.tv_store_details_address)));
		click(details, R.id.btn_store_details_order);
		// Hands the details screen's result back to the store selector, which then shows the
		// chosen store.
		returnResult(select, details);
		click(select, R.id.btn_select_store_confirm);

		OrderDetailActivity order = follow(select, OrderDetailActivity.class);
		assertEquals("麦呗汽车服务(天河店)", text(order, R.id.tv_order_detail_store_name));
		assertEquals("广州市天河区天河路208号", text(order, R.id.tv_order_detail_store_address));
		assertEquals("13800000002", text(order, R.id.tv_order_detail_store_phone));
		assertEquals("13800138000", text(order, R.id.et_order_detail_reserve_phone));
		// 358.9 of goods and 20.0 of fast delivery
		assertEquals("378.9元", text(order, R.id.tv_order_detail_total_expenses));
		// Phone checks come in order: an empty phone is refused first, then a seven-digit one;
		// neither click submits.
		type(order, R.id.et_order_detail_reserve_phone, "");
		click(order, R.id.btn_order_detail_buy);
		assertEquals("请输入预约电话", lastToast());
		type(order, R.id.et_order_detail_reserve_phone, "1390000");
		click(order, R.id.btn_order_detail_buy);
		assertEquals("请输入正确的手机号码", lastToast());

		// The invoice dialog's title and content are joined with one space, both on screen and in
		// the placed order.
		click(order, R.id.rl_order_detail_invoice);
		AlertDialog invoice = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) invoice.findViewById(R.id.et_invoice_title)).setText("公司");
		((EditText) invoice.findViewById(R.id.et_invoice_content)).setText("保养费");
		invoice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("公司 保养费", text(order, R.id.tv_order_detail_invoice));
		type(order, R.id.et_order_detail_message, "周六上午到店");
		type(order, R.id.et_order_detail_reserve_phone, "13900000009");
		click(order, R.id.btn_order_detail_buy);
		// The submit is asynchronous; the pay screen follows only after the success toast.
		waitForToast("订单提交成功");

		PayActivity pay = follow(order, PayActivity.class);
		Order placed = (Order) pay.getIntent().getSerializableExtra("order");
		assertEquals("378.9元", text(pay, R.id.tv_pay_amount));
		assertEquals("13900000009", placed.getReservePhone());
		assertEquals("公司 保养费", placed.getInvoice());
		assertEquals("周六上午到店", placed.getMessage());
		// the new order is the first of the user's unpaid orders
		ListView unpaid = list(start(MyOrderUnpaidActivity.class), R.id.lv_myorder_unpaid);
		waitUntil(() -> rows(unpaid) > 0);
		// The row is found by order number, so the check does not depend on where the new order
		// sits.
		assertTrue(visibleTexts(row(unpaid, placed.getOrderNum())).contains("378.9元"));
	}

	@Test
	public void deliveryToAChosenAddressIsSubmittedAndOpensPayment() {
		signIn();
		SelectStoreActivity select = buyOilService();
		click(select, R.id.rl_select_store_selected_store);
		tapInPopup(R.id.btn_popup_select_home);
		SelectAddressActivity addresses = follow(select, SelectAddressActivity.class);
		ListView rows = list(addresses, R.id.lv_select_address);
		waitUntil(() -> rows(rows) == 2);
		tap(row(rows, "南山区科技南路18号"), R.id.rl_item_select_address);
		returnResult(select, addresses);
		// The selector shows the province, the city and the street joined by two spaces.
		assertEquals("广东省  深圳市  南山区科技南路18号", text(select, R.id.tv_select_store_selected_home_address));
		click(select, R.id.btn_select_store_confirm);

		SimpleOrderDetailActivity order = follow(select, SimpleOrderDetailActivity.class);
		assertEquals("王小麦", text(order, R.id.tv_simple_order_detail_name));
		// 358.9 of goods and 10.0 of normal delivery
		assertEquals("368.9元", text(order, R.id.tv_simple_order_detail_total_expenses));
		type(order, R.id.et_simple_order_detail_message, "工作日送货");
		click(order, R.id.btn_simple_order_detail_submit);
		waitForToast("订单提交成功");

		PayActivity pay = follow(order, PayActivity.class);
		Order placed = (Order) pay.getIntent().getSerializableExtra("order");
		assertEquals("368.9元", text(pay, R.id.tv_pay_amount));
		// The placed delivery order carries the same two-space address text that the selector
		// showed.
		assertEquals("广东省  深圳市  南山区科技南路18号", placed.getAddress());
		ListView unpaid = list(start(MyOrderUnpaidActivity.class), R.id.lv_myorder_unpaid);
		waitUntil(() -> rows(unpaid) > 0);
		assertTrue(visibleTexts(row(unpaid, placed.getOrderNum())).contains("368.9元"));
	}

	@Test
	public void serviceOrderAnsweredWithAnEmptyReplyEndsTheWait() throws Exception {
		signIn();
		submitAnswered(serviceOrder(), R.id.btn_order_detail_buy, "");
	}

	@Test
	public void serviceOrderAnsweredWithAPageThatIsNotJsonEndsTheWait() throws Exception {
		signIn();
		submitAnswered(serviceOrder(), R.id.btn_order_detail_buy, "<html>error</html>");
	}

	@Test
	public void deliveryOrderAnsweredWithAnEmptyReplyEndsTheWait() throws Exception {
		signIn();
		submitAnswered(deliveryOrder(), R.id.btn_simple_order_detail_submit, "");
	}

	@Test
	public void deliveryOrderAnsweredWithAPageThatIsNotJsonEndsTheWait() throws Exception {
		signIn();
		submitAnswered(deliveryOrder(), R.id.btn_simple_order_detail_submit, "<html>error</html>");
	}

	@Test
	public void submittingAgainAfterComingBackFromPaymentPlacesAnotherOrder() {
		signIn();
		// Each order screen submits twice; resetting the toasts makes the second wait need a fresh
		// success toast, and a second PayActivity must follow.
		Activity[] screens = { serviceOrder(), deliveryOrder() };
		int[] buttons = { R.id.btn_order_detail_buy, R.id.btn_simple_order_detail_submit };
		for (int i = 0; i < 2; i++) {
			Activity order = screens[i];
			for (int n = 0; n < 2; n++) {
				ShadowToast.reset();
				click(order, buttons[i]);
				waitForToast("订单提交成功");
				follow(order, PayActivity.class);
			}
		}
	}

	/** Submits while the server answers 200 with the body: the wait ends with the bad-reply message. */
	private void submitAnswered(Activity order, int button, String body) throws IOException {
		replyWith(body);
		click(order, button);
		// dialog is a private field of the order screen, read by reflection; its closing shows
		// that the failed request has ended.
		waitUntil(() -> !((Dialog) ReflectionHelpers.getField(order, "dialog")).isShowing());
		assertEquals(BAD_REPLY, lastToast());
	}

	/** The service order screen for the oil service at the Tianhe store. */
	private static OrderDetailActivity serviceOrder() {
		SelectStoreActivity select = buyOilService();
		HorizontalListView recommended = (HorizontalListView) select.findViewById(R.id.hlv_select_store);
		// Waiting for all four recommended stores before clicking child 2 keeps that index on the
		// Tianhe store.
		waitUntil(() -> recommended.getChildCount() == 4);
		recommended.performItemClick(recommended.getChildAt(2), 2, 0);
		StoreDetailsActivity details = follow(select, StoreDetailsActivity.class);
		waitUntil(() -> "广州市天河区天河路208号".equals(text(details, R.id.tv_store_details_address)));
		click(details, R.id.btn_store_details_order);
		returnResult(select, details);
		click(select, R.id.btn_select_store_confirm);
		return follow(select, OrderDetailActivity.class);
	}

	/** The delivery order screen for the oil service sent to the Shenzhen address. */
	private static SimpleOrderDetailActivity deliveryOrder() {
		SelectStoreActivity select = buyOilService();
		// Tapping the selected-store row opens a popup whose home button switches the order to
		// delivery.
		click(select, R.id.rl_select_store_selected_store);
		tapInPopup(R.id.btn_popup_select_home);
		SelectAddressActivity addresses = follow(select, SelectAddressActivity.class);
		ListView rows = list(addresses, R.id.lv_select_address);
		waitUntil(() -> rows(rows) == 2);
		tap(row(rows, "南山区科技南路18号"), R.id.rl_item_select_address);
		returnResult(select, addresses);
		click(select, R.id.btn_select_store_confirm);
		return follow(select, SimpleOrderDetailActivity.class);
	}
}
