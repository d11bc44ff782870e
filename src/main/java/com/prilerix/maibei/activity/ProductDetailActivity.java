/*
 * Shows a group-sale product: it loads the product from the server on a worker thread, then fills
 * a photo carousel, a countdown to the sale end, an HTML description and a side drawer where the
 * buyer picks one option per accessory category plus counts for options and add-ons. onCreate
 * posts view binding to the main-thread handler before it starts the request, so views are bound
 * when the result message arrives. The result handler parses the data, then posts drawer setup and
 * picture setup in that order. Parallel slot arrays, one slot per fitgoods category, hold the
 * chosen option, unit price, count and add-on; option and count changes recompute the total from
 * them. The buy buttons turn those slots into an Order for the store-selection screen.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.ProductDetailViewPagerAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.MyRadioGroup;
import com.prilerix.maibei.widget.MyRadioLayout;
import com.prilerix.maibei.widget.MyViewPager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailActivity extends BaseActivity implements MyRadioLayout.MyLayoutEvents {

	private DrawerLayout dlMain;
	private ScrollView svProductDetail;
	private ProgressBar progressBar;
	private TextView tvLoading;
	private RelativeLayout rlLeftDrawer;
	private LinearLayout llMiddle;
	private ImageView ivDPic;
	private TextView tvTitle;
	private MyViewPager vpPic;
	private TextView tvSubtitle;
	private TextView tvRemaningTime;
	private TextView tvTimeFinished;
	private TextView tvRemainingNum;
	private TextView tvTopPrice;
	private TextView tvBottomPrice;
	private TextView tvDBottomPrice;
	private TextView tvDSelected;
	private TextView tvSelected;
	private LinearLayout llSaleDetails;
	private WebView wvDesc;
	private Switch sw;
	private Button btnDBuy;
	private Button btnBuy;

	/**
	 * Model id from the launching intent; -1 means the extra was absent and the screen finishes.
	 * It is sent with the request and copied into the order.
	 */
	private int modelId;
	/**
	 * Carousel image URLs from showpics. setProductData adds an empty entry when there are none,
	 * so index 0 always exists for setData and the modulo in the page listener.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();
	/**
	 * One indicator dot per image. It is sized in initPic and filled by initIndicator before the
	 * page listener can index it.
	 */
	private ImageView[] indicator_imgs;
	// 自动播放的runnable
	private Runnable viewpagerRunnable;
	/**
	 * Carousel page index. It is shared by the auto-play runnable, which advances it, and the page
	 * listener, which sets it on every page change.
	 */
	private int currentItem;
	/**
	 * Set only in onDestroy. Every posted runnable and handler message checks it, so work still
	 * queued after destruction does nothing.
	 */
	private boolean isExit;
	private String productId;
	/**
	 * Raw server reply. The worker thread writes it and the main thread reads it once the
	 * load-result message arrives.
	 */
	private String response;
	/**
	 * Holds the whole reply at first. setProductData replaces it with the inner data object, which
	 * is what initDrawerData later reads fitgoods from.
	 */
	private JSONObject json;
	/**
	 * Carousel auto-advance interval in milliseconds.
	 */
	private static final int TIME = 3000;
	/**
	 * Running total shown in all three price views. fillView adds to it, and calTotalPrice
	 * recomputes it from the slot arrays.
	 */
	private Double currentPrice = 0.0;
	private String selectName = "";
	/**
	 * Slot arrays for the chosen option of each category, indexed by the slot tag: unit price,
	 * quoted name, count and the option object.
	 */
	private Double[] prices;
	private String[] names;
	private int[] nums;
	private ProductAdaptation[] adaptations;
	/**
	 * Add-on slot arrays with the same indexing. An add-on count starts at 0, so the add-on adds
	 * nothing to the price or the order until its count is raised.
	 */
	private Double[] addedPrices;
	private String[] addedNames;
	private int[] addedNums;
	private ProductAdaptation[] addedAdaptations;
	/**
	 * Latest add-on block built by fillView or its listener; a single field shared by all slots.
	 */
	private LinearLayout addedLinearLayout;
	/**
	 * The fitgoods object: one key per accessory category, each holding an array of options. Its
	 * key count sets the slot array size and the tag offset for add-ons.
	 */
	private JSONObject fitGoods;
	private int remainingNum;
	/**
	 * Milliseconds left until the sale ends. It stays 0 unless calculateTime finds the sale
	 * running, and the countdown tick lowers it by 1000.
	 */
	private long restTime;
	private String subtitle;
	private long days;
	private long hours;
	private long minutes;
	private long seconds;
	private String carName;
	/**
	 * Set once setData has requested the drawer picture, so onStop flushes cache 1 only after
	 * something was loaded into it.
	 */
	private boolean isPicLoaded;
	private double normalExpressFee;
	private double fastExpressFee;
	private int sellerStoreId;
	private String sellerStoreName;
	private String productPic;
	/**
	 * Description body from the server, wrapped into a minimal HTML page before loading into the
	 * WebView.
	 */
	private String groupdesc;
	private String groupId;
	/**
	 * Sale start and end as received; calculateTime multiplies them by 1000 to compare with
	 * System.currentTimeMillis.
	 */
	private Long startTime;
	private Long endTime;
	private String title;
	private int maxBuyNum;

	/**
	 * Created on the main thread, so its messages and every runnable posted to it run on the UI
	 * thread. What 1 is the countdown tick; 291 is what the loader thread sends after storing the
	 * reply.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		// 重写消息处理函数
		public void handleMessage(Message msg) {
			// Every message is ignored once the screen is gone, and until the background request
			// has stored a non-empty response. An empty one ends the loading as a failed one does.
			if (!isExit && !Utils.isEmpty(response)) {
				switch (msg.what) {
				case 1:
					if (!isExit) {
						// Each tick removes one second and re-posts itself after 1000 ms, so only
						// one tick chain runs, started by setData.
						restTime -= 1000;
						getShowTime();
						if (restTime > 0) {
							Message message = myHandler.obtainMessage(1);
							myHandler.sendMessageDelayed(message, 1000);
						} else {
							btnBuy.setText(getString(R.string.sell_finished));
							btnBuy.setEnabled(false);
							btnDBuy.setText(getString(R.string.sell_finished));
							btnDBuy.setEnabled(false);
							rlLeftDrawer.setVisibility(View.GONE);
							tvRemaningTime.setText(getString(R.string.sell_time_finished));
							tvRemainingNum.setText(getString(R.string.zero_int));
						}
					}
					break;
				case 291:
					try {
						if (!Utils.isEmpty(response)) {
							// The errcode field is read as a string and converted to int before
							// choosing a branch.
							json = new JSONObject(response);
							int err = Integer.parseInt(json.getString("errcode"));
							switch (err) {
							case 0:
								if (sw != null) {
									sw.setVisibility(View.VISIBLE);
								}
								// Shows the switch, then parses the data object, which posts the
								// drawer and picture setup.
								setProductData();
								break;
							case 2014:
								// Both refusal dialogs cannot be cancelled; their only button,
								// from setPositiveButton, closes this screen.
								AlertDialog.Builder builder = new AlertDialog.Builder(ProductDetailActivity.this)
										.setTitle(getString(R.string.tips)).setMessage(getString(R.string.mismatch))
										.setCancelable(false);
								setPositiveButton(builder).create().show();
								break;
							case 2013:
								AlertDialog.Builder builder2 = new AlertDialog.Builder(ProductDetailActivity.this)
										.setTitle(getString(R.string.tips)).setMessage(getString(R.string.off_shelves))
										.setCancelable(false);
								setPositiveButton(builder2).create().show();
								break;
							default:
								// Any other code goes to NetUtil for display, and the switch is
								// hidden because no options will be built.
								NetUtil.showNetStatus(ProductDetailActivity.this, err);
								if (sw != null) {
									sw.setVisibility(View.INVISIBLE);
								}
								break;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure is reported with -3, the same code used below when the
						// reply was empty.
						NetUtil.showNetStatus(ProductDetailActivity.this, -3);
					}
					// Reached after every branch, including a parse failure, so the loading
					// indicator always clears and the content becomes visible.
					svProductDetail.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					tvLoading.setVisibility(View.GONE);
					break;
				}
			} else if (!isExit && msg.what == 291) {
				NetUtil.showNetStatus(ProductDetailActivity.this, -3);
				svProductDetail.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				tvLoading.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Posted from onCreate instead of called directly, so binding runs from the handler queue
	 * ahead of the load-result message.
	 */
	Runnable initView = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				initView();
			}
		}
	};

	/**
	 * Runs on a background thread because the HTTP post blocks. It only stores the reply and
	 * signals; all parsing happens on the main thread.
	 */
	Runnable getProductDetail = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "2001");
				// String.valueOf turns a missing productId extra into the text "null".
				Param param2 = new Param("id", String.valueOf(productId));
				Param param3 = new Param("modelid", String.valueOf(modelId));
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);

				HttpService service = HttpService.getInstance();
				response = service.httpPost("https://shop.example/mob/", paramList);
				// Sent even when the reply is null or empty; the handler's else branch ends the
				// loading in that case.
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	/**
	 * Posted by setProductData, so json already holds the data object when this runs.
	 */
	Runnable initDrawerData = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				try {
					// If fitgoods is missing the exception is logged, fitGoods stays null, the
					// slot arrays are never created, and only setData runs.
					fitGoods = json.getJSONObject("fitgoods");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				if (fitGoods != null && fitGoods.length() > 0) {
					Iterator<String> keys = fitGoods.keys();
					// Arrays are sized by key count, but a key with an empty array takes no slot.
					// Example: keys A (2 options), B (empty), C (1 option) fill slots 0 and 1, and
					// slot 2 stays null.
					prices = new Double[fitGoods.length()];
					names = new String[fitGoods.length()];
					nums = new int[fitGoods.length()];
					adaptations = new ProductAdaptation[fitGoods.length()];
					addedNames = new String[fitGoods.length()];
					addedPrices = new Double[fitGoods.length()];
					addedNums = new int[fitGoods.length()];
					addedAdaptations = new ProductAdaptation[fitGoods.length()];

					int tag = 0;
					while (keys.hasNext()) {
						String key = keys.next().toString();
						try {
							// A key whose value is not an array, or whose option is malformed, is
							// skipped entirely and does not advance tag.
							JSONArray fitArray = fitGoods.getJSONArray(key);
							if (tag < fitGoods.length()) {
								if (fitArray != null && fitArray.length() > 0) {
									ArrayList<ProductAdaptation> adaptationList = new ArrayList<ProductAdaptation>();
									for (int i = 0, len = fitArray.length(); i < len; i++) {
										ProductAdaptation adaptation = new ProductAdaptation();
										fillList(fitArray.getJSONObject(i), adaptationList, adaptation);
									}
									// The initial build lists the cheapest option first and
									// selects it.
									fillView(adaptationList, tag, true);
									tag++;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Runs whether or not any slots were built, so buttons, texts and the description
				// are always set.
				setData();
			}
		}
	};

	Runnable initPic = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				// The dot array is recreated here to match imageList before any page change can
				// reach the listener.
				indicator_imgs = null;
				indicator_imgs = new ImageView[imageList.size()];
				vpPic.setOnPageChangeListener(myPageChangeListener);
				initRunnable();
				initIndicator();
				// Restores the saved page index before the adapter is set.
				vpPic.setCurrentItem(currentItem);

				ArrayList<View> viewPagerList = new ArrayList<View>();
				// One inflated page view per image; the adapter receives the views, the URLs and
				// the pager itself.
				for (int i = 0; i < imageList.size(); i++) {
					View viewPagerItem = View.inflate(ProductDetailActivity.this, R.layout.item_product_detail, null);
					viewPagerList.add(viewPagerItem);
				}
				ProductDetailViewPagerAdapter viewPagerAdapter = new ProductDetailViewPagerAdapter(
						ProductDetailActivity.this, viewPagerList, imageList, vpPic);
				vpPic.setAdapter(viewPagerAdapter);
			}
		}
	};

	/**
	 * Page indexes can grow past the image count, since auto-play counts up to 500. The modulo
	 * maps them onto dots; for example, with 3 images, page 7 focuses dot 1.
	 */
	ViewPager.OnPageChangeListener myPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		@SuppressLint("NewApi")
		public void onPageSelected(int index) {
			currentItem = index;
			for (int i = 0; i < indicator_imgs.length; i++) {
				indicator_imgs[i].setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.indicator));
			}
			indicator_imgs[currentItem % imageList.size()].setBackgroundDrawable(Utils.getLocalPic(
					getApplicationContext(), R.drawable.indicator_focused));
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int status) {
		}
	};

	/**
	 * Compares by price sign instead of casting the double difference, so small gaps such as 0.5
	 * are not truncated to 0. Collections.sort is stable, so equal prices keep their server order.
	 */
	Comparator<ProductAdaptation> cheap = new Comparator<ProductAdaptation>() {
		@Override
		public int compare(ProductAdaptation adaptation1, ProductAdaptation adaptation2) {
			return adaptation1.getPrice() - adaptation2.getPrice() > 0 ? 1 : (adaptation1.getPrice()
					- adaptation2.getPrice() < 0 ? -1 : 0);
		}
	};
	/**
	 * Same test with the result reversed, putting the highest price first.
	 */
	Comparator<ProductAdaptation> expensive = new Comparator<ProductAdaptation>() {
		@Override
		public int compare(ProductAdaptation adaptation1, ProductAdaptation adaptation2) {
			return adaptation1.getPrice() - adaptation2.getPrice() > 0 ? -1 : (adaptation1.getPrice()
					- adaptation2.getPrice() < 0 ? 1 : 0);
		}
	};

	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_product_detail_buy:
			case R.id.btn_product_detail_drawer_buy:
				// Both buy buttons go to nextStep, and only when NetUtil.netInfo reports true.
				if (NetUtil.netInfo(getApplicationContext())) {
					nextStep();
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		// The post comes before the worker thread starts, so binding is queued ahead of the result
		// message, which setProductData and calculateTime depend on.
		myHandler.post(initView);
		getIntetntData();
		// Reads the extras before the request, because productId and modelId are sent with it.
		getDataFromServer();
	}

	/**
	 * Binds the content and drawer views, sets the drawer width and the description layout, and
	 * attaches the buy and switch listeners.
	 */
	private void initView() {
		dlMain = (DrawerLayout) findViewById(R.id.dl_product_detail);
		tvTitle = (TextView) findViewById(R.id.tv_product_detail_title);
		vpPic = (MyViewPager) findViewById(R.id.vp_product_detail);

		tvSubtitle = (TextView) findViewById(R.id.tv_product_detail_subtitle);
		tvRemaningTime = (TextView) findViewById(R.id.tv_product_detail_remaining_time);
		tvTimeFinished = (TextView) findViewById(R.id.tv_product_detail_time_finished);
		tvRemainingNum = (TextView) findViewById(R.id.tv_product_detail_remaining);
		llSaleDetails = (LinearLayout) findViewById(R.id.ll_product_detail_detail);
		tvTopPrice = (TextView) findViewById(R.id.tv_product_detail_price_top);
		tvBottomPrice = (TextView) findViewById(R.id.tv_product_detail_price_bottom);
		tvSelected = (TextView) findViewById(R.id.tv_product_detail_selected);
		tvDSelected = (TextView) findViewById(R.id.tv_product_detail_drawer_selected);
		btnBuy = (Button) findViewById(R.id.btn_product_detail_buy);

		wvDesc = (WebView) findViewById(R.id.wv_product_detail_desc);
		sw = (Switch) findViewById(R.id.s_product_details);

		// drawer
		rlLeftDrawer = (RelativeLayout) findViewById(R.id.rl_product_detail_drawer);
		llMiddle = (LinearLayout) findViewById(R.id.rl_product_detail_drawer_middle);
		ivDPic = (ImageView) findViewById(R.id.iv_product_detail_drawer_pic);
		tvDBottomPrice = (TextView) findViewById(R.id.tv_product_detail_drawer_price_bottom);
		btnDBuy = (Button) findViewById(R.id.btn_product_detail_drawer_buy);

		WebSettings webSettings = wvDesc.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// The drawer takes 7/8 of the screen width; for example, 1080 px gives 945 px.
		DrawerLayout.LayoutParams relativeParams = (DrawerLayout.LayoutParams) rlLeftDrawer.getLayoutParams();
		int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
		relativeParams.width = mScreenWidth * 7 / 8;
		rlLeftDrawer.setLayoutParams(relativeParams);

		btnBuy.setOnClickListener(myClickListener);
		btnDBuy.setOnClickListener(myClickListener);

		// Toggling rebuilds every slot from fitgoods. When checked each group lists options most
		// expensive first, and when unchecked cheapest first. Each group's first option is
		// selected, so the total and the selection reset to those defaults.
		sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (fitGoods != null && fitGoods.length() > 0) {
					if (isChecked) {
						// Clears the old groups and totals first, because fillView appends views
						// and adds each default option's price to currentPrice.
						llMiddle.removeAllViews();
						currentPrice = 0.0;
						selectName = "";
						Iterator<String> keys = fitGoods.keys();
						int tag = 0;
						while (keys.hasNext()) {
							String key = keys.next().toString();
							try {
								JSONArray fitArray = fitGoods.getJSONArray(key);
								if (tag < fitGoods.length()) {
									if (fitArray != null && fitArray.length() > 0) {
										ArrayList<ProductAdaptation> adaptationList = new ArrayList<ProductAdaptation>();
										for (int i = 0, len = fitArray.length(); i < len; i++) {
											ProductAdaptation adaptation = new ProductAdaptation();
											fillList(fitArray.getJSONObject(i), adaptationList, adaptation);
										}
										fillView(adaptationList, tag, false);
										tag++;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						llMiddle.removeAllViews();
						currentPrice = 0.0;
						selectName = "";
						Iterator<String> keys = fitGoods.keys();
						int tag = 0;
						while (keys.hasNext()) {
							String key = keys.next().toString();
							try {
								JSONArray fitArray = fitGoods.getJSONArray(key);
								if (tag < fitGoods.length()) {
									if (fitArray != null && fitArray.length() > 0) {
										ArrayList<ProductAdaptation> adaptationList = new ArrayList<ProductAdaptation>();
										for (int i = 0, len = fitArray.length(); i < len; i++) {
											ProductAdaptation adaptation = new ProductAdaptation();
											fillList(fitArray.getJSONObject(i), adaptationList, adaptation);
										}
										fillView(adaptationList, tag, true);
										tag++;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// These texts are set directly from fillView's sums, without calTotalPrice's
					// rounding, and names are separated by two spaces rather than commas.
					tvBottomPrice.setText(currentPrice + getString(R.string.yuan));
					tvDBottomPrice.setText(currentPrice + getString(R.string.yuan));
					tvTopPrice.setText(currentPrice + getString(R.string.yuan));
					tvSelected.setText(selectName);
					tvDSelected.setText(getString(R.string.selected) + selectName);
				}
			}
		});

	}

	private void getIntetntData() {
		Intent intent = getIntent();
		productId = intent.getStringExtra("productId");
		// -1 is the default when the extra is absent, and the screen then closes.
		modelId = intent.getIntExtra("modelId", -1);
		carName = intent.getStringExtra("carName");
		if (modelId == -1) {
			finish();
		}
	}

	/**
	 * Finds its own three views, because they are hidden or shown now, before the posted initView
	 * has run.
	 */
	private void getDataFromServer() {
		svProductDetail = (ScrollView) findViewById(R.id.sv_product_detail);
		progressBar = (ProgressBar) findViewById(R.id.pb_product_detail);
		tvLoading = (TextView) findViewById(R.id.tv_product_detail_loading);
		svProductDetail.setVisibility(View.INVISIBLE);

		progressBar.setVisibility(View.VISIBLE);
		tvLoading.setVisibility(View.VISIBLE);

		new Thread(getProductDetail).start();
	}

	private void setProductData() {
		try {
			String data = json.getString("data");
			if (!Utils.isEmpty(data)) {
				// From here json is the data object; the outer reply is no longer held.
				json = new JSONObject(data);
				groupId = json.getString("gid");
				title = json.getString("title");
				subtitle = json.getString("stitle");
				remainingNum = json.getInt("stocknum");
				maxBuyNum = json.getInt("maxbuynum");

				sellerStoreId = json.getInt("shopid");
				sellerStoreName = json.getString("shopname");
				normalExpressFee = json.getDouble("delivery");
				fastExpressFee = json.getDouble("fastdelivery");
				startTime = json.getLong("groupbegintime");
				endTime = json.getLong("groupendtime");
				productPic = json.getString("cover");
				groupdesc = json.getString("groupdesc");
				// Wraps the body in html/body tags before loadDataWithBaseURL in setData.
				StringBuilder sb = new StringBuilder();
				sb.append("<html>").append("<head>").append("</head>").append("<body>").append(groupdesc)
						.append("</body>").append("</html>");
				groupdesc = sb.toString();
				// Server times are in seconds; multiplying by 1000 puts them on the same scale as
				// System.currentTimeMillis.
				calculateTime(System.currentTimeMillis(), startTime * 1000, endTime * 1000);
				JSONArray array = json.getJSONArray("showpics");
				if (array != null && array.length() > 0) {
					for (int i = 0, len = array.length(); i < len; i++) {
						imageList.add(array.getString(i));
					}
				} else {
					// Gives the carousel and the drawer picture one empty entry when no pictures
					// came back.
					imageList.add("");
				}
				// Drawer data is posted before the pictures. Both are queued behind this handler
				// call, so they run after the loading indicator is hidden.
				myHandler.post(initDrawerData);
				myHandler.post(initPic);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the given empty object from one option's JSON and appends it. Any missing field throws
	 * before anything is added.
	 */
	private void fillList(JSONObject json, ArrayList<ProductAdaptation> list, ProductAdaptation adaptation)
			throws JSONException {
		if (json != null && list != null && adaptation != null) {
			String id = json.getString("id");
			String factName = json.getString("factname");
			String catName = json.getString("catname");
			String goodsName = json.getString("goodsname");
			String price = json.getString("price");
			adaptation.setId(id);
			adaptation.setFactName(factName);
			adaptation.setCatName(catName);
			adaptation.setGoodsName(goodsName);
			// The price comes as a string and is parsed to a double.
			adaptation.setPrice(Double.parseDouble(price));
			// optJSONArray returns null when child is absent, so options without an add-on get no
			// add-on list.
			JSONArray array = json.optJSONArray("child");
			if (array != null && array.length() > 0) {
				// Only the first child is kept, wrapped in a one-element list.
				JSONObject added = array.getJSONObject(0);
				String addedId = added.getString("id");
				String addedFactName = added.getString("factname");
				String addedCatName = added.getString("catname");
				String addedGoodsName = added.getString("goodsname");
				Double addedPrice = added.getDouble("price");
				ProductAdaptation addedAdaptation = new ProductAdaptation();
				addedAdaptation.setId(addedId);
				addedAdaptation.setFactName(addedFactName);
				addedAdaptation.setCatName(addedCatName);
				addedAdaptation.setGoodsName(addedGoodsName);
				addedAdaptation.setPrice(addedPrice);
				ArrayList<ProductAdaptation> addedAdaptationList = new ArrayList<ProductAdaptation>();
				addedAdaptationList.add(addedAdaptation);
				adaptation.setAdded(addedAdaptationList);
			}
			list.add(adaptation);
		}
	}

	/**
	 * Builds one category block, with a title, a radio group of options and the first option's
	 * add-on block, appended to the drawer's middle area. It also fills slot tag with the selected
	 * first option.
	 */
	private void fillView(final ArrayList<ProductAdaptation> list, final int tag, boolean isCheapFirst) {
		if (isCheapFirst) {
			Collections.sort(list, cheap);
		} else {
			Collections.sort(list, expensive);
		}
		MyRadioGroup group = new MyRadioGroup(this);
		RadioGroup.LayoutParams groupParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		groupParam.setMargins(0, 0, 0, 0);
		group.setLayoutParams(groupParam);
		group.setGravity(Gravity.LEFT);
		for (int i = 0, len = list.size(); i < len; i++) {
			// Each option button carries the category count and this slot tag; a count change is
			// reported back through calcuTotalPrice with that tag.
			MyRadioLayout btn = new MyRadioLayout(this, null, fitGoods.length(), tag);
			btn.setEvents(this);
			btn.setText(list.get(i).getGoodsName());
			RadioGroup.LayoutParams btnParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
					RadioGroup.LayoutParams.WRAP_CONTENT);
			btn.setLayoutParams(btnParam);
			// The view id equals the list index, so getCheckedRadioButtonId indexes the sorted
			// list directly.
			btn.setId(i);
			group.addView(btn);
			if (i == 0) {
				group.check(btn.getId());
			}
		}
		TextView title = new TextView(this);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(textParam);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(Utils.dp2px(this, 8), 0, 0, 0);
		title.setMaxEms(8);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(18);

		title.setTextColor(getResources().getColor(R.color.nine_color));
		// The block title uses the first option's category name.
		title.setText(list.get(0).getCatName());

		final LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParam.setMargins(Utils.dp2px(this, 20), Utils.dp2px(this, 20), 0, Utils.dp2px(this, 10));
		linearLayout.setLayoutParams(linearParam);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		linearLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The add-on block is shown only when this check finds the first option's add-on list
		// non-empty.
		ArrayList<ProductAdaptation> addedAdaptationList = list.get(0).getAdded();
		boolean addedIsEmpty = Utils.isEmpty(addedAdaptationList + "");
		boolean isAddedEmpty;
		if (!addedIsEmpty && addedAdaptationList.size() > 0) {
			isAddedEmpty = false;
		} else {
			isAddedEmpty = true;
		}
		ProductAdaptation addedAdaptation;
		if (!isAddedEmpty) {
			addedAdaptation = addedAdaptationList.get(0);
			addedLinearLayout = fillAddedView(addedAdaptation, tag);
			linearLayout.addView(addedLinearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		llMiddle.addView(linearLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// Clears the whole slot before filling it, because a switch rebuild reuses the same
		// arrays.
		prices[tag] = 0.0;
		names[tag] = null;
		nums[tag] = 1;
		adaptations[tag] = null;
		addedPrices[tag] = 0.0;
		addedNames[tag] = null;
		addedNums[tag] = 0;
		addedAdaptations[tag] = null;
		adaptations[tag] = list.get(group.getCheckedRadioButtonId());
		// The count is 1 here, so price equals the unit price, which calTotalPrice later
		// multiplies by nums.
		Double price = adaptations[tag].getPrice() * nums[tag];
		String name = "“" + adaptations[tag].getGoodsName() + "”";
		// Adds to the running total without resetting it; callers reset currentPrice before a full
		// pass.
		currentPrice += price;
		selectName = selectName + "  " + name;
		prices[tag] = price;
		names[tag] = name;

		// The add-on's price and name are stored, but addedNums stays 0, so it adds nothing until
		// its count is raised.
		if (!isAddedEmpty) {
			Double addedPrice = adaptations[tag].getAdded().get(0).getPrice();
			String addedName = "“" + adaptations[tag].getAdded().get(0).getGoodsName() + "”";
			addedPrices[tag] = addedPrice;
			addedNames[tag] = addedName;
			addedAdaptations[tag] = adaptations[tag].getAdded().get(0);
		}

		// A new choice replaces the slot's option, resets its count to 1, rebuilds the add-on
		// block for that option, then recomputes the total.
		group.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(MyRadioGroup group, int checkedId) {
				adaptations[tag] = list.get(group.getCheckedRadioButtonId());
				// Stores the unit price; calTotalPrice multiplies it by the count.
				prices[tag] = adaptations[tag].getPrice();
				names[tag] = "“" + adaptations[tag].getGoodsName() + "”";
				nums[tag] = 1;
				// Removes the add-on block currently held in the shared field before the block for
				// the new option is added.
				if (addedLinearLayout != null) {
					linearLayout.removeView(addedLinearLayout);
				}
				ArrayList<ProductAdaptation> addedList = adaptations[tag].getAdded();
				ProductAdaptation adaptation = null;
				if (addedList != null) {
					adaptation = addedList.get(0);
				}

				if (adaptation != null) {
					addedLinearLayout = fillAddedView(adaptation, tag);
					linearLayout.addView(addedLinearLayout, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					addedPrices[tag] = adaptation.getPrice();
					addedNames[tag] = adaptation.getGoodsName();
					// The new add-on starts at count 0, like the first build.
					addedNums[tag] = 0;
					addedAdaptations[tag] = adaptation;
				} else {
					addedPrices[tag] = 0.0;
					addedNames[tag] = null;
					addedNums[tag] = 0;
					addedAdaptations[tag] = null;
				}
				calTotalPrice();
			}
		});

	}

	/**
	 * Builds a detached block with a title and a single pre-checked add-on option; the caller adds
	 * it to its category block.
	 */
	private LinearLayout fillAddedView(final ProductAdaptation addedAdaptation, final int tag) {
		MyRadioGroup group = new MyRadioGroup(this);
		RadioGroup.LayoutParams groupParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		groupParam.setMargins(0, 0, 0, 0);
		group.setLayoutParams(groupParam);
		group.setGravity(Gravity.LEFT);
		// The tag is offset by the category count, so calcuTotalPrice can tell an add-on count
		// from an option count.
		MyRadioLayout btn = new MyRadioLayout(this, null, fitGoods.length(), fitGoods.length() + tag);
		btn.setEvents(this);
		btn.setText(addedAdaptation.getGoodsName());
		RadioGroup.LayoutParams btnParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(btnParam);
		// The only button gets id 0, matching the single entry in the add-on list.
		btn.setId(0);
		group.addView(btn);
		group.check(btn.getId());

		TextView title = new TextView(this);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		title.setLayoutParams(textParam);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(Utils.dp2px(this, 8), 0, 0, 0);
		title.setMaxEms(8);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextSize(18);

		title.setTextColor(getResources().getColor(R.color.nine_color));
		// The add-on's category name with a fixed suffix.
		title.setText(addedAdaptation.getCatName() + "补充装");

		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		linearParam.setMargins(Utils.dp2px(this, 20), Utils.dp2px(this, 20), 0, Utils.dp2px(this, 10));
		linearLayout.setLayoutParams(linearParam);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		linearLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		return linearLayout;
	}

	/**
	 * MyLayoutEvents callback, which each MyRadioLayout receives through setEvents. It stores the
	 * new count in the matching slot.
	 */
	@Override
	public void calcuTotalPrice(int num, int tag) {
		if (tag < fitGoods.length()) {
			nums[tag] = num;
		} else {
			// Tags at or past the category count are add-ons. Example: with 3 categories, tag 4
			// sets addedNums[1].
			addedNums[tag - fitGoods.length()] = num;
		}
		calTotalPrice();
	}

	/**
	 * Recomputes the total and selection text from the slot arrays.
	 */
	public void calTotalPrice() {
		currentPrice = 0.0;
		selectName = "";
		for (int i = 0; i < prices.length; i++) {
			// Slots after the last filled one stay empty when a fitgoods key's array was empty or
			// malformed.
			if (prices[i] == null) {
				break;
			}
			// Each slot adds unit price times count plus add-on unit price times add-on count; for
			// example, 30.0×2 + 5.0×1 = 65.0.
			currentPrice += prices[i] * nums[i] + addedPrices[i] * addedNums[i];
			// The separator comes before every name, so the text starts with " , ".
			selectName = selectName + " , " + names[i];
			// An add-on name is listed only when its count is positive.
			if (addedNames[i] != null && addedNums[i] > 0) {
				selectName = selectName + " , " + addedNames[i];
			}
		}
		// Rounds to two decimals. Locale.US keeps the dot as decimal separator so parseDouble can
		// read the text back; for example, 0.30000000000000004 becomes "0.30" and then 0.3.
		currentPrice = Double.parseDouble(new DecimalFormat("######0.00", new DecimalFormatSymbols(Locale.US))
				.format(currentPrice));
		tvBottomPrice.setText(currentPrice + getString(R.string.yuan));
		tvDBottomPrice.setText(currentPrice + getString(R.string.yuan));
		tvTopPrice.setText(currentPrice + getString(R.string.yuan));
		tvSelected.setText(selectName);
		tvDSelected.setText(getString(R.string.selected) + selectName);
	}

	/**
	 * Sets the sale state, starts the countdown, loads the drawer picture and description, and
	 * shows the prices and selection built by initDrawerData.
	 */
	private void setData() {
		if (remainingNum > 0) {
			// restTime is above 0 only when calculateTime found the sale running.
			if (restTime > 0) {
				btnBuy.setEnabled(true);
				btnDBuy.setEnabled(true);
				rlLeftDrawer.setVisibility(View.VISIBLE);
				tvRemainingNum.setText(remainingNum + "");
				if (!isExit) {
					// Starts the countdown chain that the handler's message 1 keeps going.
					Message message = myHandler.obtainMessage(1);
					myHandler.sendMessageDelayed(message, 1000);
				}
			} else {
				btnBuy.setText(getString(R.string.sell_finished));
				btnBuy.setEnabled(false);
				btnDBuy.setText(getString(R.string.sell_finished));
				btnDBuy.setEnabled(false);
				rlLeftDrawer.setVisibility(View.GONE);
				tvRemaningTime.setText(getString(R.string.sell_time_finished));
				tvRemainingNum.setText(getString(R.string.zero_int));
			}
		} else {
			btnBuy.setEnabled(false);
			btnBuy.setText(getString(R.string.sold_out));
			btnDBuy.setEnabled(false);
			btnDBuy.setText(getString(R.string.sold_out));
			rlLeftDrawer.setVisibility(View.GONE);
			tvRemaningTime.setText(getString(R.string.sell_time_finished));
			tvRemainingNum.setText(getString(R.string.zero_int));
		}
		// The drawer shows the first carousel image, loaded through cache 1, which onStop flushes.
		LruCacheUtil.loadBitmaps(this, ivDPic, imageList.get(0), 1);
		isPicLoaded = true;
		// A null base URL loads the wrapped description as HTML text.
		wvDesc.loadDataWithBaseURL(null, groupdesc, "text/html", "utf-8", null);
		tvTitle.setText(title);
		tvSubtitle.setText(subtitle);
		tvBottomPrice.setText(currentPrice + getString(R.string.yuan));
		tvDBottomPrice.setText(currentPrice + getString(R.string.yuan));
		tvTopPrice.setText(currentPrice + getString(R.string.yuan));
		tvSelected.setText(selectName);
		tvDSelected.setText(getString(R.string.selected) + selectName);
	}

	// 初始化自动播放的Runnale
	protected void initRunnable() {
		// Each run shows the current page, then increments currentItem and re-posts itself every
		// TIME ms until the screen exits.
		viewpagerRunnable = new Runnable() {

			@Override
			public void run() {
				if (!isExit) {
					// Counting wraps back to 1 after 500, so the index stays bounded.
					if (currentItem > 500) {
						currentItem = 1;
					}
					vpPic.setCurrentItem(currentItem++);
					myHandler.postDelayed(viewpagerRunnable, TIME);
				}
			}

		};
		// The first advance comes one interval after setup.
		myHandler.postDelayed(viewpagerRunnable, TIME);
	}

	// 动态添加指示器图片
	@SuppressLint("NewApi")
	private void initIndicator() {
		// The dots go into the ll_product_detail_point container, one per image.
		View v = findViewById(R.id.ll_product_detail_point);
		for (int i = 0; i < imageList.size(); i++) {
			ImageView imgView = new ImageView(this);
			// Plain LayoutParams sizes and margins are raw pixels, so the dots are 10×10 px.
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(10, 10);
			params_linear.setMargins(7, 10, 7, 10);
			imgView.setLayoutParams(params_linear);
			indicator_imgs[i] = imgView;
			// default focus img is the first img.
			if (i == 0) {
				indicator_imgs[i].setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(),
						R.drawable.indicator_focused));
			} else {
				indicator_imgs[i].setBackgroundDrawable(Utils.getLocalPic(getApplicationContext(),
						R.drawable.indicator));
			}
			((ViewGroup) v).addView(indicator_imgs[i]);
		}
	}

	/**
	 * Sets the button state from where now falls between start and end, all in milliseconds. Only
	 * the running case sets restTime and the countdown text.
	 */
	private void calculateTime(long now, long startTime, long endTime) {
		// Before the start, buying is disabled, the drawer hidden and the time parts zeroed;
		// restTime stays 0.
		if (now - startTime < 0) {
			btnBuy.setEnabled(false);
			btnBuy.setText(getString(R.string.sell_not_begining));
			btnDBuy.setEnabled(false);
			btnDBuy.setText(getString(R.string.sell_not_begining));
			rlLeftDrawer.setVisibility(View.GONE);
			days = 0;
			hours = 0;
			minutes = 0;
			seconds = 0;
		} else if (now - endTime > 0) {
			btnBuy.setEnabled(false);
			btnBuy.setText(getString(R.string.sell_finished));
			btnDBuy.setEnabled(false);
			btnDBuy.setText(getString(R.string.sell_finished));
			rlLeftDrawer.setVisibility(View.GONE);
			tvRemaningTime.setVisibility(View.GONE);
			tvTimeFinished.setVisibility(View.VISIBLE);
		} else {
			// Splits the remainder into parts; for example, 90061000 ms gives 1 day, 1 hour, 1
			// minute and 1 second.
			restTime = endTime - now;
			days = restTime / (1000 * 60 * 60 * 24);
			hours = (restTime - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
			minutes = (restTime - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
			seconds = (restTime - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60) - minutes * (1000 * 60))
					/ 1000;
			tvRemaningTime.setText(days + " 天 " + hours + " 时 " + minutes + " 分 " + seconds + " 秒 ");
		}
	}

	/**
	 * Opens the drawer from the right edge.
	 */
	public void openDrawer(View view) {
		dlMain.openDrawer(Gravity.RIGHT);
	}

	public void intro(View view) {
		Intent intent = new Intent(this, ProductIntroActivity.class);
		startActivity(intent);
	}

	/**
	 * Uses the same split as calculateTime, applied to restTime after each tick.
	 */
	private void getShowTime() {
		days = restTime / (1000 * 60 * 60 * 24);
		hours = (restTime - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		minutes = (restTime - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (1000 * 60);
		seconds = (restTime - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60) - minutes * (1000 * 60)) / 1000;
		tvRemaningTime.setText(days + " 天 " + hours + " 时 " + minutes + " 分 " + seconds + " 秒 ");
	}

	/**
	 * Adds the confirm button to a refusal dialog; it dismisses the dialog and finishes the
	 * screen.
	 */
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * Builds the order list from each slot's chosen option with its quantity. Its add-on follows
	 * only when the add-on's count is above zero. Without any option there is nothing to order.
	 */
	public void nextStep() {
		// Slot 0 is empty when no category produced options, so there is no order to build.
		if (adaptations == null || adaptations[0] == null) {
			return;
		}
		ArrayList<ProductAdaptation> adaptationList = new ArrayList<ProductAdaptation>();
		for (int i = 0, len = adaptations.length; i < len; i++) {
			if (adaptations[i] == null) {
				break;
			}
			// Writes the count onto the option object itself, which goes into the order.
			adaptations[i].setBuyNum(nums[i]);
			adaptationList.add(adaptations[i]);
			ArrayList<ProductAdaptation> addedList = adaptations[i].getAdded();
			// Refreshes the add-on slot from the option's own list; fillList only ever creates
			// one-element lists.
			if (addedList != null && addedList.get(0) != null) {
				addedAdaptations[i] = addedList.get(0);
			}
			if (addedAdaptations[i] != null) {
				// The count is written even when it is 0, but the add-on joins the list only when
				// positive.
				addedAdaptations[i].setBuyNum(addedNums[i]);
				if (addedNums[i] > 0) {
					adaptationList.add(addedAdaptations[i]);
				}
			}
		}
		Order order = new Order();
		order.setProductList(adaptationList);
		order.setGroupId(groupId);
		order.setProductId(productId);
		order.setProductName(title);
		order.setSeletedName(selectName);
		order.setNormalExpressFee(normalExpressFee);
		order.setFastExpressFee(fastExpressFee);
		order.setSellerStoreId(sellerStoreId);
		order.setSellerStoreName(sellerStoreName);
		order.setProductPic(productPic);
		order.setModelId(modelId);
		order.setCarName(carName);
		// The total is currentPrice as last computed, not recalculated here.
		order.setProductPrice(currentPrice);
		order.setMaxBuyNum(maxBuyNum);
		order.setRemainingNum(remainingNum);
		
		Bundle bundle = new Bundle();
		// Passes the whole order as a Serializable extra to the store-selection screen.
		bundle.putSerializable("order", order);
		Intent intent = new Intent(this, SelectStoreActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Flushes cache 1 only if setData used it.
		if (isPicLoaded) {
			LruCacheUtil.fluchCache(1);
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is detached from its parent before removeAllViews and destroy.
		llSaleDetails.removeView(wvDesc);
		wvDesc.removeAllViews();
		wvDesc.destroy();
		// Drops queued runnables. The countdown message and the worker thread are not removed, but
		// they check isExit.
		myHandler.removeCallbacks(viewpagerRunnable);
		myHandler.removeCallbacks(initDrawerData);
		myHandler.removeCallbacks(initView);
		myHandler.removeCallbacks(initPic);
		isExit = true;
		super.onDestroy();
	}
}
