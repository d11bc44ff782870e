/*
 * Checks that a location fix, given through the maibei.location system property as "lat,lng", is
 * stored on the application object and used to measure store distances. The test opens the store
 * list and waits for distances. It then changes the property and opens the home screen so that a
 * new fix is taken. Finally it runs a store search from the store list that is still open.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.AppTestSupport;
import com.prilerix.maibei.R;
import com.prilerix.maibei.util.MyApplication;

import org.junit.After;
import org.junit.Test;

public class LocationTest extends AppTestSupport {

	@After
	public void clearLocation() {
		// System properties are global to the JVM, so without this the fix would carry into later
		// tests.
		System.clearProperty("maibei.location");
	}

	@Test
	public void fixReachesTheAppAndTheStoreListsMeasureFromIt() {
		// the device stands at the 荔湾 store; the store list asks for the fix itself
		System.setProperty("maibei.location", "23.1259,113.244");
		StoreListActivity stores = start(StoreListActivity.class);
		ListView list = ((PullToRefreshListView) stores.findViewById(R.id.lv_store_list)).getRefreshableView();
		// The list fills asynchronously; a "km" text shows that the distances have been computed
		// from the fix.
		waitUntil(() -> visibleTexts(list).contains("km"));
		assertEquals(23.1259, MyApplication.getInstance().getUserLat(), 1e-9);
		assertEquals(113.244, MyApplication.getInstance().getUserLng(), 1e-9);
		assertTrue(visibleTexts(list).startsWith("速修汽车服务(荔湾店)\n广州市荔湾区中山七路50号\n0.0km\n预约\n麦呗汽车服务(越秀店)\n"));

		// the home tab's fix, now at the 越秀 store, reaches the app and the store search
		System.setProperty("maibei.location", "23.1276,113.2682");
		start(MainActivity.class);
		waitUntil(() -> MyApplication.getInstance().getUserLat() == 23.1276);
		assertEquals(113.2682, MyApplication.getInstance().getUserLng(), 1e-9);
		click(stores, R.id.rl_store_list_search);
		SearchStoreActivity search = follow(stores, SearchStoreActivity.class);
		type(search, R.id.et_search_store, "麦呗");
		click(search, R.id.btn_search_store);
		ListView found = (ListView) search.findViewById(R.id.lv_search_store);
		waitUntil(() -> visibleTexts(found).contains("km"));
		assertTrue(visibleTexts(found).startsWith("麦呗汽车服务(越秀店)\n广州市越秀区北京路168号\n0.0km\n预约\n麦呗汽车服务(天河店)\n"));
	}
}
