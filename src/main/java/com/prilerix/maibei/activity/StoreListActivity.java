/*
 * Shows a pull-to-refresh list of service stores and returns the store the user picks to the
 * calling screen. Worker threads wait for a location fix, post form requests and hand raw replies
 * to myHandler on the main thread, which parses store or city JSON into storeList or cityArray and
 * refreshes the views. Two paging modes share storeList: distance order (flag 1, distancePage) and
 * a chosen city (flag 2, cityPage), and flag decides which request a pull-up sends. Choosing a
 * store here, on its detail screen or through search all end by setting a result that carries the
 * Store and finishing.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.StoreAdapter;
import com.prilerix.maibei.adapter.StorePopupAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.City;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.util.BDLocation;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's row callbacks, so a row can open the store's details (selectStore) or
 * choose the store directly (bespeak).
 */
public class StoreListActivity extends BaseActivity implements StoreAdapter.MyStoreAdapterEvents {
	private PullToRefreshListView lvStore;
	private ArrayList<City> cityArray = null;
	private ArrayList<Store> storeList;
	private StoreAdapter adapter;
	private String response;
	private JSONObject json;
	private JSONObject cityListJson;
	private String cityListResponse;
	private String districtName;
	private String otherName;
	private int districtId;
	/**
	 * Next page to request for each list. Each starts at 1 and grows only after a non-empty page.
	 * It is reset to 1 when the other mode's request succeeds.
	 */
	private int distancePage = 1;
	private int cityPage = 1;
	private int otherPage = 1;
	private int otherId;
	private int type = 1;
	private double userLat = 0.0;
	private double userLng = 0.0;
	/**
	 * Keeps the refresh listener to one page request at a time. The handler clears it when it
	 * processes a store reply.
	 */
	private boolean isRefreshing = false;
	/**
	 * Set when a different city is picked. The next successful city reply clears storeList before
	 * adding, so its first page replaces the list instead of appending to it.
	 */
	private boolean isCityChanged;
	private final int REQ_SEARCH_STORE = 1;
	private final int REQ_SELECTED_STORE = 2;
	/**
	 * 1 pages the distance list and 2 pages the city list. It becomes 2 once a city is picked.
	 */
	private int flag = 1;
	/**
	 * Stays true until a city list with data arrives. Until then, tapping the district bar fetches
	 * cities again instead of opening the popup.
	 */
	private boolean isCityListEmpty = true;

	private CustomProgressDialog dialog = null;
	private MyApplication instance;
	private RelativeLayout rlSearch, rlDistrict, rlNearby;
	private LinearLayout llServiceStore;
	private TextView tvDistrict, tvNearby;
	private ImageView ivSearch, ivArror1, ivArror2;

	private PopupWindow mPopWin;
	private ArrayList<City> otherArray;
	private ArrayList<HashMap<String, Object>> itemList;
	private LinearLayout popupLayout;
	private ListView popupList;
	private LocationClient mLocationClient;

	/**
	 * Runs on the main thread and receives worker results: 291 for a distance page, 292 for a city
	 * page, 293 for a location timeout and 294 for a city list.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 291:
				response = (String) msg.obj;
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						// Only errcode 0 adds stores. Any other code ends the refresh and shows
						// NetUtil's message for that code.
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							// A successful distance page resets cityPage, so a later city load
							// starts from its first page.
							cityPage = 1;
							try {
								String data = json.getString("data");
								if (!Utils.isEmpty(data)) {
									JSONArray array = new JSONArray(data);
									// The page counter advances only when the page had stores. An
									// empty array shows a no-more-stores toast and leaves the
									// counter unchanged, so the next pull asks for the same page
									// again.
									if (array != null && array.length() > 0) {
										int len = array.length();
										for (int i = 0; i < len; i++) {
											addStore(array.getJSONObject(i),
													new Store());
										}
										distancePage++;
									} else {
										Toast.makeText(StoreListActivity.this,
												"没有更多商户了", Toast.LENGTH_SHORT).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							isRefreshing = false;
							adapter.notifyDataSetChanged();
							lvStore.onRefreshComplete();
							Utils.dialogDismiss(dialog);
							break;
						default:
							isRefreshing = false;
							lvStore.onRefreshComplete();
							NetUtil.showNetStatus(StoreListActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						// An empty reply ends the refresh and is reported as status -3 through
						// NetUtil.
						isRefreshing = false;
						lvStore.onRefreshComplete();
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(StoreListActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isRefreshing = false;
					lvStore.onRefreshComplete();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(StoreListActivity.this, -3);
				}
				break;
			case 292:
				response = (String) msg.obj;
				try {
					if (!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							// Success in city mode resets distancePage in case distance paging is
							// used again.
							distancePage = 1;
							if (isCityChanged) {
								isCityChanged = false;
								if (storeList != null) {
									storeList.clear();
								}
							}
							try {
								String data = json.getString("data");
								if (!Utils.isEmpty(data)) {
									JSONArray array = new JSONArray(data);
									if (array != null && array.length() > 0) {
										int len = array.length();
										for (int i = 0; i < len; i++) {
											addStore(array.getJSONObject(i),
													new Store());
										}
										cityPage++;
									} else {
										Toast.makeText(StoreListActivity.this,
												"没有更多商户了", Toast.LENGTH_SHORT).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							isRefreshing = false;
							adapter.notifyDataSetChanged();
							lvStore.onRefreshComplete();
							Utils.dialogDismiss(dialog);
							break;
						case 4014:// 该城市暂未开通商户服务，请选择个人收货地址
							distancePage = 1;
							// After a city change, this code clears the old list and pages and
							// says the city has no store service. Without a change, it is treated
							// as the end of the city's pages.
							if (isCityChanged) {
								cityPage = 1;
								isCityChanged = false;
								if (storeList != null) {
									storeList.clear();
								}
								Toast.makeText(StoreListActivity.this,
										"该城市暂未开通商户服务,请选择个人收货地址", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(StoreListActivity.this, "没有更多商户了",
										0).show();
							}
							isRefreshing = false;
							adapter.notifyDataSetChanged();
							lvStore.onRefreshComplete();
							Utils.dialogDismiss(dialog);
							break;
						default:
							isRefreshing = false;
							adapter.notifyDataSetChanged();
							lvStore.onRefreshComplete();
							NetUtil.showNetStatus(StoreListActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						isRefreshing = false;
						lvStore.onRefreshComplete();
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(StoreListActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					isRefreshing = false;
					lvStore.onRefreshComplete();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(StoreListActivity.this, -3);
				}
				break;
			case 293:
				// Sent by a store runnable when the location wait gives up. It shows the toast and
				// closes the progress dialog.
				Toast.makeText(
						StoreListActivity.this,
						"定位失败，请重试,如果您的安全软件禁止了麦呗的定位功能，请打开或重启手机再试。",
						Toast.LENGTH_SHORT).show();
				Utils.dialogDismiss(dialog);
				break;
			case 294:
				// The city list comes through the cityListResponse field, which getCitys sets, not
				// through msg.obj.
				try {
					if (!Utils.isEmpty(cityListResponse)) {
						cityListJson = new JSONObject(cityListResponse);
						int err = Integer.parseInt(cityListJson
								.getString("errcode"));
						switch (err) {
						case 0:
							String temp = cityListJson.getString("data");
							if (!Utils.isEmpty(temp)) {
								JSONArray array = new JSONArray(temp);
								int len = array.length();
								for (int i = 0; i < len; i++) {
									fillData(array.getJSONObject(i), new City());
								}
								// Set only after a non-empty data string. With any other errcode
								// or empty data, a district tap keeps fetching cities again.
								isCityListEmpty = false;
							}
							break;
						default:
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_list);

		// Order matters: initParam creates the lists and the location client, initView then gives
		// storeList to the adapter, and initData reads the client. The two fetches then run on
		// their own threads.
		initParam();
		initView();
		initData();
		getCities();
		getStoresFromServer();
	}

	private void initParam() {
		instance = MyApplication.getInstance();
		mLocationClient = ((MyApplication) getApplication()).mLocationClient;
		storeList = new ArrayList<Store>();
		cityArray = new ArrayList<City>();
		otherArray = new ArrayList<City>();
	}

	private void initView() {
		llServiceStore = (LinearLayout) findViewById(R.id.ll_select_service_store);
		rlSearch = (RelativeLayout) findViewById(R.id.rl_store_list_search);
		ivSearch = (ImageView) findViewById(R.id.iv_store_list_search);
		rlDistrict = (RelativeLayout) findViewById(R.id.rl_store_list_district);
		rlNearby = (RelativeLayout) findViewById(R.id.rl_store_list_nearby);
		tvDistrict = (TextView) findViewById(R.id.tv_store_list_district);
		tvNearby = (TextView) findViewById(R.id.tv_store_list_nearby);
		lvStore = (PullToRefreshListView) findViewById(R.id.lv_store_list);
		ivArror1 = (ImageView) findViewById(R.id.iv_store_list_arror1);
		ivArror2 = (ImageView) findViewById(R.id.iv_store_list_arror2);

		ivSearch.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
				R.drawable.icon_search));
		rlSearch.setOnClickListener(myClickListener);
		rlDistrict.setOnClickListener(myClickListener);
		rlNearby.setOnClickListener(myClickListener);
		ivArror1.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
				R.drawable.down_arror));
		ivArror2.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
				R.drawable.down_arror));

		// The adapter receives storeList. The handler adds to and clears that same list, then
		// calls notifyDataSetChanged.
		adapter = new StoreAdapter(this, R.layout.item_store, storeList);
		lvStore.setAdapter(adapter);
		adapter.setEvents(this);

		// Only a pull up from the bottom triggers a refresh, and it loads the next page for the
		// current mode.
		lvStore.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		lvStore.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isRefreshing) {
					isRefreshing = true;
					if (flag == 1) {
						new Thread(getStores).start();
					} else {
						new Thread(getStoresByCity).start();
					}
				} else {
					// A pull made while a load is running is dropped: the flag is cleared and the
					// indicator closed, with no new request.
					isRefreshing = false;
					lvStore.onRefreshComplete();
				}
			}
		});
	}

	private void initData() {
		userLat = instance.getUserLat();
		userLng = instance.getUserLng();

		// A zero in either coordinate counts as no fix, so the location client is started. The
		// store runnables then poll MyApplication until the fix appears.
		if (userLat == 0.0 || userLng == 0.0) {
			BDLocation location = new BDLocation(getApplicationContext(),
					mLocationClient);
			location.InitLocation();
			mLocationClient.start();
		}

		// Sort options for the second popup. Their ids are read back in that popup's click handler
		// to choose the request type.
		City city_1 = new City();
		city_1.setId(1);
		city_1.setCityName("附近优先");
		otherArray.add(city_1);

		City city_2 = new City();
		city_2.setId(2);
		city_2.setCityName("价格优先");
		otherArray.add(city_2);
	}

	private void getStoresFromServer() {
		// Without a network connection, nothing is requested and no dialog is shown.
		if (NetUtil.netInfo(getApplicationContext())) {
			dialog = CustomProgressDialog.show(StoreListActivity.this,
					"正在获取服务门店列表...", false, null);
			new Thread(getStores).start();
		}
	}

	/**
	 * Requests the next distance-sorted page for the current position on a worker thread and posts
	 * the raw reply as message 291.
	 */
	Runnable getStores = new Runnable() {
		int times = 0;

		@Override
		public void run() {
			// wait up to about ten seconds for a location fix
			while (userLat == 0.0 || userLng == 0.0) {
				userLat = instance.getUserLat();
				userLng = instance.getUserLng();

				// times counts the checks: each of the first ten misses sleeps one second, and the
				// eleventh posts 293 and abandons the request.
				times++;
				try {
					if (times <= 10) {
						Thread.sleep(1000);
					} else {
						myHandler.sendEmptyMessage(293);
						return;
					}
				} catch (InterruptedException e) {
					// An interrupt only skips that sleep, and the loop keeps checking.
					e.printStackTrace();
				}
			}

			ArrayList<Param> paramList = new ArrayList<Param>();
			Param param1 = new Param("key", "4001");
			Param param2 = new Param("type", String.valueOf(type));
			// type is 1 (附近优先, the default) or 3 (价格优先). A change only takes effect on the
			// next distance request.
			Param param3 = new Param("p", String.valueOf(distancePage));
			Param param4 = new Param("lat", String.valueOf(userLat));
			Param param5 = new Param("lng", String.valueOf(userLng));
			paramList.add(param1);
			paramList.add(param2);
			paramList.add(param3);
			paramList.add(param4);
			paramList.add(param5);

			HttpService http = HttpService.getInstance();
			// The reply is posted as msg.obj and parsed by case 291, which also handles an empty
			// reply.
			myHandler.obtainMessage(291, http.httpPost("http://api.example/mob/", paramList)).sendToTarget();
		}
	};

	/**
	 * Copies one store object into the given Store and appends it to storeList. A missing key
	 * throws JSONException, which ends the handler's loop: stores already added stay, and the page
	 * number does not advance.
	 */
	private void addStore(JSONObject message, final Store store)
			throws JSONException {
		if (message == null || store == null)
			return;
		store.setId(message.getInt("id"));
		store.setShopuid(message.getInt("shopuid"));
		store.setShoptype(message.getInt("shoptype"));
		store.setName(message.getString("compname"));
		store.setPhone(message.getString("contactmobi"));
		store.setOtherPhone(message.getString("contactelse"));
		store.setShortname(message.getString("shortname"));
		store.setUnicode(message.getString("unicode"));
		store.setRankstar(message.getInt("rankstar"));
		store.setAddress(message.getString("address"));
		// Rounds dist to one decimal with the separator fixed as '.' by Locale.US, so parseDouble
		// can read it under any device locale. For example, 2.46 formats as "2.5" and 0.04 as
		// "0.0".
		store.setDistance(Double.parseDouble(new DecimalFormat("######0.0",
				new DecimalFormatSymbols(Locale.US)).format(message.getDouble("dist"))));
		store.setLocLat(message.getDouble("loclat"));
		store.setLoclng(message.getDouble("loclng"));
		store.setIntro(message.getString("intro"));
		store.setCityid(message.getInt("cityid"));
		store.setLogo(message.getString("logo"));
		store.setVerifyimg(message.getString("verifyimg"));
		store.setCreatime(message.getString("creatime"));
		store.setStatus(message.getInt("status"));
		store.setIsvertify(message.getInt("isverify"));
		store.setVerifytime(message.getString("verifytime"));
		store.setCover(message.getString("cover"));

		storeList.add(store);
	}

	/**
	 * Clears cityArray first so that a repeated fetch does not duplicate cities, because fillData
	 * appends.
	 */
	private void getCities() {
		if (cityArray != null) {
			cityArray.clear();
		}
		new Thread(getCitys).start();
	}

	/**
	 * Sends the logged-in user's id and stores the raw reply in cityListResponse before signalling
	 * 294. The field is written here and read on the main thread.
	 */
	Runnable getCitys = new Runnable() {

		@Override
		public void run() {
			ArrayList<Param> paramList = new ArrayList<Param>();
			Param param1 = new Param("key", "4002");
			Param param2 = new Param("userid", instance.getLoginUserId());
			paramList.add(param1);
			paramList.add(param2);

			HttpService http = HttpService.getInstance();
			cityListResponse = http.httpPost("http://api.example/mob/", paramList);

			myHandler.sendEmptyMessage(294);
		}
	};

	/**
	 * Fetches the next page of stores for the city in districtId, together with the current
	 * position, and posts the reply as 292.
	 */
	Runnable getStoresByCity = new Runnable() {
		int times = 0;

		@Override
		public void run() {
			while (userLat == 0.0) {
				userLat = instance.getUserLat();
				userLng = instance.getUserLng();

				times++;
				try {
					if (times <= 10) {
						Thread.sleep(1000);
					} else {
						myHandler.sendEmptyMessage(293);
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			ArrayList<Param> paramList = new ArrayList<Param>();
			Param param1 = new Param("key", "4005");
			Param param2 = new Param("cityid", String.valueOf(districtId));
			Param param3 = new Param("lat", String.valueOf(userLat));
			Param param4 = new Param("lng", String.valueOf(userLng));
			Param param5 = new Param("p", String.valueOf(cityPage));
			paramList.add(param1);
			paramList.add(param2);
			paramList.add(param3);
			paramList.add(param4);
			paramList.add(param5);

			HttpService http = HttpService.getInstance();
			myHandler.obtainMessage(292, http.httpPost("http://api.example/mob/", paramList)).sendToTarget();
		}
	};

	@Override
	public void selectStore(Store store) {
		Intent intent = new Intent(StoreListActivity.this,
				StoreDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("store", store);
		intent.putExtra("userLat", userLat);
		intent.putExtra("userLng", userLng);
		intent.putExtra("from", 1);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQ_SELECTED_STORE);
	}

	@Override
	public void bespeak(Store store) {
		Intent intent = new Intent(StoreListActivity.this,
				SelectStoreActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("store", store);
		intent.putExtras(bundle);
		setResult(REQ_SELECTED_STORE, intent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The search and detail screens both reply with a Store, which is forwarded unchanged to
		// this screen's caller under REQ_SELECTED_STORE. A result is acted on only when its result
		// code equals its request code, and a null intent is ignored.
		if (intent != null) {
			if (requestCode == REQ_SEARCH_STORE
					&& resultCode == REQ_SEARCH_STORE) {
				Store store = (Store) intent.getExtras().getSerializable("store");
				Intent resultIntent = new Intent(StoreListActivity.this,
						SelectStoreActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("store", store);
				resultIntent.putExtras(bundle);
				setResult(REQ_SELECTED_STORE, resultIntent);
				finish();
			} else if (requestCode == REQ_SELECTED_STORE
					&& resultCode == REQ_SELECTED_STORE) {
				Store store = (Store) intent.getExtras().getSerializable("store");
				Intent resultIntent = new Intent(StoreListActivity.this,
						SelectStoreActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("store", store);
				resultIntent.putExtras(bundle);
				setResult(REQ_SELECTED_STORE, resultIntent);
				finish();
			}

		}
	}

	@SuppressLint("InflateParams")
	private void showPopupWindow(int from, int width, int height) {
		itemList = new ArrayList<HashMap<String, Object>>();
		popupLayout = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.popup_store_list, null);
		popupList = (ListView) popupLayout.findViewById(R.id.lv_popup_store);
		popupList.requestFocus();
		popupList.setOnKeyListener(myKeyListener);

		mPopWin = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// The background drawable is set so that setOutsideTouchable can dismiss the popup on
		// outside touches.
		mPopWin.setBackgroundDrawable(new BitmapDrawable());
		mPopWin.setOutsideTouchable(true);
		mPopWin.setAnimationStyle(R.style.PopupAnimation);

		mPopWin.showAsDropDown(rlDistrict, 5, 13);
		mPopWin.update();

		if (from == 1) {
			if (cityArray == null || cityArray.size() <= 0) {
				return;
			}
			for (int i = 0; i < cityArray.size(); i++) {
				HashMap<String, Object> items = new HashMap<String, Object>();
				items.put("name", cityArray.get(i));
				itemList.add(items);
			}

			ivArror1.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
					R.drawable.up_arror));
			mPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					ivArror1.setImageDrawable(Utils.getLocalPic(
							getApplicationContext(), R.drawable.down_arror));
				}
			});
			StorePopupAdapter adapter = new StorePopupAdapter(this,
					R.layout.item_popup_store, cityArray);
			popupList.setAdapter(adapter);

			popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Picking any city switches pull-up paging to city mode.
					flag = 2;
					districtName = cityArray.get(position).getCityName();
					// Picking the current city again only updates the label. A new id restarts at
					// page 1 and loads at once, and case 292 clears the old list when the reply
					// arrives.
					if (districtId == cityArray.get(position).getId()) {
						isCityChanged = false;
					} else {
						isCityChanged = true;
						cityPage = 1;
						districtId = cityArray.get(position).getId();
						dialog = CustomProgressDialog.show(
								StoreListActivity.this, "正在获取服务门店列表...",
								false, null);
						new Thread(getStoresByCity).start();
					}
					tvDistrict.setText(districtName);
					mPopWin.dismiss();
				}
			});
		} else if (from == 2) {
			for (int i = 0; i < otherArray.size(); i++) {
				HashMap<String, Object> items = new HashMap<String, Object>();
				items.put("name", otherArray.get(i));
				itemList.add(items);
			}

			ivArror2.setImageDrawable(Utils.getLocalPic(getApplicationContext(),
					R.drawable.up_arror));
			mPopWin.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					ivArror2.setImageDrawable(Utils.getLocalPic(
							getApplicationContext(), R.drawable.down_arror));
				}
			});
			StorePopupAdapter adapter = new StorePopupAdapter(this,
					R.layout.item_popup_store, otherArray);
			popupList.setAdapter(adapter);

			popupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					otherName = otherArray.get(position).getCityName();
					otherId = otherArray.get(position).getId();
					type = otherId == 1 ? 1 : 3;
					tvNearby.setText(otherName);
					mPopWin.dismiss();
				}
			});
		}
	}

	private View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_store_list_search:
				Intent intent = new Intent(StoreListActivity.this,
						SearchStoreActivity.class);
				startActivityForResult(intent, REQ_SEARCH_STORE);
				break;
			case R.id.rl_store_list_district:
				// Until a city list has loaded, a tap here only fetches the cities again, and the
				// user must tap once more to open the popup.
				if (isCityListEmpty == true) {
					getCities();
				} else {
					showPopupWindow(1, llServiceStore.getWidth(),
							llServiceStore.getHeight());
				}
				break;
			case R.id.rl_store_list_nearby:
				showPopupWindow(2, llServiceStore.getWidth(),
						llServiceStore.getHeight());
				break;
			default:
				break;
			}
		}
	};

	private View.OnKeyListener myKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// The menu key closes the open popup. Returning true consumes every key event on the
			// popup list, not just the menu key.
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				if (mPopWin != null && mPopWin.isShowing()) {
					mPopWin.dismiss();
				}
				break;
			default:
				break;
			}
			return true;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Location updates stop when the screen is hidden. Only initData and getLocation start
		// them again.
		mLocationClient.stop();
	}

	/**
	 * Uses the fix cached in MyApplication when one exists; otherwise it starts the location
	 * client and returns. A cached fix inside the isInChina box loads stores. Outside the box,
	 * isExecutThree reads the fix again, and then a dialog offers location settings or the
	 * selection screen.
	 */
	public void getLocation() {
		if (instance.getUserLat() == 0) {
			BDLocation location = new BDLocation(getApplicationContext(),
					mLocationClient);
			location.InitLocation();
			mLocationClient.start();
		} else {
			userLat = instance.getUserLat();
			userLng = instance.getUserLng();
			int lat = (int) userLat;
			int lng = (int) userLng;

			boolean isInChina = isInChina(lng, lat);
			if (isInChina) {
				getStoresFromServer();
			} else {
				if (isExecutThree()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("提示").setMessage("定位失败!");
					builder.setPositiveButton("去设置",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(intent);
								}
							});
					builder.setNegativeButton("返回上一页",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											StoreListActivity.this,
											SelectStoreActivity.class);
									startActivity(intent);
								}
							});
					builder.create().show();
				}
			}
		}
	}

	/**
	 * Compares whole degrees against strict bounds. A fix at lat 39.9, lng 116.4 truncates to 39,
	 * 116 and passes, while lng 73.9 truncates to 73 and fails. Accepted values are lng 74 to 133
	 * and lat 19 to 51.
	 */
	public boolean isInChina(int lng, int lat) {
		return lng > 73 && lng < 134 && lat > 18 && lat < 52;
	}

	/**
	 * Reads the cached fix up to 200 times with no wait in between, loading stores and stopping at
	 * the first fix inside the box. It returns true in every case.
	 */
	private boolean isExecutThree() {
		for (int i = 0; i < 200; i++) {
			userLat = instance.getUserLat();
			userLng = instance.getUserLng();
			int lat = (int) userLat;
			int lng = (int) userLng;

			boolean isInChina = isInChina(lng, lat);
			if (isInChina) {
				getStoresFromServer();
				break;
			}
		}
		return true;
	}

	/**
	 * Appends a City built from id and name. A missing key throws JSONException, which ends the
	 * loop in case 294: earlier cities are kept and isCityListEmpty stays true.
	 */
	private void fillData(JSONObject json, City city) throws JSONException {
		if (json == null || city == null)
			return;
		int id = json.getInt("id");
		String name = json.getString("name");
		city.setId(id);
		city.setCityName(name);
		cityArray.add(city);
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog that is still showing, for example while a request is pending,
		// before the activity is torn down.
		Utils.dialogDismiss(dialog);

		super.onDestroy();
	}

}
