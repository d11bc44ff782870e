/*
 * Drives the home screen's three-tab pager by tapping indicators, by a synthetic swipe and with
 * the back key, reading each indicator's colour level by reflection. The back key must be pressed
 * twice: the first press only shows a toast, and the second finishes the activity and leaves the
 * json cache's isUpdated entry as "no".
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.util.ACache;
import com.prilerix.maibei.widget.ChangeColorText;

import java.lang.reflect.Field;

import org.junit.Test;

public class MainTest extends AppTestSupport {

	@Test
	public void indicatorsAndSwipesSwitchTabsAndBackTwiceExits() throws Exception {
		MainActivity main = start(MainActivity.class);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vp_main);
		assertEquals(0, pager.getCurrentItem());
		assertEquals("true false false", highlighted(main));

		click(main, R.id.cc_main_three);
		assertEquals(2, pager.getCurrentItem());
		assertEquals("false false true", highlighted(main));

		// A drag from 0.2 to 0.8 of the width moves rightwards, so the pager goes back from tab
		// index 2 to tab index 1.
		swipe(pager, 0.2f, 0.8f);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("false true false", highlighted(main));

		back(main);
		assertEquals("再次点击将退出程序", lastToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
		assertEquals("no", ACache.get(main, "json").getAsString("isUpdated"));
	}

	@Test
	public void otherKeysAreLeftToTheSystem() {
		MainActivity main = start(MainActivity.class);
		// asked of the screen's own key handler, whatever view has the focus
		KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// false means the screen does not consume the key, so the system's default handling
		// applies.
		assertFalse(main.onKeyDown(volumeUp.getKeyCode(), volumeUp));
	}

	/** Whether each tab indicator is drawn in its highlight colour (its colour level, 0 to 1, near 1). */
	private static String highlighted(MainActivity main) throws Exception {
		// mAlpha is private to ChangeColorText, hence the reflection; a level above 0.9 counts as
		// highlighted, which leaves room for a level that has not quite reached 1.
		Field level = ChangeColorText.class.getDeclaredField("mAlpha");
		level.setAccessible(true);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.cc_main_one, R.id.cc_main_two, R.id.cc_main_three }) {
			sb.append(sb.length() > 0 ? " " : "").append(level.getFloat(main.findViewById(id)) > 0.9f);
		}
		return sb.toString();
	}

	/** Drags a finger across the view from one fraction of its width to another. */
	private static void swipe(View view, float from, float to) {
		// All events share the down time t; moves come 20 ms apart and the up at 220 ms, giving
		// the pager a finite drag speed. For example, on a 480-pixel-wide view with from 0.2 and
		// to 0.8, step i = 5 lands at 480 * 0.5 = 240.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
		for (int i = 1; i <= 10; i++) {
			float x = view.getWidth() * (from + (to - from) * i / 10);
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
		// frames: the pager settles as the display draws it
		View decor = view.getRootView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty frames of 16 ms, about one second, let the pager's scroll settle before the caller
		// reads the current item.
		for (int i = 0; i < 60; i++) {
			idle(16);
			decor.draw(canvas);
		}
	}

	/**
	 * Sends a full down-and-up pair, as a physical key press does.
	 */
	private static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
