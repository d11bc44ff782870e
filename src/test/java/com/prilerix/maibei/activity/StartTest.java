/*
 * Checks launch routing. A first start shows the guide, whose start button opens the main screen
 * with a three-page pager. A later start finishes at once and goes through the buffer screen,
 * which opens the main screen after a delay the test polls for.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;

import org.junit.Test;

public class StartTest extends AppTestSupport {

	@Test
	public void firstLaunchShowsGuideThenMainAndLaterLaunchesGoThroughBuffer() {
		StartUpActivity guide = start(StartUpActivity.class);
		click(guide, R.id.btn_startup_start);
		MainActivity main = follow(guide, MainActivity.class);
		assertEquals(3, ((ViewPager) main.findViewById(R.id.vp_main)).getAdapter().getCount());

		StartUpActivity again = start(StartUpActivity.class);
		assertTrue(again.isFinishing());
		BufferActivity buffer = follow(again, BufferActivity.class);
		waitUntil(() -> shadowOf(buffer).peekNextStartedActivity() != null);
		follow(buffer, MainActivity.class);
	}
}
