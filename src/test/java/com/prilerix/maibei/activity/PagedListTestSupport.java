/*
 * Helpers that drive list screens under Robolectric the way a user would. list() and rows() find a
 * list and count its data rows. row() scrolls until a row with a given text is laid out, so that
 * tap() can click a view inside it. pullUp() fakes the drag that asks for the next page, and
 * confirm() and waitForToast() check how the screen answers. Every scroll is followed by idle() so
 * the main looper lays out the new children before they are read; the helpers are static and share
 * no state beyond the Robolectric shadows.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.AppTestSupport;

import org.robolectric.shadows.ShadowAlertDialog;

/** Lists, their rows, pull-up paging and confirmation dialogs, as a user works them. */
public abstract class PagedListTestSupport extends AppTestSupport {

	/** The list view of the id (inside a pull-to-refresh list, its list). */
	protected static ListView list(Activity activity, int id) {
		View v = activity.findViewById(id);
		// A PullToRefreshListView wraps the real ListView; anything else at the id must itself be
		// a ListView, or the cast throws ClassCastException.
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** Rows of the list, without its header and footer views. */
	protected static int rows(ListView list) {
		// getCount includes header and footer views, so one header, one footer and 10 data items
		// give a count of 12 and this returns 10; a list without an adapter counts as empty.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Scrolls the list until a row showing the text is on screen and returns that row. */
	protected static View row(ListView list, String text) {
		// Only laid-out children can be searched, so each adapter position is selected in turn; a
		// text that is on no row fails only after every position was tried.
		for (int p = 0; p < list.getCount(); p++) {
			list.setSelection(p);
			// Lets the list lay out its children for the new selection before getChildAt reads
			// them.
			idle(100);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (visibleTexts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the view of the id inside the row. */
	protected static void tap(View row, int id) {
		// performClick returns false when the view has no click listener, so a button that does
		// nothing fails here; an id missing from the row throws NullPointerException.
		assertTrue(row.findViewById(id).performClick());
	}

	/** Scrolls to the end of the pull-to-refresh view's content, then drags up past its footer and lets go. */
	protected static void pullUp(View view) {
		if (view instanceof PullToRefreshListView) {
			ListView list = ((PullToRefreshListView) view).getRefreshableView();
			// Selects the last data row, skipping footers, so the list is at its end before the
			// drag starts.
			list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		} else {
			// Any other view must hold a ScrollView as its first child, whose first child is the
			// content; scrolling by the content's full height reaches the bottom.
			ScrollView content = (ScrollView) ((ViewGroup) view).getChildAt(0);
			content.scrollTo(0, content.getChildAt(0).getHeight());
		}
		idle(100);
		long t = SystemClock.uptimeMillis();
		// The drag starts 5 px above the bottom edge, at the horizontal middle.
		float x = view.getWidth() / 2f, y = view.getHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves up in 10 px steps over the view's full height, for example 80 moves for an 800 px
		// view, so the pull passes any footer before ACTION_UP releases it.
		for (int dy = 10; dy <= view.getHeight(); dy += 10) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - dy, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - view.getHeight(), 0));
	}

	/** Checks the message of the dialog on screen and taps its positive button. */
	protected static void confirm(String message) {
		// Only the most recently created AlertDialog is checked; an older dialog still on screen
		// is ignored.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
	}

	/** Waits for a toast with the text. */
	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(lastToast()));
	}
}
