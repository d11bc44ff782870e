/*
 * Exercises the car screens against the test server. They cover listing the signed-in user's cars,
 * adding one through the brand, series and model screens, switching the default, deleting, and
 * picking a car. Each screen is reached by start, or by follow from the screen that launched it.
 * Lists fill asynchronously, so every check first waits for a row count or a toast. The failure
 * tests set the next server body with replyWith just before the action they target, then expect
 * the shared bad-reply toast, the progress dialog dismissed and the controls still usable.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Car;
import com.prilerix.maibei.widget.MySidebar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's cars (1009, default 1019, delete 1008), adding one brand - series - model (1007) and
 * picking one (SelectCarActivity); the series name of a fetched car comes from car_series;
 * an empty reply, one that is not JSON or an error code ends the wait with the list usable.
 */
public class MyCarTest extends AppTestSupport {

	@Test
	public void listAddSetDefaultAndDeleteCars() {
		signIn();
		MyCarActivity cars = start(MyCarActivity.class);
		ListView list = (ListView) cars.findViewById(R.id.lv_mycar);
		waitUntil(() -> list.getCount() == 1);
		// A row's text joins its visible texts with newlines; the default car shows the 默认车型 label
		// where other rows show the 设为默认 button, as the second row below does.
		assertEquals("丰田\n卡罗拉\n默认车型\n2015款 1.6L 手动\n删除\n", rowText(list, 0));

		// add a car: brand (the sidebar jumps to a letter), series, model
		clickAdd(cars);
		AddBrandActivity brand = follow(cars, AddBrandActivity.class);
		ListView brands = (ListView) brand.findViewById(R.id.lv_add_brand_list);
		MySidebar sidebar = (MySidebar) brand.findViewById(R.id.sb_add_brand_sidebar);
		// Touching letter 1 scrolls the brand list so that row 1 is first; touching letter 0
		// scrolls back to the top.
		touchLetter(sidebar, 1);
		assertEquals(1, brands.getFirstVisiblePosition());
		touchLetter(sidebar, 0);
		assertEquals(0, brands.getFirstVisiblePosition());
		// Row 5 of the brand list is 丰田, which the series screen's brand title confirms.
		tapRow(brands, 5);
		AddSeriesActivity series = follow(brand, AddSeriesActivity.class);
		assertEquals("丰田", text(series, R.id.tv_addCar_brand));
		ListView seriesList = (ListView) series.findViewById(R.id.lv_addCar_series);
		tapRow(seriesList, 1);
		AddModelActivity model = follow(series, AddModelActivity.class);
		assertEquals("凯美瑞", text(model, R.id.tv_addCar_seriesName));
		ListView models = (ListView) model.findViewById(R.id.lv_addCar_model);
		tapRow(models, 1);
		// A successful add finishes the model screen; waiting for that keeps the toast from being
		// read before the reply arrives.
		waitUntil(() -> model.isFinishing());
		assertEquals("添加成功", lastToast());

		cars = start(MyCarActivity.class);
		ListView list2 = (ListView) cars.findViewById(R.id.lv_mycar);
		assertEquals(2, list2.getCount());
		assertEquals("丰田\n凯美瑞\n2015款 1.8L 自动\n设为默认\n删除\n", rowText(list2, 1));

		// make the new car the default, then delete the old one
		row(list2, 1).findViewById(R.id.btn_item_mycar_setdefault).performClick();
		// Setting the default reorders the list so the default car is row 0, which moves the old
		// car to row 1.
		waitUntil(() -> rowText(list2, 0).startsWith("丰田\n凯美瑞\n默认车型\n"));
		// Rows that are not the default have btn_item_mycar_delete; the default row uses
		// btn_item_mycar_default_delete instead, as the last delete shows.
		row(list2, 1).findViewById(R.id.btn_item_mycar_delete).performClick();
		// A delete asks for confirmation, and the delete is only sent once the positive button is
		// clicked.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list2.getCount() == 1);
		assertEquals("丰田\n凯美瑞\n默认车型\n2015款 1.8L 自动\n删除\n", rowText(list2, 0));

		// delete the last car: the list is left empty under the "no car" text
		View noCar = cars.findViewById(R.id.tv_mycar_nocar);
		row(list2, 0).findViewById(R.id.btn_item_mycar_default_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> noCar.getVisibility() == View.VISIBLE);
		assertEquals("", visibleTexts(list2));
	}

	@Test
	public void addingACarAlreadyOwnedIsRefused() {
		signIn();
		MyCarActivity cars = start(MyCarActivity.class);
		waitUntil(() -> ((ListView) cars.findViewById(R.id.lv_mycar)).getCount() == 1);
		clickAdd(cars);
		AddBrandActivity brand = follow(cars, AddBrandActivity.class);
		tapRow((ListView) brand.findViewById(R.id.lv_add_brand_list), 5);
		AddSeriesActivity series = follow(brand, AddSeriesActivity.class);
		tapRow((ListView) series.findViewById(R.id.lv_addCar_series), 0);
		AddModelActivity model = follow(series, AddModelActivity.class);
		tapRow((ListView) model.findViewById(R.id.lv_addCar_model), 0);
		// Series 0 and model 0 give the car already owned, so the add is refused with a toast and
		// the model screen stays open.
		assertEquals("您已经添加过该型号的车，不允许重复添加", lastToast());
		assertFalse(model.isFinishing());
	}

	@Test
	public void selectCarListsTheCarsAndReturnsThePickedOne() {
		signIn();
		SelectCarActivity select = start(SelectCarActivity.class);
		ListView list = (ListView) select.findViewById(R.id.lv_select_car);
		waitUntil(() -> list.getCount() == 1);
		assertEquals("丰田\n卡罗拉\n2015款 1.6L 手动\n", rowText(list, 0));
		assertTrue(row(list, 0).performClick());
		assertTrue(select.isFinishing());
		// The picked car comes back with result code 1 and the Car serialized under the "car"
		// extra.
		assertEquals(1, shadowOf(select).getResultCode());
		Car car = (Car) shadowOf(select).getResultIntent().getSerializableExtra("car");
		assertEquals(60101, car.getmId());
		assertEquals("卡罗拉", car.getSeries());
	}

	@Test
	public void emptyReplyToADeleteEnablesTheButtonAgain() throws Exception {
		MyCarActivity cars = loadedCars();
		// The body is set after the list has loaded, so only the delete request receives it.
		replyWith("");
		View delete = deleteFirstCar(cars);
		assertBadReplyShown();
		// The delete button is enabled again after the failed request, so the user can retry.
		assertTrue(delete.isEnabled());
	}

	@Test
	public void nonJsonReplyToADeleteKeepsTheCar() throws Exception {
		MyCarActivity cars = loadedCars();
		replyWith("<html>error</html>");
		deleteFirstCar(cars);
		assertBadReplyShown();
		// When the reply cannot be parsed, the car row stays in the list.
		assertEquals(1, ((ListView) cars.findViewById(R.id.lv_mycar)).getCount());
	}

	@Test
	public void selectCarEndsAnEmptyFirstLoad() throws Exception {
		signIn();
		// Here the body is set before the screen starts, so its first load is the request that
		// receives it.
		replyWith("");
		start(SelectCarActivity.class);
		assertBadReplyShown();
	}

	@Test
	public void selectCarEndsAFirstLoadThatIsNotJson() throws Exception {
		signIn();
		replyWith("<html>error</html>");
		start(SelectCarActivity.class);
		assertBadReplyShown();
	}

	@Test
	public void refusedModelLeavesTheModelsUsable() {
		signIn();
		ListView models = modelsOfFirstSeries();
		tapRow(models, 0);
		// Reached without opening the cars screen, model 0 meets a different refusal toast than in
		// addingACarAlreadyOwnedIsRefused; the dialog must still close and the list stay enabled.
		waitUntil(() -> "对不起，传入数据有误".equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(models.isEnabled());
	}

	@Test
	public void emptyReplyToAModelLeavesTheModelsUsable() throws Exception {
		signIn();
		ListView models = modelsOfFirstSeries();
		replyWith("");
		tapRow(models, 0);
		assertBadReplyShown();
		assertTrue(models.isEnabled());
	}

	@Test
	public void nonJsonReplyToAModelLeavesTheModelsUsable() throws Exception {
		signIn();
		ListView models = modelsOfFirstSeries();
		replyWith("<html>error</html>");
		tapRow(models, 0);
		assertBadReplyShown();
		assertTrue(models.isEnabled());
	}

	/** Signs in and opens the cars, fetched from the server. */
	private static MyCarActivity loadedCars() {
		signIn();
		MyCarActivity cars = start(MyCarActivity.class);
		waitUntil(() -> ((ListView) cars.findViewById(R.id.lv_mycar)).getCount() == 1);
		return cars;
	}

	/** Confirms the delete of the first (default) car and returns its delete button. */
	private static View deleteFirstCar(MyCarActivity cars) {
		View delete = row((ListView) cars.findViewById(R.id.lv_mycar), 0).findViewById(R.id.btn_item_mycar_default_delete);
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return delete;
	}

	/** The models of the brand's first series, reached from the brands without opening the cars first. */
	private static ListView modelsOfFirstSeries() {
		AddBrandActivity brand = start(AddBrandActivity.class);
		tapRow((ListView) brand.findViewById(R.id.lv_add_brand_list), 5);
		AddSeriesActivity series = follow(brand, AddSeriesActivity.class);
		tapRow((ListView) series.findViewById(R.id.lv_addCar_series), 0);
		return (ListView) follow(series, AddModelActivity.class).findViewById(R.id.lv_addCar_model);
	}

	/** Waits for the bad-reply message; the progress dialog is gone. */
	private static void assertBadReplyShown() {
		waitUntil(() -> BAD_REPLY.equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Taps the title bar's add button. */
	private static void clickAdd(MyCarActivity cars) {
		ArrayList<View> found = new ArrayList<View>();
		// The add button is found by its 添加 text rather than an id; the first match is taken and
		// must accept the click.
		cars.getWindow().getDecorView().findViewsWithText(found, "添加", View.FIND_VIEWS_WITH_TEXT);
		assertTrue(found.get(0).performClick());
	}

	/** Touches the sidebar at the letter of the index, as a finger does. */
	private static void touchLetter(MySidebar sidebar, int index) {
		// Aims at the middle of the letter's band: for example, 26 letters on a 520-pixel sidebar
		// put index 1 at 520 * 1.5 / 26 = 30.
		float y = sidebar.getHeight() * (index + 0.5f) / MySidebar.LETTERS.length;
		long now = SystemClock.uptimeMillis();
		sidebar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
		sidebar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
		// Lets queued work run, so the list's jump has applied before the caller reads its first
		// visible position.
		idle(0);
	}
}
