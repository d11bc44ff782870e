/*
 * Checks the feedback screen: choosing a type from its popup, the rules for content and type,
 * sending, and ending the wait on a bad reply. chooseType drives the popup the application last
 * opened and checks that the chosen name lands in the type label.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class FeedbackTest extends AppTestSupport {

	/** Opens the type popup and taps the type at the position. */
	private static void chooseType(FeedbackActivity feedback, int position, String name) {
		click(feedback, R.id.ll_feedback_type);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView types = (ListView) popup.getContentView().findViewById(R.id.lv_popup_feedback);
		// Lets the popup's list lay out its rows; getChildAt needs them, and a child index equals
		// the position only while the list starts at its first row.
		idle(100);
		assertTrue(visibleTexts(types), visibleTexts(types).contains(name));
		assertTrue(types.performItemClick(types.getChildAt(position), position, position));
		assertFalse(popup.isShowing());
		assertEquals(name, text(feedback, R.id.tv_feedback_type));
	}

	@Test
	public void feedbackWithItsTypeIsSent() {
		signIn();
		FeedbackActivity feedback = start(FeedbackActivity.class);
		chooseType(feedback, 2, "订单问题");
		type(feedback, R.id.et_feedback_content, "希望订单能按门店筛选");
		click(feedback, R.id.btn_feedback_send);
		waitUntil(feedback::isFinishing);
		assertEquals("反馈已经提交，感谢您的支持", lastToast());
	}

	@Test
	public void feedbackNeedsContentAndAType() {
		signIn();
		FeedbackActivity feedback = start(FeedbackActivity.class);
		assertFalse(feedback.findViewById(R.id.btn_feedback_send).isEnabled());
		// Content of spaces only keeps the button off; the type is checked only when send is
		// tapped.
		type(feedback, R.id.et_feedback_content, "  ");
		assertFalse(feedback.findViewById(R.id.btn_feedback_send).isEnabled());
		type(feedback, R.id.et_feedback_content, "列表太慢");
		assertTrue(feedback.findViewById(R.id.btn_feedback_send).isEnabled());
		click(feedback, R.id.btn_feedback_send);
		assertEquals("请选择反馈类型", lastToast());
		idle(100);
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void feedbackThatGetsAnEmptyReplyEndsItsWait() throws Exception {
		sendGetting("");
	}

	@Test
	public void feedbackThatGetsAReplyThatIsNotJsonEndsItsWait() throws Exception {
		sendGetting("<html>error</html>");
	}

	/** Sends feedback while the server answers with the reply: the dialog ends with the message, the screen stays. */
	private void sendGetting(String reply) throws Exception {
		signIn();
		FeedbackActivity feedback = start(FeedbackActivity.class);
		chooseType(feedback, 0, "爱车问题");
		type(feedback, R.id.et_feedback_content, "列表太慢");
		// The type and content pass the screen's own checks first, so the send request is the one
		// that gets the bad reply.
		replyWith(reply);
		click(feedback, R.id.btn_feedback_send);
		// Reads the screen's private dialog field by reflection, so renaming it breaks this test.
		waitUntil(() -> !((Dialog) ReflectionHelpers.getField(feedback, "dialog")).isShowing());
		assertEquals(BAD_REPLY, lastToast());
		assertFalse(feedback.isFinishing());
	}
}
