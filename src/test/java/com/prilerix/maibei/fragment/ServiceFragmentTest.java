/*
 * Checks the service icons that MainActivity shows after its cc_main_two click: the first single
 * tap ever shows a tip dialog and starts nothing, and once the tip is closed every icon opens its
 * page on two quick taps. tap() sends a down/up pair straight to an icon's view, and open() taps
 * twice and then expects the page.
 */
package com.prilerix.maibei.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.Article1Activity;
import com.prilerix.maibei.activity.Article2Activity;
import com.prilerix.maibei.activity.Article3Activity;
import com.prilerix.maibei.activity.Article4Activity;
import com.prilerix.maibei.activity.ChatActivity;
import com.prilerix.maibei.activity.ClubActivity;
import com.prilerix.maibei.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ServiceFragmentTest extends AppTestSupport {

	@Test
	public void firstTapShowsTheTipOnceAndDoubleTapsOpenEachPage() {
		MainActivity main = start(MainActivity.class);
		click(main, R.id.cc_main_two);

		// one tap: the first-use tip, no page
		tap(main, R.id.iv_service_article1);
		assertNull(shadowOf(main).peekNextStartedActivity());
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		// performClick is true only if a click listener ran; the next line shows that this
		// listener closed the tip.
		assertTrue(tip.findViewById(R.id.iv_club_tips2).performClick());
		assertFalse(tip.isShowing());
		// the second tap within 600 ms opens the page
		tap(main, R.id.iv_service_article1);
		follow(main, Article1Activity.class);

		open(main, R.id.iv_service_article2, Article2Activity.class);
		open(main, R.id.iv_service_article3, Article3Activity.class);
		open(main, R.id.iv_service_article4, Article4Activity.class);
		open(main, R.id.iv_service_chat, ChatActivity.class);
		open(main, R.id.iv_service_club, ClubActivity.class);
		// Dialogs holding the tip's close view are counted over the whole test: one means no later
		// first tap brought the tip back.
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.findViewById(R.id.iv_club_tips2) != null).count());
	}

	private static void open(MainActivity main, int icon, Class<? extends Activity> page) {
		tap(main, icon);
		tap(main, icon);
		follow(main, page);
	}

	/** A finger put down on the icon and lifted. */
	private static void tap(MainActivity main, int icon) {
		View view = main.findViewById(icon);
		// Down and up share the down time t; the up's event time of t + 50 makes a 50 ms press at
		// view point (10, 10).
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}
}
