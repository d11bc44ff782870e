/*
 * Holds the shop tests' shared steps. They open a product screen with the extras the home tab
 * sends, buy the oil service to reach the store choice, search a view tree for visible text, tap
 * inside the latest popup and drain started-activity intents. buyOilService builds on openProduct.
 * startedLast clears launches that would otherwise stay queued ahead of later reads.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prilerix.maibei.R;

import org.robolectric.RuntimeEnvironment;

/** Steps shared by the product, store and order tests: a product opened for the demo car and bought. */
public abstract class ShopTestSupport extends PagedListTestSupport {

	/** The demo user's car, as the home tab names it. */
	static final String CAR = "丰田 卡罗拉 2015款 1.6L 手动";

	/** Opens a product as the home tab does (product id, the car's model id) and waits for its reply. */
	static ProductDetailActivity openProduct(String productId, int modelId) {
		// productId, modelId and carName are the three extras the product screen gets; carName is
		// always the fixed CAR.
		Intent intent = new Intent().putExtra("productId", productId).putExtra("modelId", modelId).putExtra("carName", CAR);
		ProductDetailActivity product = start(ProductDetailActivity.class, intent);
		// The progress bar going to GONE marks the product reply as handled, so the buy button can
		// be used.
		waitUntil(() -> product.findViewById(R.id.pb_product_detail).getVisibility() == View.GONE);
		return product;
	}

	/** Buys the oil service (product 1) with its first choices, 358.9 元, and opens the store choice. */
	static SelectStoreActivity buyOilService() {
		ProductDetailActivity product = openProduct("1", 60101);
		click(product, R.id.btn_product_detail_buy);
		return follow(product, SelectStoreActivity.class);
	}

	/** The visible TextView under root whose text is exactly text. */
	static TextView viewWithText(View root, String text) {
		// A hidden view hides its whole subtree, so the search stops here and only what the user
		// could see is matched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The match is on the exact string, depth first with children in index order, so the first
		// match in layout order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// null when no visible TextView under root has that text.
		return null;
	}

	/** Taps the button of the id in the popup window shown last. */
	static void tapInPopup(int id) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The last popup recorded may already be dismissed, so it must still be showing.
		assertTrue(popup.isShowing());
		// performClick returns true only when a click listener ran, so a view without one fails
		// the test.
		assertTrue(popup.getContentView().findViewById(id).performClick());
	}

	/**
	 * The intent of the activity started last, one that returns nothing (a map, the dialer): taken
	 * off both lists of started activities, so that returnResult finds the screens that return one.
	 */
	static Intent startedLast(Activity from) {
		// The for-result queue is popped first and its entry discarded; the plain queue's entry is
		// the one returned.
		shadowOf(from).getNextStartedActivityForResult();
		return shadowOf(from).getNextStartedActivity();
	}
}
