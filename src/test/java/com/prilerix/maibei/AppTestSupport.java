/*
 * Base for the app tests. Before each test, it clears the database helper's static instance,
 * starts a BackendServer on a free port and puts its address in the maibei.server property; after
 * the test, it stops the server. replyWith can switch that property to a server returning a fixed
 * body. The helpers drive screens through Robolectric: starting activities, following the intent a
 * screen started, passing results back, tapping list rows and reading visible text. waitUntil and
 * idle let worker-thread replies reach the main looper.
 */
package com.prilerix.maibei;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

import com.prilerix.maibei.activity.LoginActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.util.MyApplication;

/** Starts the backend replacement for each test, points the app at it, and drives screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	/** NetUtil's message for a reply that is empty or not what the app expects. */
	protected static final String BAD_REPLY = "(-1,-3) 网络连接错误,请稍后重试";

	protected BackendServer server;

	private HttpServer badServer;

	@Before
	public void startServer() throws Exception {
		// Each test is a fresh install: the helper's static instance would keep the last test's database.
		ReflectionHelpers.setStaticField(DbOpenHelper.class, "instance", null);
		// Port 0 lets the system pick a free port, so tests do not clash over one.
		server = BackendServer.start(0);
		System.setProperty("maibei.server", server.baseUrl());
	}

	@After
	public void stopServer() {
		// Cleared so a later test never talks to a stopped server.
		System.clearProperty("maibei.server");
		server.stop();
		// Set only when the test called replyWith.
		if (badServer != null) {
			badServer.stop(0);
		}
	}

	/** From now on every request gets HTTP 200 with this body (an empty reply, or one that is not JSON). */
	protected void replyWith(String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Bound to a free local port. The BackendServer keeps running but receives no requests
		// once the property points here.
		badServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		badServer.createContext("/", ex -> {
			// The request body is read before replying, and every path and method gets the same
			// reply.
			ex.getRequestBody().readAllBytes();
			// A length of -1 tells the JDK server there is no body, so an empty body is sent as an
			// empty reply rather than chunked.
			ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		badServer.start();
		System.setProperty("maibei.server", "http://127.0.0.1:" + badServer.getAddress().getPort());
	}

	/** Runs the main looper (and its clock) until the condition holds: replies arrive from worker threads. */
	protected static void waitUntil(Callable<Boolean> condition) {
		// Fails the test after 15 s of real time.
		long end = System.currentTimeMillis() + 15000;
		try {
			// Boolean.TRUE.equals treats a null result as false.
			while (!Boolean.TRUE.equals(condition.call())) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(10);
				// Each round sleeps briefly for worker threads, then advances the main looper 50
				// ms so their posted results and any timers run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Advances the main looper's clock by the given milliseconds. */
	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible, as on
		// screen.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent());
	}

	/** Starts the activity that {@code from} started last, with its intent, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		// Takes the next recorded started intent; the test fails if none was started or another
		// class was.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return start(expected, intent);
	}

	/** Hands the finished activity's result back to the activity that started it for a result. */
	protected static void returnResult(Activity caller, Activity finished) {
		// Only a finished activity has a result to pass back.
		assertTrue(finished.isFinishing());
		// The caller's pending startActivityForResult request is matched with the finished
		// activity's result code and intent.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The list's row at the position, laid out as on screen. */
	protected static View row(ListView list, int position) {
		// Idling first lets a pending layout place the rows. getChildAt counts only visible rows:
		// with row 3 first on screen, position 5 is child 2.
		idle(0);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected static void tapRow(ListView list, int position) {
		// performItemClick returns true only when the list has an item-click listener, so a list
		// without one fails here.
		assertTrue(list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position)));
	}

	protected static String rowText(ListView list, int position) {
		return visibleTexts(row(list, position));
	}

	protected static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The texts of the visible TextViews under the view, one per line. */
	public static String visibleTexts(View view) {
		StringBuilder sb = new StringBuilder();
		// An invisible or gone view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Empty texts are left out; texts come depth first, in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Signs the demo user in through LoginActivity, as a user does. */
	protected static void signIn() {
		// Uses the demo account the backend knows, and waits until the application reports a
		// login.
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.edt_login_username, "13800138000");
		type(login, R.id.edt_login_pwd, "123456");
		click(login, R.id.btn_login_login);
		waitUntil(() -> MyApplication.getInstance().isLogin());
	}
}
