/*
 * Drives the app's start-up the way a user would under Robolectric. Each activity is built from
 * the intent the previous one started, worker threads and the main looper are given time to run,
 * and the visible texts of each screen are printed. The first pass goes from the launcher activity
 * through its start button to MainActivity. The second launch follows StartUpActivity through
 * BufferActivity, waiting until that one starts the main screen.
 */
package com.prilerix.maibei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.prilerix.maibei.activity.BufferActivity;
import com.prilerix.maibei.activity.MainActivity;
import com.prilerix.maibei.activity.StartUpActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of starting the app (README): on a fresh install, starts the launcher activity as a
 * launcher does, taps the guide's start button and prints each screen it passes; then launches it
 * again, through the splash screen. Run it with
 * -Dtest=AppStart -Dmaibei.server=http://127.0.0.1:PORT (the backend replacement).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void launch() throws Exception {
		// The same intent a launcher sends, so StartUpActivity sees a normal launch.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.prilerix.maibei", StartUpActivity.class.getName());
		Activity guide = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
		print(guide);
		// The start button's click starts the next activity; Robolectric records the intent rather
		// than launching it.
		guide.findViewById(R.id.btn_startup_start).performClick();
		Intent next = shadowOf(guide).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Two seconds of real time let replies arrive before the main screen is printed.
		run(2000);
		print(main);

		// a second launch goes through the splash screen
		Activity again = Robolectric.buildActivity(StartUpActivity.class, launcher).setup().get();
		// On this launch StartUpActivity starts BufferActivity, which is then built from that
		// recorded intent.
		Activity buffer = Robolectric.buildActivity(BufferActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
		print(buffer);
		// BufferActivity starts the main screen only after some time, so the loop polls in 100 ms
		// steps until an intent appears.
		while ((next = shadowOf(buffer).getNextStartedActivity()) == null) {
			run(100);
		}
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		run(2000);
		print(main);
	}

	/** Lets the screens work for the given real time: replies arrive from worker threads. */
	private static void run(long millis) throws InterruptedException {
		// Sleeps in 50 ms steps so worker threads can finish, and advances the looper clock by the
		// same amount so posted and delayed messages run.
		for (long i = 0; i < millis; i += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		System.out.print(AppTestSupport.visibleTexts(activity.getWindow().getDecorView()));
	}
}
