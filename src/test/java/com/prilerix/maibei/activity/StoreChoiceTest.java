package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.prilerix.maibei.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Choosing the store a bought product is serviced at (delivery to an address: OrderSubmitTest). */
public class StoreChoiceTest extends ShopTestSupport {

	@Test
	public void storeListPagesByDistanceFiltersByDistrictAndBooksAStore() {
		SelectStoreActivity select = buyOilService();
		// nothing chosen yet: confirming offers a store or home delivery
		click(select, R.id.btn_select_store_confirm);
		tapInPopup(R.id.btn_popup_select_store);
		StoreListActivity storeList = follow(select, StoreListActivity.class);
		ListView stores = list(storeList, R.id.lv_store_list);
		// nearest first to the located position in Guangzhou, five a page
		waitUntil(() -> rows(stores) == 5);
		assertTrue(visibleTexts(row(stores, "麦呗汽车服务(越秀店)")).contains("0.4km"));
		pullUp(storeList.findViewById(R.id.lv_store_list));
		waitUntil(() -> rows(stores) == 9);
		pullUp(storeList.findViewById(R.id.lv_store_list));
		waitForToast("没有更多商户了");
		assertEquals(9, rows(stores));

		// a district without stores empties the list; another shows its own stores
		pickDistrict(storeList, 2, "东莞市");
		waitForToast("该城市暂未开通商户服务,请选择个人收货地址");
		assertEquals(0, rows(stores));
		pickDistrict(storeList, 1, "深圳市");
		waitUntil(() -> rows(stores) == 2);
		assertEquals("深圳市", text(storeList, R.id.tv_store_list_district));

		tap(row(stores, "麦呗汽车服务(南山店)"), R.id.btn_item_store_bespeak);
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
		assertEquals("搜索内容不能为空", lastToast());
		type(search, R.id.et_search_store, "上海");
		click(search, R.id.btn_search_store);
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
		Intent route = startedLast(details);
		assertEquals(RoutePlanActivity.class.getName(), route.getComponent().getClassName());
		assertEquals(23.1276, route.getDoubleExtra("storeLat", 0), 1e-6);
		assertEquals(113.2682, route.getDoubleExtra("storeLng", 0), 1e-6);
		assertEquals(23.129163, route.getDoubleExtra("userLat", 0), 1e-6);
		click(details, R.id.rl_store_detail_call);
		confirm("是否要拨打服务门店的电话？");
		idle(0);
		Intent dial = startedLast(details);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000001", dial.getDataString());

		// the chosen store goes back through the search and the list
		click(details, R.id.btn_store_details_order);
		returnResult(search, details);
		returnResult(storeList, search);
		returnResult(select, storeList);
		assertEquals("麦呗汽车服务(越秀店)", text(select, R.id.tv_select_store_selected_store_name));
	}

	/** Opens the district popup of the store list and picks the city at the position. */
	private static void pickDistrict(StoreListActivity storeList, int position, String city) {
		click(storeList, R.id.rl_store_list_district);
		ListView cities = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_popup_store);
		assertEquals(city, visibleTexts(cities.getAdapter().getView(position, null, cities)).trim());
		cities.performItemClick(null, position, position);
	}
}
