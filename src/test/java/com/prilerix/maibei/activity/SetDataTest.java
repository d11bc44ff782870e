package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.MyApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The profile screen loads (1006), saves nickname, sex and birthday (1005) and uploads the portrait (1010). */
public class SetDataTest extends AppTestSupport {

	/** Opens the profile as the Mine tab does, with the portrait address 1011 gives; waits for 1006 and the portrait. */
	private SetDataActivity openProfile() {
		// The portrait address points at the test server, which serves a placeholder until a
		// portrait is uploaded.
		Intent intent = new Intent().putExtra("portraitUrl", server.baseUrl() + "/portrait/1");
		SetDataActivity data = start(SetDataActivity.class, intent);
		Set<?> downloads = ReflectionHelpers.getStaticField(LruCacheUtil.class, "tasks");
		// A non-empty nickname shows that the profile reply was applied, and an empty tasks set
		// shows that the portrait download is done; waiting for only one would let the other
		// change the screen mid-test.
		waitUntil(() -> text(data, R.id.et_set_data_nick).length() > 0 && downloads.isEmpty());
		// Runs what the finished download posted to the main thread.
		idle(0);
		return data;
	}

	@Test
	public void profileLoadsAndSavesNicknameSexAndBirthday() {
		signIn();
		SetDataActivity data = openProfile();
		assertEquals("小麦", text(data, R.id.et_set_data_nick));
		assertEquals("男", text(data, R.id.tv_set_data_sex));
		assertEquals("1990-5-1", text(data, R.id.tv_set_data_birthday));

		type(data, R.id.et_set_data_nick, "大麦");
		click(data, R.id.rl_set_data_sex);
		// Item 1 of the sex list is 女, as the next check shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("女", text(data, R.id.tv_set_data_sex));
		click(data, R.id.rl_set_data_birth);
		DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 2 is March, shown as 03.
		birth.updateDate(1992, 2, 8);
		birth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		// The picked date shows with padded month and day, while a loaded birthday shows unpadded
		// as 1992-3-8.
		assertEquals("1992年03月08日", text(data, R.id.tv_set_data_birthday));

		click(data, R.id.rl_set_data_save);
		// The screen finishing marks the save reply as handled.
		waitUntil(() -> data.isFinishing());
		assertEquals("保存成功", lastToast());
		// The saved nickname is also kept in MyApplication.
		assertEquals("大麦", MyApplication.getInstance().getNickName());

		SetDataActivity again = openProfile();
		assertEquals("大麦", text(again, R.id.et_set_data_nick));
		assertEquals("女", text(again, R.id.tv_set_data_sex));
		assertEquals("1992-3-8", text(again, R.id.tv_set_data_birthday));
	}

	@Test
	public void portraitPickedFromGalleryIsUploadedAndShown() throws Exception {
		signIn();
		SetDataActivity data = openProfile();
		click(data, R.id.iv_set_data_portrait);
		// Item 0 of the portrait dialog starts an ACTION_PICK for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity shadow = shadowOf(data);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning the picked image's URI makes the screen start a crop for it.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF1E88E5);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));

		ImageView portrait = (ImageView) data.findViewById(R.id.iv_set_data_portrait);
		// Checks identity: the shown bitmap must be the crop result itself, not the downloaded
		// placeholder.
		waitUntil(() -> portrait.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) portrait.getDrawable()).getBitmap() == photo);
		assertSame(photo, ((BitmapDrawable) portrait.getDrawable()).getBitmap());

		// the server now hands out the uploaded JPEG instead of its placeholder
		HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + "/portrait/1").openConnection();
		assertTrue(conn.getContentType().startsWith("image/jpeg"));
		conn.disconnect();
	}

	/** Picks a picture from the gallery and crops it, as the user does; the screen then uploads it. */
	private static Bitmap pickPortrait(SetDataActivity data) {
		click(data, R.id.iv_set_data_portrait);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity shadow = shadowOf(data);
		// The same two results as the gallery test, without its checks; the photo is returned so
		// callers can compare it with what the screen shows.
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		return photo;
	}

	/** Waits until the screen's dialog is closed; the bad-reply message must have been shown. */
	private static void waitForBadReply(SetDataActivity data, String dialog) {
		// The field is read at the moment of the call, so the screen must already have created
		// that dialog.
		Dialog shown = ReflectionHelpers.getField(data, dialog);
		waitUntil(() -> !shown.isShowing());
		assertEquals(BAD_REPLY, lastToast());
		// Clears the toasts so the next step's check cannot pass on this message.
		ShadowToast.reset();
	}

	/**
	 * Runs the screen's three requests in order (loading, saving, uploading), each against the
	 * broken reply the caller set up.
	 */
	private static void badRepliesCloseEachDialog() {
		SetDataActivity data = start(SetDataActivity.class);
		waitForBadReply(data, "getDataDialog");
		click(data, R.id.rl_set_data_save);
		waitForBadReply(data, "dialog");
		pickPortrait(data);
		waitForBadReply(data, "portraitDialog");
	}

	@Test
	public void emptyRepliesCloseEachDialogWithAMessage() throws Exception {
		signIn();
		replyWith("");
		badRepliesCloseEachDialog();
	}

	@Test
	public void repliesThatAreNotJsonCloseEachDialogWithAMessage() throws Exception {
		signIn();
		replyWith("<html>error</html>");
		badRepliesCloseEachDialog();
	}

	@Test
	public void birthdayPickedWithEmptyNicknameIsSaved() {
		signIn();
		SetDataActivity data = openProfile();
		// The nickname is cleared; saving must still keep the picked birthday.
		type(data, R.id.et_set_data_nick, "");
		click(data, R.id.rl_set_data_birth);
		DatePickerDialog birth = (DatePickerDialog) ShadowDialog.getLatestDialog();
		birth.updateDate(1992, 2, 8);
		birth.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		click(data, R.id.rl_set_data_save);
		waitUntil(() -> data.isFinishing());

		// Reopened without a portrait address; the loading dialog closing marks the profile reply
		// as applied.
		SetDataActivity again = start(SetDataActivity.class);
		Dialog loading = ReflectionHelpers.getField(again, "getDataDialog");
		waitUntil(() -> !loading.isShowing());
		assertEquals("1992-3-8", text(again, R.id.tv_set_data_birthday));
	}

	@Test
	public void portraitUploadedByUserWithoutOneIsShown() {
		signIn();
		SetDataActivity data = start(SetDataActivity.class);
		// No portraitUrl extra is given, as for a user who has no portrait.
		Dialog loading = ReflectionHelpers.getField(data, "getDataDialog");
		waitUntil(() -> !loading.isShowing());
		Bitmap photo = pickPortrait(data);
		Dialog uploading = ReflectionHelpers.getField(data, "portraitDialog");
		waitUntil(() -> !uploading.isShowing());
		ImageView portrait = (ImageView) data.findViewById(R.id.iv_set_data_portrait);
		// Once the upload dialog has closed, the view shows the picked bitmap itself.
		assertSame(photo, ((BitmapDrawable) portrait.getDrawable()).getBitmap());
	}
}
