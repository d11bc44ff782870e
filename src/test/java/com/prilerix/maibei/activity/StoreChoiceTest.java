/*
 * Covers choosing a service store after buying the oil service: the paged store list with its
 * district filter and search, the store details, and the chosen store passed back. The details
 * show comments, route and call. Further tests set the server's reply to an empty body or
 * non-JSON, or point requests at a failing path. They then check that each screen's refresh state
 * and loading dialog end. Requests go to the server named by the maibei.server property, and
 * replyWith sets the next body. Both are shared state, so a test changes them before the request
 * they are meant for goes out.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.R;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.entity.StoreComment;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Choosing the store a bought product is serviced at (delivery to an address: OrderSubmitTest). */
public class StoreChoiceTest extends ShopTestSupport {

	@Test
	public void storeListPagesByDistanceFiltersByDistrictAndBooksAStore() {
		SelectStoreActivity select = buyOilService();
		// nothing chosen yet: confirming offers a store or home delivery
		click(select, R.id.btn_select_store_confirm);
		// Picks the store button in the popup, which opens the store list.
		tapInPopup(R.id.btn_popup_select_store);
		StoreListActivity storeList = follow(select, StoreListActivity.class);
		ListView stores = list(storeList, R.id.lv_store_list);
		// nearest first to the located position in Guangzhou, five a page
		waitUntil(() -> rows(stores) == 5);
		// The row must show the distance formatted as 0.4km, so the distance was both read and
		// displayed.
		assertTrue(visibleTexts(row(stores, "麦呗汽车服务(越秀店)")).contains("0.4km"));
		pullUp(storeList.findViewById(R.id.lv_store_list));
		// Five on the first page plus four on the second makes nine, fewer than two full pages, so
		// the next pull finds no more.
		waitUntil(() -> rows(stores) == 9);
		pullUp(storeList.findViewById(R.id.lv_store_list));
		waitForToast("没有更多商户了");
		// The extra pull adds no rows.
		assertEquals(9, rows(stores));

		// a district without stores empties the list; another shows its own stores
		pickDistrict(storeList, 2, "东莞市");
		// This city has no stores, so the list is emptied and the toast points to a delivery
		// address.
		waitForToast("该城市暂未开通商户服务,请选择个人收货地址");
		assertEquals(0, rows(stores));
		pickDistrict(storeList, 1, "深圳市");
		// The second city has two stores, and the district label changes to its name.
		waitUntil(() -> rows(stores) == 2);
		assertEquals("深圳市", text(storeList, R.id.tv_store_list_district));

		tap(row(stores, "麦呗汽车服务(南山店)"), R.id.btn_item_store_bespeak);
		// Carries the booking from the list back to the select screen, which then shows the store
		// as chosen.
		returnResult(select, storeList);
		assertEquals("麦呗汽车服务(南山店)", text(select, R.id.tv_select_store_selected_store_name));
		assertEquals("已选门店", text(select, R.id.tv_select_store_selected_store_title));
	}

	@Test
	public void searchedStoreShowsItsCommentsRouteAndPhoneAndIsChosen() {
		SelectStoreActivity select = buyOilService();
		click(select, R.id.rl_select_store_selected_store);
		tapInPopup(R.id.btn_popup_select_store);
		StoreListActivity storeList = follow(select, StoreListActivity.class);
		click(storeList, R.id.rl_store_list_search);
		SearchStoreActivity search = follow(storeList, SearchStoreActivity.class);
		click(search, R.id.btn_search_store);
		// Empty search text is refused with a toast before any request is sent.
		assertEquals("搜索内容不能为空", lastToast());
		type(search, R.id.et_search_store, "上海");
		click(search, R.id.btn_search_store);
		// A search with no match shows the no-result text instead of rows.
		waitUntil(() -> "没有搜索结果".equals(text(search, R.id.tv_search_store_result)));
		type(search, R.id.et_search_store, "越秀");
		click(search, R.id.btn_search_store);
		ListView found = list(search, R.id.lv_search_store);
		waitUntil(() -> rows(found) == 1);

		tap(row(found, "麦呗汽车服务(越秀店)"), R.id.rl_item_store_list);
		StoreDetailsActivity details = follow(search, StoreDetailsActivity.class);
		waitUntil(() -> "广州市越秀区北京路168号".equals(text(details, R.id.tv_store_details_address)));
		assertEquals("麦呗汽车服务(越秀店)", text(details, R.id.tv_store_details_title));
		assertEquals("4分", text(details, R.id.tv_store_detail_score));
		assertEquals("0.4km", text(details, R.id.tv_store_details_distance));
		ListView comments = (ListView) details.findViewById(R.id.lv_store_detail_comments);
		assertEquals(2, rows(comments));
		assertTrue(visibleTexts(row(comments, "师傅很专业，保养很快。")).contains("车主阿明"));

		click(details, R.id.rl_store_detail_route);
		// Takes the route launch off both started queues so it is not left ahead of the screens
		// whose results are read later.
		Intent route = startedLast(details);
		assertEquals(RoutePlanActivity.class.getName(), route.getComponent().getClassName());
		assertEquals(23.1276, route.getDoubleExtra("storeLat", 0), 1e-6);
		assertEquals(113.2682, route.getDoubleExtra("storeLng", 0), 1e-6);
		// userLat differs from the store's latitude, so the user's and the store's positions are
		// not mixed up; 1e-6 allows for rounding of doubles.
		assertEquals(23.129163, route.getDoubleExtra("userLat", 0), 1e-6);
		click(details, R.id.rl_store_detail_call);
		confirm("是否要拨打服务门店的电话？");
		// Runs the confirm button's handler before the dial intent is read.
		idle(0);
		Intent dial = startedLast(details);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());

		// the chosen store goes back through the search and the list
		click(details, R.id.btn_store_details_order);
		// Each screen returns to the one that opened it, innermost first: details to search,
		// search to list, list to select.
		returnResult(search, details);
		returnResult(storeList, search);
		returnResult(select, storeList);
		assertEquals("麦呗汽车服务(越秀店)", text(select, R.id.tv_select_store_selected_store_name));
	}

	@Test
	public void distancesAreReadUnderACommaLocale() {
		// The default locale is JVM-wide state; it is saved here and restored in finally so later
		// tests keep their formatting.
		Locale def = Locale.getDefault();
		// Germany uses a comma as the decimal separator, so a distance formatted or parsed with
		// the default locale would give 0,4 and not match 0.4km.
		Locale.setDefault(Locale.GERMANY);
		try {
			StoreListActivity storeList = start(StoreListActivity.class);
			ListView stores = list(storeList, R.id.lv_store_list);
			waitUntil(() -> rows(stores) == 5);
			assertTrue(visibleTexts(row(stores, "麦呗汽车服务(越秀店)")).contains("0.4km"));
			click(storeList, R.id.rl_store_list_search);
			SearchStoreActivity search = follow(storeList, SearchStoreActivity.class);
			type(search, R.id.et_search_store, "越秀");
			click(search, R.id.btn_search_store);
			ListView found = list(search, R.id.lv_search_store);
			waitUntil(() -> rows(found) == 1);
			assertTrue(visibleTexts(row(found, "麦呗汽车服务(越秀店)")).contains("0.4km"));
		} finally {
			Locale.setDefault(def);
		}
	}

	@Test
	public void nearbyFirstKeepsPagingByDistance() {
		StoreListActivity storeList = start(StoreListActivity.class);
		ListView stores = list(storeList, R.id.lv_store_list);
		waitUntil(() -> rows(stores) == 5);
		click(storeList, R.id.rl_store_list_nearby);
		ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_popup_store);
		// Taps position 0 of the sort popup with a null view; the list's item listener gets
		// position 0 and id 0.
		options.performItemClick(null, 0, 0);
		assertEquals("附近优先", text(storeList, R.id.tv_store_list_nearby));
		pullUp(storeList.findViewById(R.id.lv_store_list));
		// Paging after re-sorting still reaches nine rows in all.
		waitUntil(() -> rows(stores) == 9);
		// the second page by distance ends with the two Shenzhen stores
		row(stores, "麦呗汽车服务(南山店)");
	}

	@Test
	public void storeListEndsItsLoadingOnAnEmptyReply() throws Exception {
		StoreListActivity storeList = loadedStoreList();
		// The body is set after the list has loaded, so only the later pull and district requests
		// get it.
		replyWith("");
		pullUpAndPickDistrictEndTheirLoading(storeList);
	}

	@Test
	public void storeListEndsItsLoadingOnAReplyThatIsNotJson() throws Exception {
		StoreListActivity storeList = loadedStoreList();
		replyWith("<html>error</html>");
		pullUpAndPickDistrictEndTheirLoading(storeList);
	}

	@Test
	public void storeListEndsItsPullWhenTheRequestFails() {
		StoreListActivity storeList = loadedStoreList();
		// the backend answers 404 under this path: the request fails
		System.setProperty("maibei.server", server.baseUrl() + "/down");
		pullUpAndPickDistrictEndTheirLoading(storeList);
	}

	@Test
	public void searchAndStoreDetailsEndTheirDialogOnAReplyThatIsNotJson() throws Exception {
		searchAnswered("<html>error</html>");

		StoreDetailsActivity details = openStoreDetails();
		// The private dialog field is read by reflection; the test polls that object's isShowing.
		Dialog loading = ReflectionHelpers.getField(details, "dialog");
		waitUntil(() -> !loading.isShowing());
	}

	@Test
	public void searchEndsItsDialogOnAnEmptyReply() throws Exception {
		searchAnswered("");
	}

	/** Searches while the server answers 200 with the body: the search dialog ends with the bad-reply message. */
	private void searchAnswered(String body) throws IOException {
		replyWith(body);
		SearchStoreActivity search = start(SearchStoreActivity.class);
		type(search, R.id.et_search_store, "越秀");
		click(search, R.id.btn_search_store);
		Dialog searching = ReflectionHelpers.getField(search, "dialog");
		waitUntil(() -> !searching.isShowing());
		assertEquals(BAD_REPLY, lastToast());
	}

	@Test
	public void storeCommentKeepsItsEnvironmentRating() {
		StoreDetailsActivity details = openStoreDetails();
		waitUntil(() -> "广州市越秀区北京路168号".equals(text(details, R.id.tv_store_details_address)));
		List<StoreComment> comments = ReflectionHelpers.getField(details, "commentList");
		// the second comment of the 越秀 store: environment 4, technique 5
		assertEquals("环境不错，价格实在。", comments.get(1).getComment());
		// Read straight from the parsed comment's field rather than from any shown stars.
		assertEquals(4, (int) ReflectionHelpers.getField(comments.get(1), "environStar"));
	}

	/** The store list with its first page of stores and its cities. */
	private static StoreListActivity loadedStoreList() {
		StoreListActivity storeList = start(StoreListActivity.class);
		// Waits for both the first page and the city list, since pickDistrict reads the cities
		// from the popup.
		waitUntil(() -> rows(list(storeList, R.id.lv_store_list)) == 5
				&& !(Boolean) ReflectionHelpers.getField(storeList, "isCityListEmpty"));
		return storeList;
	}

	/** A pull for more stores, a district pick and a pull in that district each end their loading. */
	private static void pullUpAndPickDistrictEndTheirLoading(StoreListActivity storeList) {
		PullToRefreshListView view = (PullToRefreshListView) storeList.findViewById(R.id.lv_store_list);
		pullUp(view);
		waitForToast(BAD_REPLY);
		// Both the pull widget and the activity's own isRefreshing flag must be off after the
		// failed pull.
		assertFalse(view.isRefreshing());
		assertFalse((Boolean) ReflectionHelpers.getField(storeList, "isRefreshing"));
		pickDistrict(storeList, 1, "深圳市");
		// A district pick shows the loading dialog rather than the pull spinner, so the dialog is
		// what must close.
		Dialog loading = ReflectionHelpers.getField(storeList, "dialog");
		waitUntil(() -> !loading.isShowing());
		// A second pull, now in the chosen district, must end its spinner and flag as well.
		pullUp(view);
		waitUntil(() -> !view.isRefreshing());
		assertFalse((Boolean) ReflectionHelpers.getField(storeList, "isRefreshing"));
	}

	/** The details of the 越秀 store, opened as the store list opens them. */
	private static StoreDetailsActivity openStoreDetails() {
		// Only the id and distance are set; the address wait in
		// storeCommentKeepsItsEnvironmentRating shows the screen loads the rest itself.
		Store store = new Store();
		store.setId(1);
		store.setDistance(0.4);
		Intent intent = new Intent().putExtra("store", store).putExtra("from", 1);
		return start(StoreDetailsActivity.class, intent);
	}

	/** Opens the district popup of the store list and picks the city at the position. */
	private static void pickDistrict(StoreListActivity storeList, int position, String city) {
		click(storeList, R.id.rl_store_list_district);
		ListView cities = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_popup_store);
		// The row is built from the adapter rather than read from the popup list's children; trim
		// drops spaces around the name.
		assertEquals(city, visibleTexts(cities.getAdapter().getView(position, null, cities)).trim());
		// The position is passed as both the position and the id.
		cities.performItemClick(null, position, position);
	}
}
