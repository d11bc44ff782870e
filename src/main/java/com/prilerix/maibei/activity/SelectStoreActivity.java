/*
 * Lets the user choose where an order is served: at a store, picked from the full store list or
 * from a horizontal row of recommended stores, or at a home address. onCreate restores the order,
 * binds views, starts a worker thread that posts a request and signals myHandler with message 294,
 * and the handler parses the JSON into storeList for the adapter. Picks come back through
 * onActivityResult, which shows either llStore or rlHome. The confirm button reads which one is
 * visible and opens OrderDetailActivity with order and store, or SimpleOrderDetailActivity with
 * order and address.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.RecommendStoreAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Address;
import com.prilerix.maibei.entity.Order;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.ProductAdaptation;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.HorizontalListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上门服务选择店铺
 */
public class SelectStoreActivity extends BaseActivity {
	/** 本活动自定义常量 */
	private final int REQ_SELECT_STORE = 2;
	/**
	 * Used when opening a recommended store's details, whose result still arrives with result code
	 * REQ_SELECT_STORE (2), as onActivityResult checks.
	 */
	private final int REQ_RECOMMEND_STORE = 3;
	/**
	 * The address picker must answer with this same value, 4, as its result code.
	 */
	private final int REQ_SELECT_ADDRESS = 4;

	private MyApplication instance; // 全局变量
	
	private Order order; // 订单
	private Address address; // 地址
	private Store store; // 店铺
	private String carName; // 品牌
	/**
	 * Written by the worker thread and read by myHandler on the main thread after message 294
	 * arrives.
	 */
	private String response; // 响应的字符串
	private ArrayList<Store> storeList; // 推荐的店铺集合
	private RecommendStoreAdapter adapter; // 推荐的店铺适配器
	private JSONObject json; // json数据
	/**
	 * Set in onDestroy and read only once, at the start of the request thread, so a request
	 * already under way still posts 294.
	 */
	private boolean isExit; // 程序退出标志
	/**
	 * Becomes true after the first successful parse, and only then does onStop flush the cache.
	 */
	private boolean isPicLoaded; // 图片是否已经被加载

	/** 选择店铺组件 */
	private HorizontalListView hlvRecommendStore;
	private RelativeLayout rlSelectedStore;
	private LinearLayout llProduct;
	private TextView tvCarName;
	private TextView tvStoreName;
	private TextView tvHint;
	private Button btnConfirm;
	
	/** 做活组件 */
	private RelativeLayout rlHome;
	private RelativeLayout rlSelectedHome;
	private TextView tvName;
	private TextView tvPhone;
	private TextView tvAddress;
	private LinearLayout llStore;
	
	/** 服务项目图标组件 */
	private ImageView ivTips1;
	private ImageView ivTips2;
	private ImageView ivTips3;
	
	/**
	 * Replaced on every showPopupWindow call, so the popup buttons always dismiss the most
	 * recently shown window.
	 */
	private PopupWindow mPopWin;

	/**
	 * Function:onCreate
	 * @see com.prilerix.maibei.base.BaseActivity#onCreate(android.os.Bundle)
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores the order before the views exist, but setData later replaces it whenever the
		// launching intent carries extras.
		getDataFromSavedInstance(savedInstanceState); // 从保存的数据中获取数据
		setContentView(R.layout.activity_select_store);
		
		initParam(); // 初始化参数
		initView(); // 初始化组件
		loadPics(); // 加载图标
		
		// 启动获取推荐店铺线程
		new Thread(getRecommendStores).start();
		setData(); // 设置数据
	}

	/**
	 * Function:initParam 初始化参数
	 */
	private void initParam() {
		instance = MyApplication.getInstance(); // 获取全局变量
		// Must exist before initView, because the adapter wraps this very list and the handler
		// clears and refills it in place; assigning a new list would leave the adapter on the old
		// one.
		storeList = new ArrayList<Store>();
	}

	/**
	 * Function:initView 初始化组件
	 */
	private void initView() {
		/** 选择店铺组件 */
		hlvRecommendStore = (HorizontalListView) findViewById(R.id.hlv_select_store);
		rlSelectedStore = (RelativeLayout) findViewById(R.id.rl_select_store_selected_store);
		llProduct = (LinearLayout) findViewById(R.id.ll_select_store_product);
		llStore = (LinearLayout) findViewById(R.id.ll_select_store_store);
		rlSelectedHome = (RelativeLayout) findViewById(R.id.rl_select_store_selected_home);
		rlHome = (RelativeLayout) findViewById(R.id.rl_select_store_home);
		tvCarName = (TextView) findViewById(R.id.tv_select_store_mycar_name);
		tvStoreName = (TextView) findViewById(R.id.tv_select_store_selected_store_name);
		tvName = (TextView) findViewById(R.id.tv_select_store_selected_home_name);
		tvPhone = (TextView) findViewById(R.id.tv_select_store_selected_home_phone);
		tvAddress = (TextView) findViewById(R.id.tv_select_store_selected_home_address);
		btnConfirm = (Button) findViewById(R.id.btn_select_store_confirm);
		tvHint = (TextView) findViewById(R.id.tv_select_store_selected_store_title);

		/** 服务项目提示图标组件 */
		ivTips1 = (ImageView) findViewById(R.id.iv_item_pai_pic);
		ivTips2 = (ImageView) findViewById(R.id.iv_item_bao_pic);
		ivTips3 = (ImageView) findViewById(R.id.iv_item_renzheng_pic);

		
		adapter = new RecommendStoreAdapter(this, R.layout.item_recommend_store, storeList);
		hlvRecommendStore.setAdapter(adapter); // 为水平列表适配器添加数据项
		hlvRecommendStore.setOnItemClickListener(new ItemClickListener()); // 设置列表项点击事件
		// The popup's buttons also use myClickListener, so the switch there handles both screen
		// and popup ids.
		rlSelectedStore.setOnClickListener(myClickListener);
		rlSelectedHome.setOnClickListener(myClickListener);
		btnConfirm.setOnClickListener(myClickListener);
	}

	/**
	 * Function:loadPics 加载图片
	 */
	private void loadPics() {
		ivTips1.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.jin));
		ivTips2.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.bao));
		ivTips3.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.renzheng));
	}

	/**
	 * Function:setData 设置数据
	 */
	private void setData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		if (bundle != null) {
			order = (Order) bundle.getSerializable("order");
			carName = order.getCarName();
			tvCarName.setText(carName);
			ArrayList<ProductAdaptation> adaptationList = order.getProductList();
			
			// Only the last index passes true; with 3 products, indexes 0 and 1 pass false and
			// index 2 passes true. Null entries add no view, so if the last entry is null no view
			// gets true.
			int len = adaptationList.size();
			for (int i = 0; i < len; i++) {
				ProductAdaptation adaptation = adaptationList.get(i);
				if (adaptation != null) {
					if (i != adaptationList.size() - 1) {
						Utils.addView(this, adaptation, llProduct, 1, false);
					} else {
						Utils.addView(this, adaptation, llProduct, 1, true);
					}
				}
			}
		}
	}

	/**
	 * Function:onActivityResult
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without an intent, such as a cancelled picker, changes nothing.
		if (data == null) return;
		
		/** 当选择店铺被点击时 */
		if (requestCode == REQ_SELECT_STORE && resultCode == REQ_SELECT_STORE) {
			store = (Store) data.getExtras().getSerializable("store");
			tvStoreName.setText(store.getName());
			tvHint.setText(getString(R.string.selected_store));
			// Showing llStore and hiding rlHome puts the screen in store mode, which the confirm
			// button reads.
			llStore.setVisibility(View.VISIBLE);
			rlHome.setVisibility(View.GONE);
			
			/** 当推荐店铺被点击时*/
		} else if (requestCode == REQ_RECOMMEND_STORE && resultCode == REQ_SELECT_STORE) {
			store = (Store) data.getExtras().getSerializable("store");
			tvStoreName.setText(store.getName());
			tvHint.setText(getString(R.string.selected_store));
			llStore.setVisibility(View.VISIBLE);
			rlHome.setVisibility(View.GONE);
			
			/** 选择地址被点击时 */
		} else if (requestCode == REQ_SELECT_ADDRESS && resultCode == REQ_SELECT_ADDRESS) {
			address = (Address) data.getExtras().getSerializable("address");
			tvName.setText(address.getName());
			tvPhone.setText(address.getPhone());
			tvAddress.setText(address.getProvinceName() + "  " + address.getCityName() + "  " + address.getAddress());
			
			// Showing rlHome and hiding llStore switches to home mode, so confirm goes to the
			// simple order detail.
			rlHome.setVisibility(View.VISIBLE);
			llStore.setVisibility(View.GONE);
		}
	}

	View.OnClickListener myClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			Bundle bundle;
			switch (v.getId()) {
			case R.id.btn_select_store_confirm:
				// The quantity is fixed to 1 before either branch passes the order on.
				order.setBuyNum(1); // 购买数量默认设为1

				if (llStore.getVisibility() == View.VISIBLE) {
					// If the label still shows the select text, no store has been chosen yet, so
					// the popup opens instead of the order detail.
					if (getString(R.string.select).equals(tvStoreName.getText().toString())) {
						showPopupWindow();
					} else {
						intent = new Intent(SelectStoreActivity.this, OrderDetailActivity.class);
						bundle = new Bundle();
						bundle.putSerializable("order", order);
						bundle.putSerializable("store", store);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else {
					// Reached whenever llStore is not visible, passing the order together with the
					// chosen address.
					intent = new Intent(SelectStoreActivity.this, SimpleOrderDetailActivity.class);
					bundle = new Bundle();
					bundle.putSerializable("order", order);
					bundle.putSerializable("address", address);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				break;
			case R.id.rl_select_store_selected_store:
			case R.id.rl_select_store_selected_home:
				showPopupWindow();
				break;
			case R.id.btn_popup_select_store:
				// The store list opens only when NetUtil.netInfo returns true; the popup is
				// dismissed either way.
				if (NetUtil.netInfo(getApplicationContext())) {
					intent = new Intent(SelectStoreActivity.this, StoreListActivity.class);
					startActivityForResult(intent, REQ_SELECT_STORE);
				}
				mPopWin.dismiss();
				break;
			case R.id.btn_popup_select_home:
				intent = new Intent(SelectStoreActivity.this, SelectAddressActivity.class);
				startActivityForResult(intent, REQ_SELECT_ADDRESS);
				mPopWin.dismiss();
				break;
			case R.id.btn_popup_select_cancel:
				mPopWin.dismiss();
				break;
			}
		}
	};

	/**
	 * Description: showPopupWindow	弹出popupWindow 
	 */
	@SuppressLint("InflateParams")
	private void showPopupWindow() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		ScrollView popupLayout = (ScrollView) mInflater.inflate(R.layout.popup_select, null);
		// The popup is as wide as the screen and three quarters of its height; on a 1920 pixel
		// tall screen that is 1440 pixels. The last argument makes it focusable.
		mPopWin = new PopupWindow(popupLayout, LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels * 3 / 4, true);
		// A background drawable is set so that, with setOutsideTouchable, a touch outside the
		// popup dismisses it.
		mPopWin.setBackgroundDrawable(new BitmapDrawable());
		mPopWin.setOutsideTouchable(true);
		mPopWin.setAnimationStyle(R.style.PopupAnimation);
		mPopWin.showAtLocation(popupLayout, Gravity.CENTER, 0, 0);
		mPopWin.update();

		Button store = (Button) popupLayout.findViewById(R.id.btn_popup_select_store);
		Button home = (Button) popupLayout.findViewById(R.id.btn_popup_select_home);
		Button cancel = (Button) popupLayout.findViewById(R.id.btn_popup_select_cancel);

		// The buttons only exist inside the inflated popup, so their listeners must be attached
		// each time it is built.
		store.setOnClickListener(myClickListener);
		home.setOnClickListener(myClickListener);
		cancel.setOnClickListener(myClickListener);
	}

	/**
	 * Activity在内存不足时，设置缓存数据
	 * 
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (outState != null) {
			// Only the order is stored; the chosen store or address is rebuilt by picking again.
			outState.putSerializable("order", order);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Description: getDataFromSavedInstance	从保存的缓存数据中获取数据
	 */
	private void getDataFromSavedInstance(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			order = (Order) savedInstanceState.getSerializable("order");
		}
	}

	/**
	 * 获取推荐的店铺
	 */
	Runnable getRecommendStores = new Runnable() {
		public void run() {
			// Skips the request when the activity was already destroyed before the thread ran.
			if (!isExit) {
				// 声明一个参数集合，并预先添加好参数
				ArrayList<Param> paramList = new ArrayList<Param>();
				// Sent exactly as written, as a single key/value parameter.
				Param param = new Param("key", "4004");
				paramList.add(param);

				// 进行http连接
				HttpService http = HttpService.getInstance();
				// A blocking post that runs on the worker thread, leaving its result in the shared
				// field for the handler.
				response = http.httpPost("http://service.example/mob/", paramList);
				// The same code, 294, selects the handler's case, so the two must change together.
				myHandler.sendEmptyMessage(294); // 推荐店铺获取完成
			}
		}
	};

	/**
	 * 消息处理器
	 */
	@SuppressLint("HandlerLeak")
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 294: // 推荐店铺获取完成
				// An empty response leaves the current list and adapter as they are.
				if (!Utils.isEmpty(response)) {
					try {
						if (storeList != null) {
							// The list is emptied first, so a new result replaces the old stores
							// instead of adding to them.
							storeList.clear();
						}
						
						json = new JSONObject(response);
						// errcode arrives as a string; a non-numeric value throws and is caught
						// below, skipping the refresh.
						int err = Integer.parseInt(json.getString("errcode"));
						
						switch (err) {
						case 0:
							String data = json.getString("data");
							// An empty data field still reaches notifyDataSetChanged, showing an
							// empty list.
							if (!Utils.isEmpty(data)) {
								JSONArray array = new JSONArray(data);
								if (array != null && array.length() > 0) {
									int len = array.length();
									
									for (int i = 0; i < len; i++) {
										// Each array element is filled into its own new Store and
										// appended in array order.
										addStore(array.getJSONObject(i), new Store());
									}
								}
							}
							adapter.notifyDataSetChanged(); // 数据适配器刷新数据项
							isPicLoaded = true;
							break;
							
						default:
							// Any non-zero errcode is handed to NetUtil to show the user.
							NetUtil.showNetStatus(SelectStoreActivity.this, err); // 显示网络错误状态
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};

	/**
	 * Description: addStore 添加推荐店铺对象
	 */
	private void addStore(JSONObject data, Store store) throws JSONException {
		// A missing key throws JSONException out to the handler's catch, so stores after the bad
		// element are not added.
		if (data != null && store != null) {
			store.setId(data.getInt("id"));
			store.setName(data.getString("compname"));
			store.setRankstar(data.getInt("rankstar"));
			store.setLevel(data.getInt("level"));
			store.setCover(data.getString("cover"));

			storeList.add(store);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (isPicLoaded) {
			// The flush runs only after recommended stores were loaded at least once.
			LruCacheUtil.fluchCache(1);
		}
	}

	@Override
	protected void onDestroy() {
		CleanImgCache.cleanImageViewCache(ivTips1); // 清理内存缓存
		CleanImgCache.cleanImageViewCache(ivTips2); // 清理内存缓存
		CleanImgCache.cleanImageViewCache(ivTips3); // 清理内存缓存
		// Set after the image cleanup; it only stops a request thread that has not yet reached its
		// check.
		isExit = true;
		super.onDestroy();
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {
		/** 重写所有项被点击方法 */
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			// The clicked position indexes storeList directly, which works because the adapter
			// shows that same list in the same order.
			int id = storeList.get(arg2).getId(); // 获得被选中的店铺id
			String name = storeList.get(arg2).getName(); // 获得被选中的店铺名称
			// Only the id and name travel to the details screen, in a new Store rather than the
			// list entry.
			Store store = new Store(); // 实例化一个店铺对象
			store.setId(id); // 设置Id
			store.setName(name); // 设置店铺名称
			Intent intent = new Intent(SelectStoreActivity.this, StoreDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("store", store);
			intent.putExtras(bundle);
			intent.putExtra("userLat", instance.getUserLat());
			intent.putExtra("userLng", instance.getUserLng());
			intent.putExtra("from", 3);
			// The choice comes back with request code REQ_RECOMMEND_STORE and is handled in
			// onActivityResult.
			startActivityForResult(intent, REQ_RECOMMEND_STORE);
		}
	}
}
