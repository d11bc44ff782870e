/*
 * Tests ProductDetailActivity with the test backend and with replies built by productReply. It
 * covers a product's sale data, the options drawer and its totals, the order passed on to
 * SelectStoreActivity, the picture preview and introduction screens, and the dialogs shown for
 * unfitting or withdrawn products and for broken replies. openProduct opens a product id for a car
 * model id; plus and closeWith then act on the screen it returns. Totals are checked as shown
 * text, so the expected sums follow from the prices the backend or the reply gives. The last test
 * checks RecommendStoreAdapter with a reused row while a cover download is still running.
 */
package com.prilerix.maibei.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.RecommendStoreAdapter;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.util.LruCacheUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

public class ProductDetailTest extends ShopTestSupport {

	@Test
	public void productShowsItsSaleAndOptionsChangeTheTotalThatBuyCarriesToTheStoreChoice() {
		ProductDetailActivity product = openProduct("1", 60101);
		assertEquals("机油保养套餐", text(product, R.id.tv_product_detail_title));
		assertEquals("机油+机滤，到店安装或送货上门", text(product, R.id.tv_product_detail_subtitle));
		assertEquals("200", text(product, R.id.tv_product_detail_remaining));
		// The countdown is checked only as a pattern, because its numbers depend on the clock; the
		// trailing space is part of the shown text.
		assertTrue(text(product, R.id.tv_product_detail_remaining_time).matches("\\d+ 天 \\d+ 时 \\d+ 分 \\d+ 秒 "));
		// One child per picture, matching the total of 2 that the preview shows below.
		assertEquals(2, ((ViewGroup) product.findViewById(R.id.ll_product_detail_point)).getChildCount());
		WebView desc = (WebView) product.findViewById(R.id.wv_product_detail_desc);
		assertTrue(shadowOf(desc).getLastLoadDataWithBaseURL().data.contains("套餐含机油一桶"));
		// the cheapest of each group is chosen first: oil 329.0 + filter 29.9
		assertEquals("358.9元", text(product, R.id.tv_product_detail_price_bottom));

		// the options drawer: another oil, one of its add-ons and a second can of the oil
		((View) viewWithText(product.getWindow().getDecorView(), "选择配件 >").getParent()).performClick();
		View drawer = product.findViewById(R.id.rl_product_detail_drawer_middle);
		viewWithText(drawer, "美孚1号 5W-30 全合成 4L").performClick();
		// Choosing the 4L oil at 399.0 keeps the 29.9 filter: 399.0 + 29.9 = 428.9.
		assertEquals("428.9元", text(product, R.id.tv_product_detail_drawer_price_bottom));
		plus(drawer, "美孚1号 5W-30 1L");
		plus(drawer, "美孚1号 5W-30 全合成 4L");
		// A 1L add-on and a second 4L can: 428.9 + 399.0 + the 1L price = 926.9, so the 1L can
		// costs 99.0.
		assertEquals("926.9元", text(product, R.id.tv_product_detail_drawer_price_bottom));
		// The price at the top follows the drawer total.
		assertEquals("926.9元", text(product, R.id.tv_product_detail_price_top));
		assertTrue(text(product, R.id.tv_product_detail_drawer_selected).contains("美孚1号 5W-30 1L"));

		click(product, R.id.btn_product_detail_drawer_buy);
		SelectStoreActivity select = follow(product, SelectStoreActivity.class);
		Order order = (Order) select.getIntent().getSerializableExtra("order");
		StringBuilder items = new StringBuilder();
		for (ProductAdaptation item : order.getProductList()) {
			items.append(item.getId()).append('x').append(item.getBuyNum()).append(' ');
		}
		// Items as id x quantity, in the order's list order; the ×2 row below shows that 11 is the
		// oil bought twice.
		assertEquals("11x2 12x1 22x1 ", items.toString());
		// A delta of 0.001 absorbs floating-point error in the summed double.
		assertEquals(926.9, order.getProductPrice(), 0.001);
		assertEquals(CAR, text(select, R.id.tv_select_store_mycar_name));
		String rows = visibleTexts(select.findViewById(R.id.ll_select_store_product));
		assertTrue(rows, rows.contains("399.0元\n机油 美孚 美孚1号 5W-30 全合成 4L\n×2"));
		// the switch lists the dearest options first and picks them: 399.0 + 39.9
		product.findViewById(R.id.s_product_details).performClick();
		assertEquals("438.9元", text(product, R.id.tv_product_detail_drawer_price_bottom));

		// a picture opens the preview of all pictures
		product.findViewById(R.id.vp_product_detail).findViewById(R.id.iv_item_product_detail).performClick();
		ProductPicPreviewActivity preview = follow(product, ProductPicPreviewActivity.class);
		// The current-page label counts from 1 while the pager index counts from 0, so
		// setCurrentItem(1) shows 2.
		assertEquals("1", text(preview, R.id.tv_productpic_preview_curren));
		assertEquals("/2", text(preview, R.id.tv_productpic_preview_total));
		((ViewPager) preview.findViewById(R.id.vp_productpic_preview)).setCurrentItem(1);
		assertEquals("2", text(preview, R.id.tv_productpic_preview_curren));

		// "intro" opens the three tabs of the product introduction
		((View) viewWithText(product.getWindow().getDecorView(), "了解详情 >").getParent()).performClick();
		ProductIntroActivity intro = follow(product, ProductIntroActivity.class);
		ViewPager tabs = (ViewPager) intro.findViewById(R.id.vPager);
		assertEquals(3, tabs.getAdapter().getCount());
		click(intro, R.id.item_tab3_ll);
		// The third tab has pager index 2.
		assertEquals(2, tabs.getCurrentItem());
		// The selected tab's text turns white and the others stay black.
		assertEquals(0xFFFFFFFF, ((TextView) intro.findViewById(R.id.item_tab3_tv)).getCurrentTextColor());
		assertEquals(0xFF000000, ((TextView) intro.findViewById(R.id.item_tab1_tv)).getCurrentTextColor());
	}

	@Test
	public void productForAnotherCarOrOffTheShelfShowsWhyAndCloses() {
		// the brake pads of product 2 fit no Audi (model 10101)
		ProductDetailActivity product = openProduct("2", 10101);
		// Product 2 is opened for a model other than the 60101 used elsewhere, so the fit check
		// alone causes the dialog; product 3 keeps 60101, so only its shelf state differs.
		closeWith(product, "该商品与您的车型不匹配");

		ProductDetailActivity offShelf = openProduct("3", 60101);
		closeWith(offShelf, "该商品已下架");
	}

	/**
	 * A sale was shown as finished whenever the seconds part of its time left was 0.
	 * Product 4 ends 86402 s after the server starts (now+86402); opened during the second after the
	 * one the server started in, its time left is 1 day and 0.x seconds: a seconds part of 0.
	 */
	@Test
	public void saleWithTimeLeftWhoseSecondsPartIsZeroIsStillOn() throws Exception {
		// opened once first, so that the timed opening below takes well under a second
		openProduct("4", 60101);
		// a server started within one known second
		long started;
		// Restarts the server until stopping, reading the clock and starting again all fall within
		// one wall-clock second, so started is the second the server began in.
		do {
			server.stop();
			started = System.currentTimeMillis() / 1000;
			server = BackendServer.start(0);
		} while (System.currentTimeMillis() / 1000 != started);
		// Points the app at the new server, because start(0) lets the system choose a new port
		// each time.
		System.setProperty("maibei.server", server.baseUrl());
		long second = started + 1;
		// If the opening below ran past the end of this second, the time left would fall under one
		// day plus one second and the case would no longer be tested; the warm-up opening keeps it
		// short.
		waitUntil(() -> System.currentTimeMillis() / 1000 >= second);

		ProductDetailActivity product = openProduct("4", 60101);
		assertTrue(product.findViewById(R.id.btn_product_detail_buy).isEnabled());
		assertEquals("立即购买", text(product, R.id.btn_product_detail_buy));
		// The remaining stock comes from product 4's reply and shows that the sale data was
		// applied.
		assertEquals("20", text(product, R.id.tv_product_detail_remaining));
	}

	@Test
	public void optionChangeTotalsUnderACommaLocale() {
		Locale def = Locale.getDefault();
		// Under Locale.GERMANY the default number format writes 428,9; the shown total must still
		// read 428.9.
		Locale.setDefault(Locale.GERMANY);
		try {
			ProductDetailActivity product = openProduct("1", 60101);
			View drawer = product.findViewById(R.id.rl_product_detail_drawer_middle);
			viewWithText(drawer, "美孚1号 5W-30 全合成 4L").performClick();
			assertEquals("428.9元", text(product, R.id.tv_product_detail_drawer_price_bottom));
		} finally {
			// Restores the default locale even when an assertion fails, so later tests are
			// unaffected.
			Locale.setDefault(def);
		}
	}

	@Test
	public void optionGroupWithoutOptionsLeavesTheOthersToCountAndBuy() throws Exception {
		// One filter at 19.9 and an empty pad group; the empty group must neither block the total
		// nor add an item to the order.
		replyWith(productReply("{\"filter\":[{\"id\":\"23\",\"factname\":\"曼牌\",\"catname\":\"机油滤清器\","
				+ "\"goodsname\":\"曼牌机滤 W712/75\",\"price\":\"19.9\"}],\"pad\":[]}"));
		ProductDetailActivity product = openProduct("9", 60101);
		assertEquals("19.9元", text(product, R.id.tv_product_detail_price_bottom));
		plus(product.findViewById(R.id.rl_product_detail_drawer_middle), "曼牌机滤 W712/75");
		// Two filters: 19.9 × 2 = 39.8.
		assertEquals("39.8元", text(product, R.id.tv_product_detail_drawer_price_bottom));
		click(product, R.id.btn_product_detail_drawer_buy);
		SelectStoreActivity select = follow(product, SelectStoreActivity.class);
		Order order = (Order) select.getIntent().getSerializableExtra("order");
		// Only the filter is ordered, with quantity 2; the empty pad group contributes nothing.
		assertEquals(1, order.getProductList().size());
		assertEquals(2, order.getProductList().get(0).getBuyNum());
	}

	@Test
	public void productWithoutOptionsOrdersNothing() throws Exception {
		// An empty fitgoods object means there are no option groups at all.
		replyWith(productReply("{}"));
		ProductDetailActivity product = openProduct("9", 60101);
		assertTrue(product.findViewById(R.id.btn_product_detail_buy).isEnabled());
		click(product, R.id.btn_product_detail_buy);
		// Buy stays enabled, but tapping it starts no activity because there is nothing to order.
		assertNull(shadowOf(product).getNextStartedActivity());
	}

	@Test
	public void productEndsItsLoadingOnAnEmptyReply() throws Exception {
		// An empty body must end the loading with the same toast as a body that is not JSON.
		replyWith("");
		openProduct("1", 60101);
		assertEquals(BAD_REPLY, lastToast());
	}

	@Test
	public void productTellsOfAReplyThatIsNotJson() throws Exception {
		replyWith("<html>error</html>");
		openProduct("1", 60101);
		assertEquals(BAD_REPLY, lastToast());
	}

	/** A product reply with these fitgoods: in stock and on sale for another day. */
	private static String productReply(String fitgoods) {
		// Times are in whole seconds: the sale began a minute ago and ends 86400 s from now, so it
		// stays open throughout the test.
		long now = System.currentTimeMillis() / 1000;
		return "{\"errcode\":0,\"data\":{\"gid\":\"9\",\"title\":\"机滤\",\"stitle\":\"\",\"stocknum\":5,"
				+ "\"maxbuynum\":1,\"shopid\":1,\"shopname\":\"麦呗汽车服务(越秀店)\",\"delivery\":10.0,"
				+ "\"fastdelivery\":20.0,\"groupbegintime\":" + (now - 60) + ",\"groupendtime\":" + (now + 86400)
				+ ",\"cover\":\"\",\"groupdesc\":\"\",\"showpics\":[],\"fitgoods\":" + fitgoods + "}}";
	}

	/** Raises the quantity of the drawer's option (or add-on) with this name by one. */
	private static void plus(View drawer, String name) {
		((View) viewWithText(drawer, name).getParent()).findViewById(R.id.iv_plus).performClick();
	}

	/** The product screen shows the message in a dialog whose button closes it. */
	private static void closeWith(ProductDetailActivity product, String message) {
		// The screen is not finishing yet; it closes only after the dialog's button is tapped.
		assertFalse(product.isFinishing());
		confirm(message);
		idle(0);
		assertTrue(product.isFinishing());
	}

	@Test
	public void recycledRecommendedStoreRowWithoutCoverKeepsTheDefaultPicture() {
		Store withCover = new Store();
		// Only the first store has a cover, served by the test server; the second leaves its cover
		// unset.
		withCover.setCover(server.baseUrl() + "/img/store.png");
		Store withoutCover = new Store();
		RecommendStoreAdapter adapter = new RecommendStoreAdapter(RuntimeEnvironment.getApplication(),
				R.layout.item_recommend_store, Arrays.asList(withCover, withoutCover));
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		// the row starts loading the first store's cover and is reused for the second store at once
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		ImageView pic = (ImageView) row.findViewById(R.id.iv_item_recommend_store_pic);
		Drawable defaultPicture = pic.getDrawable();
		// LruCacheUtil's private static tasks set is empty once the downloads are done; by then
		// the first cover's load has finished and must not have replaced the second store's
		// picture.
		waitUntil(() -> ((Set<?>) ReflectionHelpers.getStaticField(LruCacheUtil.class, "tasks")).isEmpty());
		idle(0);
		// Checks the same instance, not just an equal one: the ImageView still holds the drawable
		// set for the store without a cover.
		assertSame(defaultPicture, pic.getDrawable());
	}
}
