/*
 * Covers the home tab: retrying after a failed load, showing product blocks kept from an earlier
 * load, and what a product tap does with or without a signed-in user and a car. It also checks
 * that an empty or non-JSON reply ends the spinner or loading dialog. A car list that arrives
 * after the main screen is destroyed must start nothing. The maibei.server property is switched
 * between the test server and a failing path to decide which requests succeed, so each switch must
 * come before the request it is meant for.
 */
package com.prilerix.maibei.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.LinearLayout;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.AddBrandActivity;
import com.prilerix.maibei.activity.LoginActivity;
import com.prilerix.maibei.activity.MainActivity;
import com.prilerix.maibei.activity.MyCarActivity;
import com.prilerix.maibei.activity.ProductDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HomeFragmentTest extends AppTestSupport {

	@Test
	public void homeRetriesShowsCachedBlocksAndOpensTheProductForTheUsersCar() {
		// the backend answers 404 under this path: the request fails
		System.setProperty("maibei.server", server.baseUrl() + "/down");
		MainActivity main = start(MainActivity.class);
		View retry = main.findViewById(R.id.tv_home_tryagain);
		LinearLayout blocks = (LinearLayout) main.findViewById(R.id.ll_home_product);
		waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		// No blocks are built while the request fails.
		assertEquals(0, blocks.getChildCount());

		System.setProperty("maibei.server", server.baseUrl());
		// Pointing back at the test server before the tap makes the retry succeed and build three
		// blocks.
		assertTrue(retry.performClick());
		waitUntil(() -> blocks.getChildCount() == 3);
		assertEquals(View.GONE, retry.getVisibility());

		// not signed in: the login screen
		assertTrue(blocks.getChildAt(0).performClick());
		LoginActivity login = follow(main, LoginActivity.class);
		type(login, R.id.edt_login_username, "13800138000");
		type(login, R.id.edt_login_pwd, "123456");
		click(login, R.id.btn_login_login);
		waitUntil(login::isFinishing);

		// the main screen the login opens shows the cached blocks without the backend
		System.setProperty("maibei.server", server.baseUrl() + "/down");
		// The failing path is set before follow builds the new screen, so any home request it
		// makes fails.
		MainActivity again = follow(login, MainActivity.class);
		LinearLayout cached = (LinearLayout) again.findViewById(R.id.ll_home_product);
		assertEquals(3, cached.getChildCount());

		System.setProperty("maibei.server", server.baseUrl());
		// The server is restored so the tap's car request succeeds; block 1 opens product 2 with
		// the user's car, model id 60101.
		assertTrue(cached.getChildAt(1).performClick());
		// The product screen starts only after the car list arrives, so the test polls for it.
		waitUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
		Intent detail = shadowOf(again).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("productId"));
		assertEquals(60101, detail.getIntExtra("modelId", 0));
		assertEquals("丰田 卡罗拉 2015款 1.6L 手动", detail.getStringExtra("carName"));
	}

	@Test
	public void productTapWithoutACarAsksToAddOne() {
		signIn();
		// Clears intents queued by signIn so that later reads of started activities see only this
		// test's launches.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		MyCarActivity cars = start(MyCarActivity.class);
		ListView list = (ListView) cars.findViewById(R.id.lv_mycar);
		waitUntil(() -> list.getChildCount() == 1);
		// Deletes the user's only car; the confirm dialog's positive button does the deletion, and
		// the no-car text shows once the list is empty.
		assertTrue(list.getChildAt(0).findViewById(R.id.btn_item_mycar_default_delete).performClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> cars.findViewById(R.id.tv_mycar_nocar).getVisibility() == View.VISIBLE);

		MainActivity main = start(MainActivity.class);
		LinearLayout blocks = (LinearLayout) main.findViewById(R.id.ll_home_product);
		waitUntil(() -> blocks.getChildCount() == 3);
		assertTrue(blocks.getChildAt(0).performClick());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		assertEquals("您还没有添加过爱车，请添加", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's click handler so the add-brand screen is started.
		idle(0);
		follow(main, AddBrandActivity.class);
	}

	@Test
	public void homeOffersRetryOnAnEmptyReply() throws Exception {
		// Set before the screen starts, so the home content request gets the empty body.
		replyWith("");
		homeOffersRetry();
	}

	@Test
	public void homeOffersRetryOnAReplyThatIsNotJson() throws Exception {
		replyWith("<html>error</html>");
		homeOffersRetry();
	}

	@Test
	public void carListEndsItsDialogOnAnEmptyReply() throws Exception {
		carListEndsItsDialog("");
	}

	@Test
	public void carListEndsItsDialogOnAReplyThatIsNotJson() throws Exception {
		carListEndsItsDialog("<html>error</html>");
	}

	@Test
	public void carListThatArrivesAfterTheScreenIsGoneIsDropped() throws Exception {
		signIn();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Built through a controller instead of start, so the test can drive pause, stop and
		// destroy itself.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		LinearLayout blocks = (LinearLayout) controller.get().findViewById(R.id.ll_home_product);
		waitUntil(() -> blocks.getChildCount() == 3);
		assertTrue(blocks.getChildAt(0).performClick());
		// the car list arrives while the screen closes
		Thread.sleep(1000);
		controller.pause().stop().destroy();
		idle(1000);
		// null means the late reply started neither the product screen nor the add-car screen.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	/** The home content does not load: the spinner goes and the retry link shows. */
	private static void homeOffersRetry() {
		MainActivity main = start(MainActivity.class);
		View retry = main.findViewById(R.id.tv_home_tryagain);
		waitUntil(() -> retry.getVisibility() == View.VISIBLE);
		// The progress bar must be gone as well as the retry link shown.
		assertEquals(View.GONE, main.findViewById(R.id.pb_home).getVisibility());
	}

	/** A product tap while the car list request gets this reply: the loading dialog goes with a message. */
	private void carListEndsItsDialog(String body) throws Exception {
		signIn();
		MainActivity main = start(MainActivity.class);
		LinearLayout blocks = (LinearLayout) main.findViewById(R.id.ll_home_product);
		waitUntil(() -> blocks.getChildCount() == 3);
		// Set after the blocks have loaded, so only the tap's car list request gets this body.
		replyWith(body);
		assertTrue(blocks.getChildAt(0).performClick());
		// Right after the tap the latest dialog is the car list's loading dialog; it must be
		// showing before the test can see it close.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		waitUntil(() -> !loading.isShowing());
		assertEquals(BAD_REPLY, lastToast());
	}
}
