/*
 * Covers the mine tab and its account entries. They are disabled while signed out. Once signed in,
 * the tab shows the user's phone, name, order counts and portrait, and each entry opens its screen
 * with its extras. Counts must also appear after signing in while the tab already exists, and a
 * portrait reply handled after the screen is destroyed must do no harm. Counts and portrait come
 * from asynchronous requests, so the tests poll for them before reading. open pairs an entry's
 * click with the screen it starts.
 */
package com.prilerix.maibei.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.AddressActivity;
import com.prilerix.maibei.activity.CollectionActivity;
import com.prilerix.maibei.activity.FeedbackActivity;
import com.prilerix.maibei.activity.LoginActivity;
import com.prilerix.maibei.activity.MainActivity;
import com.prilerix.maibei.activity.MyCarActivity;
import com.prilerix.maibei.activity.MyOrderAllActivity;
import com.prilerix.maibei.activity.MyOrderPaidActivity;
import com.prilerix.maibei.activity.MyOrderToBeEvaluationActivity;
import com.prilerix.maibei.activity.MyOrderUnpaidActivity;
import com.prilerix.maibei.activity.RegActivity;
import com.prilerix.maibei.activity.SetDataActivity;
import com.prilerix.maibei.activity.SettingActivity;
import com.prilerix.maibei.util.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class MineFragmentTest extends AppTestSupport {

	@Test
	public void signedOutOffersLoginAndRegisterOnly() {
		MainActivity main = start(MainActivity.class);
		assertEquals(View.GONE, main.findViewById(R.id.tv_mine_phone).getVisibility());
		for (int id : new int[] { R.id.rl_mine_message, R.id.rl_mine_order, R.id.rl_mine_unpaid, R.id.rl_mine_car,
				R.id.rl_mine_address, R.id.rl_mine_feedback }) {
			// Every account entry is disabled; only login and register are left to use.
			assertFalse(main.findViewById(id).isEnabled());
		}
		click(main, R.id.btn_mine_login);
		follow(main, LoginActivity.class);
		click(main, R.id.btn_mine_reg);
		follow(main, RegActivity.class);
	}

	@Test
	public void mineShowsTheUserWithOrderCountsAndOpensEachEntry() {
		signIn();
		// the main screen the login opens
		MainActivity main = start(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("13800138000", text(main, R.id.tv_mine_phone));
		assertEquals("小麦", text(main, R.id.tv_mine_name));
		// The counts arrive after the screen starts: 3 unpaid, 2 paid and 2 to be evaluated.
		waitUntil(() -> "3".equals(text(main, R.id.tv_mine_unpaid_remind)));
		assertEquals("2", text(main, R.id.tv_mine_paid_remind));
		assertEquals("2", text(main, R.id.tv_mine_tobeevaluation_remind));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_mine_unpaid_remind).getVisibility());
		// The portrait URL is the server base plus /portrait/1, stored on the application once the
		// user data has arrived.
		String portrait = server.baseUrl() + "/portrait/1";
		waitUntil(() -> portrait.equals(MyApplication.getInstance().getPortrait()));
		// the downloaded picture replaces the layout's default one
		ImageView picture = (ImageView) main.findViewById(R.id.iv_mine_portrait);
		// The created-from resource id differs from default_portrait only after the downloaded
		// image has been set.
		waitUntil(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.default_portrait);

		assertEquals(portrait, open(main, R.id.rl_mine_message, SetDataActivity.class).getIntent().getStringExtra("portraitUrl"));
		// The default -1 keeps a missing num from matching a real count.
		assertEquals(3, open(main, R.id.rl_mine_unpaid, MyOrderUnpaidActivity.class).getIntent().getIntExtra("num", -1));
		assertEquals(2, open(main, R.id.rl_mine_paid, MyOrderPaidActivity.class).getIntent().getIntExtra("num", -1));
		assertEquals(2, open(main, R.id.rl_mine_tobeevaluation, MyOrderToBeEvaluationActivity.class).getIntent()
				.getIntExtra("num", -1));
		open(main, R.id.rl_mine_order, MyOrderAllActivity.class);
		open(main, R.id.rl_mine_car, MyCarActivity.class);
		open(main, R.id.rl_mine_collection, CollectionActivity.class);
		open(main, R.id.rl_mine_address, AddressActivity.class);
		open(main, R.id.rl_mine_feedback, FeedbackActivity.class);
		open(main, R.id.rl_mine_setting, SettingActivity.class);
	}

	/**
	 * Clicks the entry and returns the screen of the given class that follow finds started from
	 * main.
	 */
	private static <T extends Activity> T open(MainActivity main, int entry, Class<T> screen) {
		click(main, entry);
		return follow(main, screen);
	}

	@Test
	public void orderCountsShowAfterSigningInFromTheSignedOutTab() {
		// The tab is built while signed out, and signIn then runs without building a new screen.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		signIn();
		// Pause then resume is the only step between signing in and the counts appearing.
		main.pause().resume();
		waitUntil(() -> "3".equals(text(main.get(), R.id.tv_mine_unpaid_remind)));
		for (int id : new int[] { R.id.tv_mine_unpaid_remind, R.id.iv_mine_unpaid_remind, R.id.tv_mine_paid_remind,
				R.id.iv_mine_paid_remind, R.id.tv_mine_tobeevaluation_remind, R.id.iv_mine_tobeevaluation_remind }) {
			// isShown also requires every parent to be visible, so this checks the whole remind
			// row, not just the views.
			assertTrue(main.get().findViewById(id).isShown());
		}
	}

	@Test
	public void portraitReplyArrivingAfterTheScreenIsGoneIsIgnored() {
		signIn();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Waits for the first portrait load to finish so the run below does not overlap it.
		waitUntil(() -> MyApplication.getInstance().getPortrait() != null);
		MineFragment mine = (MineFragment) main.get().getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof MineFragment).findFirst().get();
		// the portrait request is answered, its reply not yet handled, when the user leaves
		((Runnable) ReflectionHelpers.getField(mine, "getPortrait")).run();
		main.pause().stop().destroy();
		// idle runs the pending reply after destroy; the test passes as long as handling it throws
		// nothing.
		idle(0);
	}
}
