/*
 * Drives the address screens as a signed-in user: the list, adding, editing, setting a default,
 * deleting and picking, with replies coming from the test setup unless replyWith replaces them.
 * The helpers at the top walk the real screen chain, from the area row to the province list to the
 * city list, and hand each screen's result back down the stack. Tests of failing replies first let
 * the normal requests load and then call replyWith, so only the request under test gets the bad
 * answer. They finish through assertBadReplyShown, which needs the progress dialog to be the
 * latest dialog opened.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Address;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The addresses (1018, default 1017, delete 1016), adding one with province and city (1015), editing
 * one (1020); a new address appears in the address picker. An empty reply, one that is not JSON or
 * one without its data ends the wait with a message.
 */
public class AddressTest extends AppTestSupport {

	/** Taps the title bar's button with the text. */
	private static void clickText(Activity activity, String text) {
		// Collects every view in the window whose text matches, title bar included, and taps the
		// first one found; if nothing matches, get(0) throws and the test fails there.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
	}

	/** Picks the province and the city at the positions through the area row of the screen. */
	private static void pickArea(Activity screen, int province, int city) {
		click(screen, R.id.rl_add_address_area);
		AddProvinceActivity provinces = follow(screen, AddProvinceActivity.class);
		tapRow((ListView) provinces.findViewById(R.id.lv_add_province), province);
		AddCityActivity cities = follow(provinces, AddCityActivity.class);
		tapRow((ListView) cities.findViewById(R.id.lv_add_city), city);
		// The inner screen's result is returned before the outer one's, in the order the screens
		// were stacked: the city list answers the province list, and then the province list
		// answers the screen that opened it.
		returnResult(provinces, cities);
		returnResult(screen, provinces);
	}

	/** Taps the list's row with a finger: down and up on it, as a touch screen sends them. */
	private static void fingerTap(ListView list, int position) {
		View row = row(list, position);
		// Aims at the row's vertical middle, 5 px in from the left edge; a row with top 120 and
		// height 60 gets y = 150.
		float y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down and up land on one point 50 ms apart, so the list takes them as a tap through its
		// own touch handling rather than through performItemClick.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, y, 0));
		// Gives the list's posted click handling time to run, so the caller can follow the screen
		// it starts.
		idle(1000);
	}

	@Test
	public void addAddressWithProvinceAndCityAppearsInTheListAndPicker() {
		signIn();
		AddressActivity addresses = start(AddressActivity.class);
		ListView list = (ListView) addresses.findViewById(R.id.lv_address_address);
		// The first load is asynchronous and the test data holds two addresses; row text is the
		// name, the phone, then province, city and street joined by two spaces, each part on its
		// own line.
		waitUntil(() -> list.getCount() == 2);
		assertTrue(rowText(list, 0).startsWith("王小麦\n13800138000\n"));
		assertTrue(rowText(list, 0).contains("广东省  广州市  越秀区中山五路33号\n"));

		clickText(addresses, "新增");
		AddAddressActivity add = follow(addresses, AddAddressActivity.class);
		// The checks run in a fixed order, and each toast shows only once the fields before it
		// pass: the name, then an 11-digit phone (the 10-digit one is refused), then the area.
		click(add, R.id.btn_address_add_confirm);
		assertEquals("姓名不能为空", lastToast());
		type(add, R.id.et_address_add_name, "李四");
		type(add, R.id.et_address_add_phone, "1390000222");
		click(add, R.id.btn_address_add_confirm);
		assertEquals("请输入正确的手机号码", lastToast());
		type(add, R.id.et_address_add_phone, "13900002222");
		type(add, R.id.et_address_add_address, "东城区莞太路1号");
		click(add, R.id.btn_address_add_confirm);
		assertEquals("请选择所在地区", lastToast());

		// Back from the city list: the provinces can still be tapped
		click(add, R.id.rl_add_address_area);
		AddProvinceActivity provinces = follow(add, AddProvinceActivity.class);
		ListView provinceList = (ListView) provinces.findViewById(R.id.lv_add_province);
		// Touch events are used here instead of performItemClick so that the list's own tap path
		// is what gets checked after the city list was backed out of.
		fingerTap(provinceList, 1);
		AddCityActivity cities = follow(provinces, AddCityActivity.class);
		cities.onBackPressed();
		// Backing out still hands the city list's result to the province list, as a real back
		// press would, before the next tap.
		returnResult(provinces, cities);
		fingerTap(provinceList, 2);
		follow(provinces, AddCityActivity.class);

		pickArea(add, 2, 2);
		assertEquals("广东省  东莞市", text(add, R.id.tv_address_add_area));
		click(add, R.id.btn_address_add_confirm);
		// Saving waits on a request, so the screen finishes only after the reply, and the toast is
		// read afterwards.
		waitUntil(() -> add.isFinishing());
		assertEquals("添加成功", lastToast());

		// A new list screen loads afresh, so the address showing as the third row proves it was
		// stored, not just added to the old list.
		ListView again = (ListView) start(AddressActivity.class).findViewById(R.id.lv_address_address);
		assertEquals(3, again.getCount());
		assertTrue(rowText(again, 2).startsWith("李四\n13900002222\n广东省  东莞市  东城区莞太路1号\n"));

		SelectAddressActivity picker = start(SelectAddressActivity.class);
		ListView choices = (ListView) picker.findViewById(R.id.lv_select_address);
		assertEquals(3, choices.getCount());
		// Choosing a row returns at once: the picker finishes with result code 4 and the Address
		// under the extra "address", whose name and city id are pinned here.
		assertTrue(row(choices, 2).findViewById(R.id.rl_item_select_address).performClick());
		assertTrue(picker.isFinishing());
		assertEquals(4, shadowOf(picker).getResultCode());
		Address chosen = (Address) shadowOf(picker).getResultIntent().getSerializableExtra("address");
		assertEquals("李四", chosen.getName());
		assertEquals(303, chosen.getCityId());
	}

	@Test
	public void setDefaultEditAndDeleteAddresses() {
		signIn();
		AddressActivity addresses = start(AddressActivity.class);
		ListView list = (ListView) addresses.findViewById(R.id.lv_address_address);
		waitUntil(() -> list.getCount() == 2);

		// Making the second address the default moves it to the top, so the Shenzhen address
		// becomes row 0 and the former first address becomes row 1.
		row(list, 1).findViewById(R.id.btn_item_mycar_setdefault).performClick();
		waitUntil(() -> rowText(list, 0).contains("深圳市"));

		row(list, 1).findViewById(R.id.btn_item_addrees_edit).performClick();
		EditAddressActivity edit = follow(addresses, EditAddressActivity.class);
		assertEquals("广东省  广州市", text(edit, R.id.tv_edit_address_area));
		// Confirming with nothing changed is refused on the screen with a toast.
		click(edit, R.id.btn_edit_address_confirm);
		assertEquals("您还没有作任何修改哟", lastToast());
		type(edit, R.id.et_edit_address_address, "天河路100号");
		pickArea(edit, 2, 2);
		click(edit, R.id.btn_edit_address_confirm);
		waitUntil(() -> edit.isFinishing());
		assertEquals("修改成功", lastToast());

		ListView again = (ListView) start(AddressActivity.class).findViewById(R.id.lv_address_address);
		assertTrue(rowText(again, 1).contains("广东省  东莞市  天河路100号\n"));
		// Row 0 is now the Shenzhen default; deleting asks first, and the dialog's positive button
		// sends the request.
		row(again, 0).findViewById(R.id.btn_item_mycar_default_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> again.getCount() == 1);
		assertFalse(rowText(again, 0).contains("深圳市"));
	}

	@Test
	public void emptyReplyToAnAddedAddressEndsTheWait() throws Exception {
		signIn();
		AddAddressActivity add = filledNewAddress();
		// The bad reply is set after the area lists have loaded, so only the save request gets it;
		// the screen must stay open for another try.
		replyWith("");
		click(add, R.id.btn_address_add_confirm);
		assertBadReplyShown();
		assertFalse(add.isFinishing());
	}

	@Test
	public void nonJsonReplyToAnAddedAddressEndsTheWait() throws Exception {
		signIn();
		AddAddressActivity add = filledNewAddress();
		replyWith("<html>error</html>");
		click(add, R.id.btn_address_add_confirm);
		assertBadReplyShown();
		assertFalse(add.isFinishing());
	}

	@Test
	public void emptyReplyToAnEditEndsTheWait() throws Exception {
		EditAddressActivity edit = editedSecondAddress();
		replyWith("");
		click(edit, R.id.btn_edit_address_confirm);
		assertBadReplyShown();
		assertFalse(edit.isFinishing());
	}

	@Test
	public void nonJsonReplyToAnEditEndsTheWait() throws Exception {
		EditAddressActivity edit = editedSecondAddress();
		replyWith("<html>error</html>");
		click(edit, R.id.btn_edit_address_confirm);
		assertBadReplyShown();
		assertFalse(edit.isFinishing());
	}

	@Test
	public void addressesEndAnEmptyFirstLoad() throws Exception {
		signIn();
		replyWith("");
		start(AddressActivity.class);
		assertBadReplyShown();
	}

	@Test
	public void addressesEndAFirstLoadWithoutData() throws Exception {
		signIn();
		// Valid JSON with an errcode but no data still counts as a bad reply.
		replyWith("{\"errcode\":0}");
		start(AddressActivity.class);
		assertBadReplyShown();
	}

	@Test
	public void nonJsonReplyToADeleteKeepsTheAddress() throws Exception {
		signIn();
		AddressActivity addresses = start(AddressActivity.class);
		ListView list = (ListView) addresses.findViewById(R.id.lv_address_address);
		waitUntil(() -> list.getCount() == 2);
		// The list loaded normally first; the failed delete must leave both rows in place.
		replyWith("<html>error</html>");
		row(list, 0).findViewById(R.id.btn_item_mycar_default_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertBadReplyShown();
		assertEquals(2, list.getCount());
	}

	@Test
	public void pickerEndsAnEmptyFirstLoad() throws Exception {
		signIn();
		replyWith("");
		start(SelectAddressActivity.class);
		assertBadReplyShown();
	}

	@Test
	public void pickerEndsAFirstLoadThatIsNotJson() throws Exception {
		signIn();
		replyWith("<html>error</html>");
		start(SelectAddressActivity.class);
		assertBadReplyShown();
	}

	/** A new address screen with every field filled and an area picked. */
	private static AddAddressActivity filledNewAddress() {
		AddAddressActivity add = start(AddAddressActivity.class);
		type(add, R.id.et_address_add_name, "李四");
		type(add, R.id.et_address_add_phone, "13900002222");
		type(add, R.id.et_address_add_address, "东城区莞太路1号");
		pickArea(add, 2, 2);
		return add;
	}

	/** Signs in and opens the edit screen of the second address with its street changed. */
	private static EditAddressActivity editedSecondAddress() {
		signIn();
		AddressActivity addresses = start(AddressActivity.class);
		ListView list = (ListView) addresses.findViewById(R.id.lv_address_address);
		waitUntil(() -> list.getCount() == 2);
		// Row 1 is still the second address, since no default was set first; changing only the
		// street is enough for confirm to send a request.
		row(list, 1).findViewById(R.id.btn_item_addrees_edit).performClick();
		EditAddressActivity edit = follow(addresses, EditAddressActivity.class);
		type(edit, R.id.et_edit_address_address, "天河路100号");
		return edit;
	}

	/** Waits for the bad-reply message; the progress dialog is gone. */
	private static void assertBadReplyShown() {
		waitUntil(() -> BAD_REPLY.equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
