/*
 * Covers the user's order lists (all, unpaid, paid, to be evaluated) and their detail screens
 * against the test server. Lists load five orders per page, on start and on each pull-up. Rows are
 * found by order number, not position, and row or detail actions ask for confirmation before
 * calling the server. Failure tests set the server's next body with replyWith once the screens are
 * loaded, so only the following action receives it; they check that progress ends with the
 * bad-reply toast while rows and screens stay. Other tests change an order on one screen and check
 * how screens opened before or after show it.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.ProductAdaptation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class OrdersTest extends PagedListTestSupport {

	@Test
	public void allOrdersPageByPullUpAndEachRowOpensItsDetail() {
		signIn();
		MyOrderAllActivity all = start(MyOrderAllActivity.class);
		ListView list = list(all, R.id.lv_myorder_all);
		// Pages of five give 5, then 10, then the eleventh order alone; a fourth pull-up finds
		// nothing more and leaves 11 rows.
		waitUntil(() -> rows(list) == 5);
		pullUp(all.findViewById(R.id.lv_myorder_all));
		waitUntil(() -> rows(list) == 10);
		pullUp(all.findViewById(R.id.lv_myorder_all));
		waitUntil(() -> rows(list) == 11);
		pullUp(all.findViewById(R.id.lv_myorder_all));
		waitForToast("没有更多订单了");
		assertEquals(11, rows(list));
		assertTrue(visibleTexts(row(list, "201506010005")).contains("已取消"));
		assertTrue(visibleTexts(row(list, "201505010011")).contains("订单已超时"));

		// order number, row part to tap, detail screen, a text it shows (service: the store, delivery: the address)
		Object[][] details = {
				{ "201506010001", R.id.rl_order_unpaid, UnpaidOrderDetailActivity.class, "麦呗汽车服务(越秀店)" },
				{ "201506010006", R.id.rl_order_unpaid, UnpaidSimpleOrderDetailActivity.class, "越秀区中山五路33号" },
				{ "201506010002", R.id.rl_order_paid, PaidOrderDetailActivity.class, "麦呗汽车服务(天河店)" },
				{ "201506010007", R.id.rl_order_paid, PaidSimpleOrderDetailActivity.class, "南山区科技南路18号" },
				{ "201506010003", R.id.rl_order_tobeevaluation, ToBeEvaluateOrderDetailActivity.class, "麦呗汽车服务(越秀店)" },
				{ "201506010008", R.id.rl_order_tobeevaluation, ToBeEvaluateSimpleOrderDetailActivity.class, "越秀区中山五路33号" },
				{ "201506010004", R.id.rl_order_finished, FinishOrderDetailActivity.class, "车之家养护中心(海珠店)" },
				{ "201506010009", R.id.rl_order_finished, FinishSimpleOrderDetailActivity.class, "越秀区中山五路33号" } };
		// Each row part opens a detail class chosen by the order's status and kind; the shown text
		// must include both the order number and the store or address.
		for (Object[] d : details) {
			tap(row(list, (String) d[0]), (Integer) d[1]);
			@SuppressWarnings("unchecked")
			Activity detail = follow(all, (Class<? extends Activity>) d[2]);
			String shown = visibleTexts(detail.getWindow().getDecorView());
			// The message is the screen's text, so a failure shows what was drawn.
			assertTrue(shown, shown.contains((String) d[0]) && shown.contains((String) d[3]));
		}
	}

	/**
	 * List ids in the same order as orderLists' screens and as the per-list tables in the tests
	 * below.
	 */
	private static final int[] LISTS = { R.id.lv_myorder_all, R.id.lv_myorder_unpaid, R.id.lv_myorder_paid, R.id.lv_myorder_tobeevaluation };

	/** The four order lists, each loaded from the backend. */
	private static Activity[] orderLists() {
		Activity[] screens = { start(MyOrderAllActivity.class), start(MyOrderUnpaidActivity.class),
				start(MyOrderPaidActivity.class), start(MyOrderToBeEvaluationActivity.class) };
		// Rows after each list's first page: all 5, unpaid 3, paid 2, to be evaluated 2.
		int[] loaded = { 5, 3, 2, 2 };
		for (int i = 0; i < 4; i++) {
			ListView list = list(screens[i], LISTS[i]);
			// A fresh local on each pass, since the lambda can only capture an effectively final
			// value.
			int rows = loaded[i];
			waitUntil(() -> rows(list) == rows);
		}
		return screens;
	}

	@Test
	public void orderListsEndTheirProgressOnAnEmptyReply() throws Exception {
		signIn();
		Activity[] screens = orderLists();
		// The body is set after all four lists have loaded, so only the pull-ups and restarts
		// below receive it.
		replyWith("");
		for (int i = 0; i < 4; i++) {
			PullToRefreshListView view = (PullToRefreshListView) screens[i].findViewById(LISTS[i]);
			pullUp(view);
			// Refreshing must be on before the reply, so that the later wait shows the failure is
			// what cleared it.
			assertTrue(view.isRefreshing());
			waitUntil(() -> !view.isRefreshing());
			assertEquals(BAD_REPLY, lastToast());
			// A restarted screen's first load also receives the body, and its progress dialog must
			// close.
			Activity again = start(screens[i].getClass());
			waitUntil(() -> !((Dialog) ReflectionHelpers.getField(again, "dialog")).isShowing());
		}
	}

	@Test
	public void orderListsShowANonJsonReplyAsBadAndKeepTheirRows() throws Exception {
		signIn();
		Activity[] screens = orderLists();
		replyWith("<html>error</html>");
		// One row action per list: the order number, the button and the exact confirmation text
		// expected.
		Object[][] actions = { { "201506010001", R.id.btn_item_order_unpaid_cancel, "您确定取消订单?\n订单取消后不可恢复" },
				{ "201505010011", R.id.btn_item_order_unpaid_delete, "您确定删除订单?\n订单删除后不可恢复" },
				{ "201506010002", R.id.btn_item_order_paid_confirm, "确定收货吗？" },
				{ "201506010003", R.id.btn_item_order_tobeevaluation_delete, "您确定删除订单?\n订单删除后不可恢复" } };
		for (int i = 0; i < 4; i++) {
			ListView list = list(screens[i], LISTS[i]);
			// The row count before the failing action, which must be unchanged after it and after
			// a failing pull-up.
			int rows = rows(list);
			// Clearing the toasts before each step keeps waitForToast from matching the previous
			// bad-reply toast.
			ShadowToast.reset();
			tap(row(list, (String) actions[i][0]), (Integer) actions[i][1]);
			confirm((String) actions[i][2]);
			waitForToast(BAD_REPLY);
			ShadowToast.reset();
			pullUp(screens[i].findViewById(LISTS[i]));
			waitForToast(BAD_REPLY);
			assertEquals(rows, rows(list));
			assertFalse(screens[i].isFinishing());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void orderListsKeepEachOrdersSinglePrice() {
		signIn();
		Activity[] screens = orderLists();
		// Screens paired with the names of their order-list fields; the unpaid screen is not
		// checked here.
		Object[][] lists = { { screens[0], "allOrderList" }, { screens[2], "paidOrderList" }, { screens[3], "toBeEvaluationOrderList" } };
		for (Object[] l : lists) {
			for (Order order : (ArrayList<Order>) ReflectionHelpers.getField(l[0], (String) l[1])) {
				ArrayList<ProductAdaptation> products = order.getProductList();
				// Each order's singlePrice must equal the price of the last product in its list.
				assertEquals(products.get(products.size() - 1).getPrice(), ReflectionHelpers.getField(order, "singlePrice"));
			}
		}
	}

	@Test
	public void toBeEvaluatedListEndsItsPullUpWhenTheNetworkIsDown() {
		signIn();
		MyOrderToBeEvaluationActivity toBeEvaluated = start(MyOrderToBeEvaluationActivity.class);
		PullToRefreshListView view = (PullToRefreshListView) toBeEvaluated.findViewById(R.id.lv_myorder_tobeevaluation);
		waitUntil(() -> rows(view.getRefreshableView()) == 2);
		// With the server stopped, the pull-up fails at the connection and shows the (-1,-1)
		// network error toast instead of the bad-reply one.
		server.stop();
		pullUp(view);
		waitForToast("(-1,-1) 网络连接错误,请稍后重试");
		assertFalse(view.isRefreshing());
	}

	@Test
	public void detailScreensOpenWhereTheDecimalSeparatorIsAComma() {
		Locale def = Locale.getDefault();
		// The German locale writes decimals with a comma; each detail screen must still open and
		// show its order number.
		Locale.setDefault(Locale.GERMANY);
		try {
			signIn();
			MyOrderAllActivity all = start(MyOrderAllActivity.class);
			ListView list = list(all, R.id.lv_myorder_all);
			waitUntil(() -> rows(list) == 5);
			pullUp(all.findViewById(R.id.lv_myorder_all));
			waitUntil(() -> rows(list) == 10);
			pullUp(all.findViewById(R.id.lv_myorder_all));
			waitUntil(() -> rows(list) == 11);
			Object[][] details = {
					{ "201506010001", R.id.rl_order_unpaid, UnpaidOrderDetailActivity.class },
					{ "201506010006", R.id.rl_order_unpaid, UnpaidSimpleOrderDetailActivity.class },
					{ "201506010002", R.id.rl_order_paid, PaidOrderDetailActivity.class },
					{ "201506010007", R.id.rl_order_paid, PaidSimpleOrderDetailActivity.class },
					{ "201506010003", R.id.rl_order_tobeevaluation, ToBeEvaluateOrderDetailActivity.class },
					{ "201506010008", R.id.rl_order_tobeevaluation, ToBeEvaluateSimpleOrderDetailActivity.class },
					{ "201506010004", R.id.rl_order_finished, FinishOrderDetailActivity.class },
					{ "201506010009", R.id.rl_order_finished, FinishSimpleOrderDetailActivity.class } };
			for (Object[] d : details) {
				tap(row(list, (String) d[0]), (Integer) d[1]);
				@SuppressWarnings("unchecked")
				Activity detail = follow(all, (Class<? extends Activity>) d[2]);
				assertTrue(visibleTexts(detail.getWindow().getDecorView()).contains((String) d[0]));
			}
		} finally {
			// Restores the default locale even when an assertion fails, since later tests share
			// it.
			Locale.setDefault(def);
		}
	}

	@Test
	public void cancelInUnpaidListShowsAsCancelledInAllOrdersAndTimedOutOrderIsDeleted() {
		signIn();
		MyOrderUnpaidActivity unpaid = start(MyOrderUnpaidActivity.class);
		ListView list = list(unpaid, R.id.lv_myorder_unpaid);
		waitUntil(() -> rows(list) == 3);
		View timedOut = row(list, "201505010011");
		// The timed-out order 201505010011 has no cancel button and a disabled pay button.
		assertEquals(View.GONE, timedOut.findViewById(R.id.btn_item_order_unpaid_cancel).getVisibility());
		assertFalse(timedOut.findViewById(R.id.btn_item_order_unpaid_pay).isEnabled());

		tap(row(list, "201506010001"), R.id.btn_item_order_unpaid_cancel);
		confirm("您确定取消订单?\n订单取消后不可恢复");
		waitForToast("已取消");
		// Each confirmed action removes its row from the unpaid list at once, going from 3 to 2 to
		// 1.
		assertEquals(2, rows(list));
		tap(row(list, "201505010011"), R.id.btn_item_order_unpaid_delete);
		confirm("您确定删除订单?\n订单删除后不可恢复");
		waitForToast("已删除");
		assertEquals(1, rows(list));

		// Reloaded, the unpaid list holds only 201506010006, while the all list still shows
		// 201506010001, now marked cancelled.
		MyOrderUnpaidActivity again = start(MyOrderUnpaidActivity.class);
		ListView left = list(again, R.id.lv_myorder_unpaid);
		waitUntil(() -> rows(left) == 1);
		row(left, "201506010006");
		MyOrderAllActivity all = start(MyOrderAllActivity.class);
		ListView allList = list(all, R.id.lv_myorder_all);
		waitUntil(() -> rows(allList) == 5);
		assertTrue(visibleTexts(row(allList, "201506010001")).contains("已取消"));
	}

	@Test
	public void confirmingReceiptMovesOrdersToTheToBeEvaluatedList() {
		signIn();
		MyOrderPaidActivity paid = start(MyOrderPaidActivity.class);
		ListView list = list(paid, R.id.lv_myorder_paid);
		waitUntil(() -> rows(list) == 2);
		// The paid list has only two orders, so the first pull-up already ends with the no-more
		// toast.
		pullUp(paid.findViewById(R.id.lv_myorder_paid));
		waitForToast("没有更多订单了");
		assertEquals(2, rows(list));

		tap(row(list, "201506010007"), R.id.rl_order_paid);
		PaidSimpleOrderDetailActivity detail = follow(paid, PaidSimpleOrderDetailActivity.class);
		click(detail, R.id.btn_paid_simple_order_detail_confirm);
		// The detail screen asks 确认收货吗? while the list asks 确定收货吗？; each text is matched exactly.
		confirm("确认收货吗?");
		waitUntil(detail::isFinishing);
		assertEquals("已收货", lastToast());

		tap(row(list, "201506010002"), R.id.btn_item_order_paid_confirm);
		confirm("确定收货吗？");
		// Confirming from the list finishes the paid screen and opens the to-be-evaluated list,
		// which now has 4 rows: its 2 plus the two just received.
		waitUntil(paid::isFinishing);
		MyOrderToBeEvaluationActivity toBeEvaluated = follow(paid, MyOrderToBeEvaluationActivity.class);
		ListView received = list(toBeEvaluated, R.id.lv_myorder_tobeevaluation);
		waitUntil(() -> rows(received) == 4);
		row(received, "201506010002");
		row(received, "201506010007");
	}

	@Test
	public void confirmingReceiptAnsweredWithAnEmptyReplyEndsTheWait() throws Exception {
		receiptAnswered("");
	}

	@Test
	public void confirmingReceiptAnsweredWithAPageThatIsNotJsonEndsTheWait() throws Exception {
		receiptAnswered("<html>error</html>");
	}

	/** Opens both paid orders' details, then confirms receipt on each while the server answers 200 with the body. */
	private void receiptAnswered(String body) throws IOException {
		signIn();
		MyOrderPaidActivity paid = start(MyOrderPaidActivity.class);
		// Both details are opened before replyWith, so their loads use normal replies and only the
		// confirmations receive the body.
		Activity service = detail(paid, R.id.lv_myorder_paid, "201506010002", R.id.rl_order_paid, PaidOrderDetailActivity.class);
		Activity delivery = detail(paid, R.id.lv_myorder_paid, "201506010007", R.id.rl_order_paid, PaidSimpleOrderDetailActivity.class);
		replyWith(body);
		endsWithBadReplyMessage(service, R.id.btn_paid_order_detail_confirm, "确认收货吗?");
		endsWithBadReplyMessage(delivery, R.id.btn_paid_simple_order_detail_confirm, "确认收货吗?");
	}

	@Test
	public void toBeEvaluatedOrdersAreDeletedFromTheirDetailAndFromTheList() {
		signIn();
		MyOrderToBeEvaluationActivity toBeEvaluated = start(MyOrderToBeEvaluationActivity.class);
		ListView list = list(toBeEvaluated, R.id.lv_myorder_tobeevaluation);
		waitUntil(() -> rows(list) == 2);
		tap(row(list, "201506010008"), R.id.rl_order_tobeevaluation);
		ToBeEvaluateSimpleOrderDetailActivity detail = follow(toBeEvaluated, ToBeEvaluateSimpleOrderDetailActivity.class);
		click(detail, R.id.btn_tobeevaluate_simple_order_detail_delete);
		confirm("您确定删除订单?\n订单删除后不可恢复");
		waitUntil(detail::isFinishing);
		assertEquals("订单已删除", lastToast());

		MyOrderToBeEvaluationActivity again = start(MyOrderToBeEvaluationActivity.class);
		ListView left = list(again, R.id.lv_myorder_tobeevaluation);
		waitUntil(() -> rows(left) == 1);
		tap(row(left, "201506010003"), R.id.btn_item_order_tobeevaluation_delete);
		confirm("您确定删除订单?\n订单删除后不可恢复");
		waitForToast("已删除");
		assertEquals(View.VISIBLE, again.findViewById(R.id.tv_no_order).getVisibility());
	}

	@Test
	public void deletingAReceivedOrderAnsweredWithAnEmptyReplyEndsTheWait() throws Exception {
		receivedDeleteAnswered("");
	}

	@Test
	public void deletingAReceivedOrderAnsweredWithAPageThatIsNotJsonEndsTheWait() throws Exception {
		receivedDeleteAnswered("<html>error</html>");
	}

	/** Opens both received orders' details, then deletes each while the server answers 200 with the body. */
	private void receivedDeleteAnswered(String body) throws IOException {
		signIn();
		MyOrderToBeEvaluationActivity received = start(MyOrderToBeEvaluationActivity.class);
		int id = R.id.lv_myorder_tobeevaluation, part = R.id.rl_order_tobeevaluation;
		Activity service = detail(received, id, "201506010003", part, ToBeEvaluateOrderDetailActivity.class);
		Activity delivery = detail(received, id, "201506010008", part, ToBeEvaluateSimpleOrderDetailActivity.class);
		replyWith(body);
		endsWithBadReplyMessage(service, R.id.btn_tobeevaluate_order_detail_delete, "您确定删除订单?\n订单删除后不可恢复");
		endsWithBadReplyMessage(delivery, R.id.btn_tobeevaluate_simple_order_detail_delete, "您确定删除订单?\n订单删除后不可恢复");
	}

	@Test
	public void ordersChangedOnAnotherScreenCanNoLongerBeCancelledOrReceived() {
		signIn();
		MyOrderUnpaidActivity unpaid = start(MyOrderUnpaidActivity.class);
		ListView list = list(unpaid, R.id.lv_myorder_unpaid);
		waitUntil(() -> rows(list) == 3);
		tap(row(list, "201506010006"), R.id.rl_order_unpaid);
		UnpaidSimpleOrderDetailActivity stale = follow(unpaid, UnpaidSimpleOrderDetailActivity.class);
		// The row is cancelled while its detail screen stays open on the old state, so the
		// detail's own cancel is refused and the screen stays.
		tap(row(list, "201506010006"), R.id.btn_item_order_unpaid_cancel);
		confirm("您确定取消订单?\n订单取消后不可恢复");
		waitForToast("已取消");
		click(stale, R.id.btn_unpaid_simple_order_detail_cancel);
		confirm("您确定取消订单?\n订单取消后不可恢复");
		waitForToast("对不起，该订单无法取消");
		assertFalse(stale.isFinishing());

		// a timed-out order can only be deleted
		tap(row(list, "201505010011"), R.id.rl_order_unpaid);
		UnpaidSimpleOrderDetailActivity timedOut = follow(unpaid, UnpaidSimpleOrderDetailActivity.class);
		// A timed-out order's pay button reads 订单已超时 and is disabled, and its cancel button is
		// hidden.
		assertEquals("订单已超时", text(timedOut, R.id.btn_unpaid_simple_order_detail_pay));
		assertFalse(timedOut.findViewById(R.id.btn_unpaid_simple_order_detail_pay).isEnabled());
		assertEquals(View.GONE, timedOut.findViewById(R.id.btn_unpaid_simple_order_detail_cancel).getVisibility());

		MyOrderPaidActivity paid = start(MyOrderPaidActivity.class);
		ListView paidList = list(paid, R.id.lv_myorder_paid);
		waitUntil(() -> rows(paidList) == 2);
		tap(row(paidList, "201506010002"), R.id.rl_order_paid);
		PaidOrderDetailActivity paidDetail = follow(paid, PaidOrderDetailActivity.class);
		// The paid detail was opened before the list confirmed receipt, so its own confirm below
		// is refused and it stays open.
		tap(row(paidList, "201506010002"), R.id.btn_item_order_paid_confirm);
		confirm("确定收货吗？");
		waitUntil(paid::isFinishing);
		click(paidDetail, R.id.btn_paid_order_detail_confirm);
		confirm("确认收货吗?");
		waitForToast("对不起，该订单不属于已付款并可以收货状态");
		assertFalse(paidDetail.isFinishing());
	}

	@Test
	public void cancellingOrDeletingAnUnpaidOrderAnsweredWithAnEmptyReplyEndsTheWait() throws Exception {
		unpaidActionsAnswered("");
	}

	@Test
	public void cancellingOrDeletingAnUnpaidOrderAnsweredWithAPageThatIsNotJsonEndsTheWait() throws Exception {
		unpaidActionsAnswered("<html>error</html>");
	}

	/** Cancels and deletes on both unpaid detail screens while the server answers 200 with the body. */
	private void unpaidActionsAnswered(String body) throws IOException {
		signIn();
		MyOrderUnpaidActivity unpaid = start(MyOrderUnpaidActivity.class);
		int id = R.id.lv_myorder_unpaid, part = R.id.rl_order_unpaid;
		Activity service = detail(unpaid, id, "201506010001", part, UnpaidOrderDetailActivity.class);
		Activity delivery = detail(unpaid, id, "201506010006", part, UnpaidSimpleOrderDetailActivity.class);
		Activity timedOut = detail(unpaid, id, "201505010011", part, UnpaidSimpleOrderDetailActivity.class);
		// the service order as it is eight days later, when it can only be deleted
		Order old = (Order) service.getIntent().getSerializableExtra("order");
		// Order time counts seconds here, so 8 * 24 * 3600 = 691200 moves it back eight days.
		old.setOrderTime(old.getOrderTime() - 8 * 24 * 3600);
		// A new detail screen is started on the aged order, since the open one keeps the order it
		// was given.
		Activity serviceTimedOut = start(UnpaidOrderDetailActivity.class, new Intent().putExtra("order", old));
		replyWith(body);
		endsWithBadReplyMessage(service, R.id.btn_unpaid_order_detail_cancel, "您确定取消订单?\n订单取消后不可恢复");
		endsWithBadReplyMessage(serviceTimedOut, R.id.btn_unpaid_order_detail_delete, "您确定删除订单?\n订单删除后不可恢复");
		endsWithBadReplyMessage(delivery, R.id.btn_unpaid_simple_order_detail_cancel, "您确定取消订单?\n订单取消后不可恢复");
		endsWithBadReplyMessage(timedOut, R.id.btn_unpaid_simple_order_detail_delete, "您确定删除订单?\n订单删除后不可恢复");
	}

	/** Opens the detail screen of the order from its row in the list screen. */
	private static <T extends Activity> T detail(Activity screen, int listId, String orderNum, int part, Class<T> type) {
		ListView list = list(screen, listId);
		// The list loads asynchronously, so the order can only be found once some row is present.
		waitUntil(() -> rows(list) > 0);
		tap(row(list, orderNum), part);
		return follow(screen, type);
	}

	/** Taps the button and confirms: the wait ends with the bad-reply message and the screen stays open. */
	private static void endsWithBadReplyMessage(Activity detail, int button, String question) {
		ShadowToast.reset();
		click(detail, button);
		confirm(question);
		// Runs queued work so the request started by the confirmation is under way before the
		// dialog is checked.
		idle(0);
		waitUntil(() -> !((Dialog) ReflectionHelpers.getField(detail, "dialog")).isShowing());
		assertEquals(BAD_REPLY, lastToast());
		// A failed action leaves the detail screen open, while the successful actions above finish
		// it.
		assertFalse(detail.isFinishing());
	}
}
