/*
 * Searches stores by typed text, shows the results in a list, and hands a chosen store back to the
 * calling screen. A tap on search starts a worker thread that posts the text, a fixed type of 4
 * and the user's position from MyApplication. The reply comes back through the shared response
 * field, and message 291 lets the handler rebuild storeList, the list the adapter displays.
 * Adapter events either open the details screen for a store or return it at once with result code
 * 1; a details screen that answers with code 2 is passed on the same way.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.StoreAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.util.CheckText;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchStoreActivity extends BaseActivity 
	implements StoreAdapter.MyStoreAdapterEvents{
	private CustomProgressDialog dialog;
	private MyApplication instance;
	private EditText etSearch;
	private Button btnSearch;
	private LinearLayout llResult;
	private TextView tvResult;
	private ListView lvStore;
	
	private StoreAdapter adapter;
	/**
	 * Set only in onDestroy; getSearchStore reads it before posting.
	 */
	private boolean isExit;
	/**
	 * Written by the worker thread and read by the handler after message 291.
	 */
	private String response;
	private JSONObject json;
	private String search;
	/**
	 * Sent as the type parameter of every search request.
	 */
	private final int SEARCH_STORE_TYPE = 4;
	/**
	 * The same instance is given to the adapter, so results must be cleared and refilled in place,
	 * never replaced by a new list.
	 */
	private ArrayList<Store> storeList;
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 291:
				try {
					if(!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch(err) {
						case 0:
							// The result area is shown on any successful reply, even one with no
							// stores.
							llResult.setVisibility(View.VISIBLE);
							
							// Clearing first makes each search replace the old results; if data is
							// an empty string the list stays empty and tvResult keeps its earlier
							// text.
							if(storeList != null)
								storeList.clear();
							
							String result = json.getString("data");
							if(!Utils.isEmpty(result)) {
								JSONArray data = new JSONArray(result);
								if(data != null && data.length() != 0) {
									tvResult.setText("搜索结果");
									int len = data.length();
									for(int i=0; i<len; i++) {
										// A missing or mistyped field throws JSONException and
										// goes to the catch below; stores added before it stay in
										// the list.
										setStoreData(data.getJSONObject(i));
									}
								} else {
									tvResult.setText("没有搜索结果");
								}
							}
							
							
							Utils.dialogDismiss(dialog);
							// The adapter is notified only after the whole list is rebuilt, so the
							// ListView redraws once.
							adapter.notifyDataSetChanged();
							
							break;
							
						default :
							NetUtil.showNetStatus(SearchStoreActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						Utils.dialogDismiss(dialog);
						NetUtil.showNetStatus(SearchStoreActivity.this, -3);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure is reported like an empty reply, with status -3, after
					// closing the dialog.
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(SearchStoreActivity.this, -3);
				}
				
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_store);
		
		instance = MyApplication.getInstance();
		
		initView();
	}
	
	/**
	 * 初始化界面
	 */
	private void initView() {
		// Created before the adapter so the adapter can be given this list.
		storeList = new ArrayList<Store>();
		
		btnSearch = (Button) findViewById(R.id.btn_search_store);
		etSearch = (EditText) findViewById(R.id.et_search_store);
		llResult = (LinearLayout) findViewById(R.id.ll_search_store_result);
		tvResult = (TextView) findViewById(R.id.tv_search_store_result);
		lvStore = (ListView) findViewById(R.id.lv_search_store);
		
		btnSearch.setOnClickListener(myClickListener);
		
		adapter = new StoreAdapter(this, R.layout.item_store, storeList);
		lvStore.setAdapter(adapter);
		
		// Registers this activity so the adapter's selectStore and bespeak calls arrive here.
		adapter.setEvents(this);
	}
	
	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_search_store: // 搜索
				if(NetUtil.netInfo(getApplicationContext())){
					// The trimmed text is kept in search, which the worker thread reads.
					search = etSearch.getText().toString().trim();
					if(CheckText.checkIsEmpty(SearchStoreActivity.this, search, "搜索内容")) {
						dialog = CustomProgressDialog
								.show(SearchStoreActivity.this, "正在搜索...", true, null);
						new Thread(getSearchStore).start();
					}
				}
				
				break;
			}
		}
	};
	
	Runnable getSearchStore = new Runnable() {
		@Override
		public void run() {
			// Checked only when the thread starts; a request already in flight still posts 291.
			if(!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "4001");
				Param param2 = new Param("type", String.valueOf(SEARCH_STORE_TYPE));
				Param param3 = new Param("skey", search);
				// The position is read from the application object when the request is made, not
				// when the button is tapped.
				Param param4 = new Param("lat", String.valueOf(
						MyApplication.getInstance().getUserLat()));
				Param param5 = new Param("lng", String.valueOf(
						MyApplication.getInstance().getUserLng()));
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				paramList.add(param4);
				paramList.add(param5);

				HttpService http = HttpService.getInstance();
				response = http.httpPost("http://app-server.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};
	
	@Override
	public void selectStore(Store store) {
		Intent intent = new Intent(SearchStoreActivity.this,
				StoreDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("store", store);
		intent.putExtra("userLat", instance.getUserLat());
		intent.putExtra("userLng", instance.getUserLng());
		intent.putExtra("from", 2);
		intent.putExtras(bundle);
		startActivityForResult(intent, 2);
	}
	
	@Override
	public void bespeak(Store store) {
		Intent intent = new Intent(SearchStoreActivity.this,
				StoreListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("store", store);
		
		intent.putExtra("store", store);
		
		setResult(1, intent);
		SearchStoreActivity.this.finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null result intent, for example after the user goes back from details, is ignored.
		if(intent != null) {
			// Only request 2 answered with result 2 is passed on; it is re-wrapped with result
			// code 1, the same code bespeak uses.
			if(requestCode == 2 &&
					resultCode == 2) {// 去预约
				Store store = (Store) intent.getExtras()
						.getSerializable("store");
				Intent resultIntent = new Intent(SearchStoreActivity.this, StoreListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("store", store);
				resultIntent.putExtras(bundle);
				setResult(1, resultIntent);
				SearchStoreActivity.this.finish();
			}
		}
	}
	
	private void setStoreData(JSONObject message) throws JSONException {
		if(message != null) {
			String id = message.getString("id");
			String shopuid = message.getString("shopuid");
			String shopType = message.getString("shoptype");
			String compname = message.getString("compname");
			String shortname = message.getString("shortname");
			String unicode = message.getString("unicode");
			String rankstar = message.getString("rankstar");
			String address = message.getString("address");
			String intro = message.getString("intro");
			String cityid = message.getString("cityid");
			String logo = message.getString("logo");
			String verifyimg = message.getString("verifyimg");
			String creatime = message.getString("creatime");
			String status = message.getString("status");
			String isverify = message.getString("isverify");
			String verifytime = message.getString("verifytime");
			double lat = message.getDouble("loclat");
			double lng = message.getDouble("loclng");
			double dist = message.getDouble("dist");
			String cover = message.getString("cover");
			// 距离保留一位小数
			DecimalFormat df = new DecimalFormat("######0.0", new DecimalFormatSymbols(Locale.US));
			dist = Double.parseDouble(df.format(dist));
			
			String storePhone = message.getString("contactmobi");
			String otherPhone = message.getString("contactelse");
			
			// 填入 店铺 实体
			Store store = new Store();
			// The integer fields of the store arrive as JSON strings and are converted here with
			// Integer.parseInt.
			store.setId(Integer.parseInt(id));
			store.setShopuid(Integer.parseInt(shopuid));
			store.setShoptype(Integer.parseInt(shopType));
			store.setName(compname);
			store.setPhone(storePhone);
			store.setOtherPhone(otherPhone);
			store.setShortname(shortname);
			store.setUnicode(unicode);
			store.setRankstar(Integer.parseInt(rankstar));
			store.setAddress(address);
			store.setDistance(dist);
			store.setLocLat(lat);
			store.setLoclng(lng);
			store.setIntro(intro);
			store.setCityid(Integer.parseInt(cityid));
			store.setLogo(logo);
			store.setVerifyimg(verifyimg);
			store.setCreatime(creatime);
			store.setStatus(Integer.parseInt(status));
			store.setIsvertify(Integer.parseInt(isverify));
			store.setVerifytime(verifytime);
			store.setCover(cover);
			
			// Appended to the list the adapter shares; the view updates only when the handler
			// calls notifyDataSetChanged.
			storeList.add(store);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Closes any open dialog and marks exit so a search thread that has not started yet skips
		// its request.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
