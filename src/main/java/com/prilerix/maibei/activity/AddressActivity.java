/*
 * Manages the logged-in user's addresses, shown from a local `address` table that mirrors the
 * server. On a user's first visit, a SharedPreferences flag keyed by userId plus "isFirstAddress"
 * triggers a download on a worker thread; each entry is inserted into the table, the flag is
 * cleared, and the list is then drawn from the table. Later visits read the table directly in
 * onStart. Delete and set-default come from the adapter callbacks and are posted to the server on
 * worker threads. Each worker stores the reply in the shared response field and signals myHandler
 * with 291, 292 or 293; the local table is changed only when errcode is 0.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.AddressAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Address;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地址管理页面
 * 
 */
public class AddressActivity extends BaseActivity implements AddressAdapter.AddressAdapterEvents {
	/** 地址列表 */
	private ArrayList<Address> addressList;
	/** 地址列表适配器 */
	private AddressAdapter adapter;
	/** 地址列表 */
	private ListView lvAddress;
	/** 无地址提示图片 */
	private ImageView ivNoAddress;
	/** 无地址提示 */
	private TextView tvNoAddress;
	/** 应用程序管理类,单例设计 */
	private MyApplication instance;
	/** 是否退出,true:退出 */
	private boolean isExit;
	/** 服务器网络请求结果 */
	private String response;
	/** 服务器返回结果JSON */
	private JSONObject json;
	/** 错误码 */
	private int err;
	/** 数据库引用 */
	private SQLiteDatabase db;
	/** 数据库帮助类引用 */
	private SQLiteOpenHelper helper;
	/** 查询结果的引用 */
	private Cursor cs;
	/** 偏好设置 */
	private SharedPreferences sp;
	/** 用户ID */
	private String userId;
	/** 删除或设为默认时的参数 ---地址ID*/
	private int addressId;
	/** 进度条 */
	private CustomProgressDialog cusDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);
		// initParam must come first, because initView hands the addressList created there to the
		// adapter.
		initParam();
		initView();
	}
	
	/**
	 * 初始化页面参数
	 */
	private void initParam() {
		instance = MyApplication.getInstance();
		sp = Utils.getSP(getApplicationContext());
		helper = DbOpenHelper.getInstance(getApplicationContext());
		// One database handle is kept for the activity's lifetime and shared by the reads,
		// inserts, updates and deletes below.
		db = helper.getReadableDatabase();
		addressList = new ArrayList<Address>();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		tvNoAddress = (TextView) findViewById(R.id.tv_address_noaddress);
		ivNoAddress = (ImageView) findViewById(R.id.iv_address_noaddress);
		lvAddress = (ListView) findViewById(R.id.lv_address_address);
		adapter = new AddressAdapter(this, R.layout.item_address, addressList);
		lvAddress.setAdapter(adapter);
		adapter.setEvents(this);
	}
	
	/**
	 * 页面可见时
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (instance == null) {
			instance = MyApplication.getInstance();
		}
		// userId is refreshed on every onStart, so the first-visit flag and the table rows always
		// belong to whoever is logged in now.
		userId = instance.getLoginUserId();
		// When this is a first visit, drawing waits for the download, and the handler calls
		// setData later. Otherwise the table is read now, which also refreshes the list after
		// returning from the add or edit screens.
		if (!checkIsFirst()) {
			setData();
		}
	}
	
	/**
	 * 检查是否初次添加地址
	 * @return boolean 如果是第一次添加地址,返回true
	 */
	private boolean checkIsFirst() {
		// A missing key defaults to true, so a user with no stored flag always triggers the
		// download.
		boolean state = sp.getBoolean(userId + "isFirstAddress", true);
		if (state) {
			// The progress dialog is shown before the thread starts; every branch of myHandler
			// dismisses it.
			cusDialog = CustomProgressDialog.show(this, "正在获取信息...",
					false, null);
			new Thread(getAddressFromServer).start();
		}
		return state;
	}
	
	/**
	 * 设置地址列表
	 */
	private void setData() {
		// Cleared first so that reloading never duplicates rows.
		if (addressList != null) {
			addressList.clear();
		}
		// The default address (state 1) is queried first so it heads the list, and the if takes at
		// most one such row. The remaining addresses with state 0 follow.
		cs = db.rawQuery("select * from `address` where userid = ? and state = 1", new String[]{userId});
		if (cs.moveToNext()) {
			Address address = new Address();
			addAddressFromDB(address);
		}
		cs = db.rawQuery("select * from `address` where userid = ? and state = 0", new String[]{userId});
		while (cs.moveToNext()) {
			Address address = new Address();
			addAddressFromDB(address);
		}
		// Both branches notify the adapter; only the empty-list hint's visibility differs.
		if (addressList.size() > 0) {
			tvNoAddress.setVisibility(View.GONE);
			ivNoAddress.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		} else {
			tvNoAddress.setVisibility(View.VISIBLE);
			ivNoAddress.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 添加数据库地址到列表中
	 * @param address
	 */
	private void addAddressFromDB(Address address) {
		// Reads the current cursor field by column position (0, 2 to 6, 9, 10, 13), so it must be
		// called while cs points at a row and depends on the table's column order.
		address.setId(cs.getInt(0));
		address.setName(cs.getString(2));
		address.setPhone(cs.getString(3));
		address.setAddress(cs.getString(4));
		address.setProvinceId(cs.getInt(5));
		address.setCityId(cs.getInt(6));
		address.setProvinceName(cs.getString(9));
		address.setCityName(cs.getString(10));
		address.setState(cs.getInt(13));
		addressList.add(address);
	}
	
	@Override
	public void setDefaultAddress(Address address) {
		cusDialog = CustomProgressDialog.show(this, "正在设置...", false, null);
		// addressId is shared state, read by the setDefault thread and later by setDefaultFromDB
		// when the reply arrives.
		addressId = address.getId();
		new Thread(setDefault).start();
	}

	@Override
	public void deleteAddress(Address address) {
		// Stored now but used only if the delete is confirmed in the dialog.
		addressId = address.getId();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示").setMessage("确定删除？");
		// Both helpers return the builder, so the buttons are chained before create and show.
		setPositiveButton(builder);
		setNegativeButton(builder).create().show();
	}
	
	/**
	 * 为提示对话框加载"删除"按钮及其事件处理
	 * @param builder
	 * @return
	 */
	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The confirmation dialog closes before the progress dialog opens, so only one is
				// on screen.
				dialog.dismiss();
				cusDialog = CustomProgressDialog.show(AddressActivity.this,
						"正在删除...", false, null);
				new Thread(deleteAddress).start();
			}
		});
	}
	
	/**
	 * 为提示对话框加载"取消"按钮及其事件处理
	 * @param builder
	 * @return
	 */
	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		return builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	Runnable getAddressFromServer = new Runnable() {
		
		@Override
		public void run() {
			// Skips the request if onDestroy has already run when the thread starts.
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param key = new Param("key", "1018");
				Param userid = new Param("userid", userId);
				paramList.add(key);
				paramList.add(userid);
				HttpService service = HttpService.getInstance();
				// httpPost blocks this worker thread; the reply goes into the shared response
				// field, which the handler reads on the main thread.
				response = service.httpPost("http://mobile.example/mob/", paramList);
				// 293 routes the reply to the fetch branch of myHandler.
				myHandler.sendEmptyMessage(293);
			}
		}
	};
	
	Runnable setDefault = new Runnable() {
		
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param key = new Param("key", "1017");
				Param id = new Param("id", addressId + "");
				Param userid = new Param("userid", userId);
				paramList.add(key);
				paramList.add(id);
				paramList.add(userid);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://mobile.example/mob/", paramList);
				// 292 routes the reply to the set-default branch.
				myHandler.sendEmptyMessage(292);
			}
		}
	};
	
	Runnable deleteAddress = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param key = new Param("key", "1016");
				Param id = new Param("id", addressId + "");
				Param userid = new Param("userid", userId);
				paramList.add(key);
				paramList.add(id);
				paramList.add(userid);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://mobile.example/mob/", paramList);
				// 291 routes the reply to the delete branch.
				myHandler.sendEmptyMessage(291);
			}
		}
	};
	
	Runnable deleteDefaultCar = new Runnable() {
		
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param key = new Param("key", "1016");
				Param id = new Param("id", addressId + "");
				Param userid = new Param("userid", userId);
				paramList.add(key);
				paramList.add(id);
				paramList.add(userid);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://mobile.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// An empty reply skips parsing: the dialog is dismissed and status -3 is shown.
			if (!Utils.isEmpty(response)) {
				try {
					json = new JSONObject(response);
					// errcode arrives as a string and is parsed to an int; unparsable JSON becomes
					// err -3, which the branches below report through NetUtil.
					err = Integer.parseInt(json.getString("errcode"));
				} catch (JSONException e) {
					e.printStackTrace();
					err = -3;
				}
				switch (msg.what) {
				case 291: // 删除一个地址
					switch (err) {
					case 0:
						// The local row is deleted only after the server confirms, and the list is
						// then reloaded from the table.
						deleteFromDB();
						setData();
						Utils.dialogDismiss(cusDialog);
						break;

					default:
						NetUtil.showNetStatus(AddressActivity.this, err);
						Utils.dialogDismiss(cusDialog);
						break;
					}
					break;
				case 292:  // 设置为默认地址
					switch (err) {
					case 0:
						// The local default is switched only after the server confirms, then the
						// list is redrawn with the new default first.
						setDefaultFromDB();
						setData();
						Utils.dialogDismiss(cusDialog);
						break;

					default:
						NetUtil.showNetStatus(AddressActivity.this, err);
						Utils.dialogDismiss(cusDialog);
						break;
					}
					break;
				case 293: // 从服务器获取地址列表
					try {
						switch (err) {
						case 0:
							// Each server entry is inserted into the table, and the list is then
							// drawn from the table by setData. The return skips the status report
							// after the switch.
							JSONArray array = json.getJSONArray("data");
							if (array != null && array.length() > 0) {
								int len = array.length();
								for (int i = 0; i < len; i++) {
									fillData(array.getJSONObject(i));
									tvNoAddress.setVisibility(View.GONE);
									ivNoAddress.setVisibility(View.GONE);
								}
							} else {
								tvNoAddress.setVisibility(View.VISIBLE);
								ivNoAddress.setVisibility(View.VISIBLE);
							}
							// Clearing the flag makes later visits read the table instead of
							// downloading again.
							sp.edit().putBoolean(userId + "isFirstAddress", false).commit();
							Utils.dialogDismiss(cusDialog);
							setData();
							return;
						// 1052 is handled like an empty list and also clears the flag. Because it
						// only breaks, it then reaches the status report below with err 1052.
						case 1052:
							tvNoAddress.setVisibility(View.VISIBLE);
							ivNoAddress.setVisibility(View.VISIBLE);
							sp.edit().putBoolean(userId + "isFirstAddress", false).commit();
							Utils.dialogDismiss(cusDialog);
							break;
						}
						// Reached for every err other than 0.
						NetUtil.showNetStatus(AddressActivity.this, err);
						Utils.dialogDismiss(cusDialog);
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.dialogDismiss(cusDialog);
						NetUtil.showNetStatus(AddressActivity.this, -3);
					}
					break;
				}
			} else {
				Utils.dialogDismiss(cusDialog);
				NetUtil.showNetStatus(AddressActivity.this, -3);
			}
		}
	};
	
	private void deleteFromDB() {
		db.execSQL("delete from `address` where userid = ? and id = ?", new String[]{userId, String.valueOf(addressId)});
	}
	
	private void setDefaultFromDB() {
		// The old default is cleared before the new one is set, so at most one row per user keeps
		// state 1.
		db.execSQL("update `address` set state = 0 where userid = ? and state = 1", new String[]{userId});
		db.execSQL("update `address` set state = 1 where userid = ? and id = ?", new String[]{userId, String.valueOf(addressId)});
	}
	
	private void insertToDB(String id, String userId, String name, String phone,
			String address, String provinceId, String cityId,
			String provinceName, String cityName, String addressType) {
		// Unlike addAddressFromDB, the insert names its columns, and every value is bound to a
		// placeholder as a string.
		db.execSQL("insert into `address` (id,userid,name, phone, address,provinceid,cityid,provincename,cityname, state) values (?,?,?,?,?,?,?,?,?,?)", 
				new String[]{id, userId, name, phone, address, provinceId, cityId, provinceName, cityName, addressType});
	}
	
	/**
	 * 将单个地址添加到数据库
	 * @param json
	 * @throws JSONException
	 */
	private void fillData(JSONObject json) throws JSONException {
		if (json != null) {
			String id = json.getString("id");
			// The row's userid comes from the server's "mid" field. The local userId parameter
			// hides the field of the same name.
			String userId = json.getString("mid");
			String name = json.getString("receivename");
			String phone = json.getString("receivephone");
			String provinceId = json.getString("provinceid");
			String cityId = json.getString("cityid");
			String provinceName = json.getString("provname");
			String cityName = json.getString("cityname");
			String address = json.getString("detailaddr");
			// "isdef" is stored as state, which setData uses to put the default address first.
			String addressType = json.getString("isdef");
			insertToDB(id, userId, name, phone, address, provinceId, cityId, provinceName, cityName, addressType);
		}
	}

	/**
	 * 编辑地址
	 * 
	 * @param address
	 */
	@Override
	public void editAddress(Address address) {
		Bundle bundle = new Bundle();
		// The Address goes over as a Serializable extra; onStart runs again on return and reloads
		// the list from the table.
		bundle.putSerializable("address", address);
		Intent intent = new Intent(AddressActivity.this,
				EditAddressActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 添加地址
	 * 
	 * @param v
	 */
	public void addAddress(View v) {
		Intent intent = new Intent(AddressActivity.this,
				AddAddressActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// Flags worker threads that have not yet begun to skip their request.
		isExit = true;
		// Closes the cursor held in the field, which is the last one setData opened.
		if (cs != null) {
			cs.close();
			cs = null;
		}
		// Dismisses any progress dialog still showing, so it does not outlive the activity.
		Utils.dialogDismiss(cusDialog);
		super.onDestroy();
	}
}
