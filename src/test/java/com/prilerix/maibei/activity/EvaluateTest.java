/*
 * Covers evaluating finished orders as a signed-in user, for both kinds of order. A service order
 * opens the full form with several ratings, and a delivery order opens the simple form. After
 * saving, each form starts the all-orders list, where the order now shows as done. The service
 * comment is then found on the store's detail screen. The last helper opens both forms with normal
 * replies and only then sets the bad reply, so the submission is the only request that fails.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.RatingBar;

import com.prilerix.maibei.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EvaluateTest extends PagedListTestSupport {

	@Test
	public void serviceEvaluationReturnsToOrdersAndShowsInTheStoreDetails() {
		signIn();
		MyOrderToBeEvaluationActivity toBeEvaluated = start(MyOrderToBeEvaluationActivity.class);
		ListView list = list(toBeEvaluated, R.id.lv_myorder_tobeevaluation);
		waitUntil(() -> rows(list) == 2);
		tap(row(list, "201506010003"), R.id.btn_item_order_tobeevaluation_evaluation);
		EvaluateOrderActivity evaluate = follow(toBeEvaluated, EvaluateOrderActivity.class);
		((RatingBar) evaluate.findViewById(R.id.rb_evaluate_order_goodsstar)).setRating(5);
		((RatingBar) evaluate.findViewById(R.id.rb_evaluate_order_star1)).setRating(4);
		((RatingBar) evaluate.findViewById(R.id.rb_evaluate_order_star3)).setRating(5);
		type(evaluate, R.id.et_evaluate_order_content, "刹车片换得很快，师傅专业");
		click(evaluate, R.id.btn_evaluate_order_confirm);
		waitUntil(evaluate::isFinishing);
		assertEquals("已评价", lastToast());
		// After saving, the evaluation screen starts the all-orders list; the order found there
		// must read 已完成.
		MyOrderAllActivity all = follow(evaluate, MyOrderAllActivity.class);
		ListView orders = list(all, R.id.lv_myorder_all);
		waitUntil(() -> rows(orders) == 5);
		assertTrue(visibleTexts(row(orders, "201506010003")).contains("已完成"));

		// Searching for the store and opening its details shows the new comment, so the evaluation
		// reaches the store's comments.
		SearchStoreActivity search = start(SearchStoreActivity.class);
		type(search, R.id.et_search_store, "越秀");
		click(search, R.id.btn_search_store);
		ListView stores = list(search, R.id.lv_search_store);
		waitUntil(() -> rows(stores) == 1);
		tap(row(stores, "麦呗汽车服务(越秀店)"), R.id.rl_item_store_list);
		StoreDetailsActivity store = follow(search, StoreDetailsActivity.class);
		waitUntil(() -> visibleTexts(store.findViewById(R.id.lv_store_detail_comments)).contains("刹车片换得很快，师傅专业"));
	}

	@Test
	public void deliveryEvaluationReturnsToOrdersAndAnOrderIsEvaluatedOnce() {
		signIn();
		MyOrderToBeEvaluationActivity toBeEvaluated = start(MyOrderToBeEvaluationActivity.class);
		ListView list = list(toBeEvaluated, R.id.lv_myorder_tobeevaluation);
		waitUntil(() -> rows(list) == 2);
		tap(row(list, "201506010008"), R.id.btn_item_order_tobeevaluation_evaluation);
		// Two evaluation screens are opened on one order, one from the list and one through the
		// order detail.
		EvaluateSimpleOrderActivity fromList = follow(toBeEvaluated, EvaluateSimpleOrderActivity.class);
		tap(row(list, "201506010008"), R.id.rl_order_tobeevaluation);
		ToBeEvaluateSimpleOrderDetailActivity detail = follow(toBeEvaluated, ToBeEvaluateSimpleOrderDetailActivity.class);
		click(detail, R.id.btn_tobeevaluate_simple_order_detail_evaluate);
		EvaluateSimpleOrderActivity fromDetail = follow(detail, EvaluateSimpleOrderActivity.class);

		((RatingBar) fromDetail.findViewById(R.id.rb_evaluate_order_goodsstar)).setRating(4);
		type(fromDetail, R.id.et_evaluate_order_content, "配件送得很快");
		click(fromDetail, R.id.btn_evaluate_order_confirm);
		waitUntil(fromDetail::isFinishing);
		assertEquals("已评价", lastToast());
		MyOrderAllActivity all = follow(fromDetail, MyOrderAllActivity.class);
		ListView orders = list(all, R.id.lv_myorder_all);
		waitUntil(() -> rows(orders) == 5);
		// The order is looked for only after one pull brings the list from five rows to ten.
		pullUp(all.findViewById(R.id.lv_myorder_all));
		waitUntil(() -> rows(orders) == 10);
		assertTrue(visibleTexts(row(orders, "201506010008")).contains("已完成"));

		// The screen opened earlier from the list submits the same order again; the server refuses
		// it and the screen stays open.
		type(fromList, R.id.et_evaluate_order_content, "再评一次");
		click(fromList, R.id.btn_evaluate_order_confirm);
		waitForToast("对不起，订单数据错误");
		assertFalse(fromList.isFinishing());
	}

	/** Submits both kinds of evaluation while every request gets the reply, and checks each shows it as bad. */
	private void evaluateBothWithReply(String reply) throws Exception {
		signIn();
		MyOrderToBeEvaluationActivity toBeEvaluated = start(MyOrderToBeEvaluationActivity.class);
		ListView list = list(toBeEvaluated, R.id.lv_myorder_tobeevaluation);
		waitUntil(() -> rows(list) == 2);
		tap(row(list, "201506010003"), R.id.btn_item_order_tobeevaluation_evaluation);
		Activity service = follow(toBeEvaluated, EvaluateOrderActivity.class);
		tap(row(list, "201506010008"), R.id.btn_item_order_tobeevaluation_evaluation);
		Activity delivery = follow(toBeEvaluated, EvaluateSimpleOrderActivity.class);
		replyWith(reply);
		for (Activity evaluate : new Activity[] { service, delivery }) {
			// Clearing toasts before each submission makes the wait see this screen's message, not
			// the previous one's.
			ShadowToast.reset();
			type(evaluate, R.id.et_evaluate_order_content, "很好");
			click(evaluate, R.id.btn_evaluate_order_confirm);
			waitForToast(BAD_REPLY);
			assertFalse(evaluate.isFinishing());
		}
	}

	@Test
	public void evaluationShowsAnEmptyReplyAsBad() throws Exception {
		evaluateBothWithReply("");
	}

	@Test
	public void evaluationShowsANonJsonReplyAsBad() throws Exception {
		evaluateBothWithReply("<html>error</html>");
	}
}
