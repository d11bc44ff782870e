/*
 * Shows the logged-in user's garage as a list read from the local SQLite table car_usercar, with
 * the default car (state 1) first. On every onStart, a per-user SharedPreferences flag decides the
 * source. On the first visit, the car list is downloaded once (request key 1009), each entry is
 * inserted into car_usercar and the flag is cleared. Otherwise the list comes straight from the
 * table. Setting a default car or deleting one arrives as adapter callbacks, which post to the
 * server on worker threads. When the handler sees errcode 0, it applies the same change to the
 * local table and rebuilds the list. All replies share the response field and the one handler,
 * which switches on message what 294, 291 or 292.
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
import com.prilerix.maibei.adapter.MyCarAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Car;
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
 * 我的车库Activity
 */
public class MyCarActivity extends BaseActivity implements MyCarAdapter.MyCarAdapterEvents {

	private ArrayList<Car> carList;
	/**
	 * response is overwritten by whichever worker finishes last and is read by the handler; userId
	 * and userPhone are refreshed in every onStart.
	 */
	private String response, userId, userPhone;
	private CustomProgressDialog cusDialog;
	private ListView lvMyCar;
	private ImageView ivNoCar;
	private TextView tvNoCar;
	private MyCarAdapter adapter;
	private boolean isExit;
	private JSONObject json;
	private SharedPreferences sp;
	/**
	 * errcode of the latest reply, or -3 when the reply is not valid JSON.
	 */
	private int err;
	/**
	 * Shared cursor reused by setData and insertToDB; each rawQuery replaces it, and onDestroy
	 * closes whichever one it holds last.
	 */
	private Cursor cs;
	private SQLiteDatabase db;
	private SQLiteOpenHelper helper;
	private MyApplication instance;

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// errcode is parsed once for every message type; a JSON error sets it to -3, so the
			// switch below takes the error branch.
			if (!Utils.isEmpty(response)) {
				try {
					json = new JSONObject(response);
					err = Integer.parseInt(json.getString("errcode"));
				} catch (JSONException e) {
					e.printStackTrace();
					err = -3;
				}
				switch (msg.what) {
				case 294://从服务器获取车型
					// On success, each element of data is inserted into car_usercar through
					// fillData. The empty-state image and text are shown when data is empty or an
					// empty array.
					if (err == 0) {
						// 添加车型到本地数据库
						try {
							String data = json.getString("data");
							if (!Utils.isEmpty(data)) {
								JSONArray jsonArray = json.getJSONArray("data");
								if (jsonArray != null && jsonArray.length() > 0) {
									int length = jsonArray.length();
									for (int i = 0; i < length; i++) {
										JSONObject json = jsonArray
												.getJSONObject(i);
										fillData(json);
									}
									tvNoCar.setVisibility(View.GONE);
									ivNoCar.setVisibility(View.GONE);
								}else {
									tvNoCar.setVisibility(View.VISIBLE);
									ivNoCar.setVisibility(View.VISIBLE);
								}
							}else {
								tvNoCar.setVisibility(View.VISIBLE);
								ivNoCar.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// 修改是否为第一次获取车型的标志位
						sp.edit().putBoolean(userId + "isFirstCar", false).commit();
						// By now the first-fetch flag is cleared, even if parsing data threw
						// above, so later onStart calls use only the local table; setData then
						// reloads the list from what was just inserted.
						Utils.dialogDismiss(cusDialog);
						setData();
					} else if(err == 1051){
						//用户没有车辆
						Utils.dialogDismiss(cusDialog);
						// The flag is cleared here as well, so a user with no cars is not fetched
						// from the server again.
						tvNoCar.setVisibility(View.VISIBLE);
						ivNoCar.setVisibility(View.VISIBLE);
						sp.edit().putBoolean(userId + "isFirstCar", false).commit();
					} else {
						NetUtil.showNetStatus(MyCarActivity.this, err);
						Utils.dialogDismiss(cusDialog);
					}
					break;
				case 291://删除车辆
					// arg1 carries the id of the view disabled when the request started; it is
					// re-enabled whatever the outcome.
					int id1 = msg.arg1;
					findViewById(id1).setEnabled(true);
					switch (err) {
					case 0:
						int mId_1 = msg.arg2;
						// The row is removed locally only after the server confirms, matched by
						// user and spid, which is the model id sent in arg2.
						db.execSQL(
								"delete from car_usercar where userid = ? and spid = ?",
								new String[] { userId, String.valueOf(mId_1) });
						Utils.dialogDismiss(cusDialog);
						setData();//重新从本地数据库获取当前用户拥有的车辆
						break;
					default:
						NetUtil.showNetStatus(MyCarActivity.this, err);
						Utils.dialogDismiss(cusDialog);
						break;
					}
					break;
				case 292://设置默认车辆
					int id2 = msg.arg1;
					findViewById(id2).setEnabled(true);
					switch (err) {
					case 0:
						int mId_2 = msg.arg2;
						// The previous default loses state 1 before the chosen spid gains it, so
						// the list shows the new default first after setData.
						db.execSQL(
								"update car_usercar set state = 0 where userid = ? and state = 1",
								new String[] { userId });
						db.execSQL(
								"update car_usercar set state = 1 where userid = ? and spid = ?",
								new String[] { userId, String.valueOf(mId_2) });
						Utils.dialogDismiss(cusDialog);
						setData();//重新从本地数据库获取当前用户拥有的车辆
						break;
					default:
						NetUtil.showNetStatus(MyCarActivity.this, err);
						Utils.dialogDismiss(cusDialog);
						break;
					}
					break;
				default:
					break;
				}
			} else {
				// An empty reply: messages 291 and 292 carry a view id in arg1 to re-enable, but
				// 294 is sent with sendEmptyMessage and has none.
				if (msg.what != 294) {
					findViewById(msg.arg1).setEnabled(true);
				}
				Utils.dialogDismiss(cusDialog);
				NetUtil.showNetStatus(MyCarActivity.this, -3);
			}
		};
	};
	
	/**
	 * 当前用户第一次获取车辆列表时，从服务器获取车型
	 */
	Runnable getCarFromServer = new Runnable() {
		@Override
		public void run() {
			// Sends request key 1009 with the user id and always posts 294, with the reply left in
			// response.
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param_1 = new Param("key", "1009");
				Param param_2 = new Param("userid", userId);
				paramList.add(param_1);
				paramList.add(param_2);
				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://api.example/mob/", paramList);
				myHandler.sendEmptyMessage(294);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycar);
		initParam();
		initView();
	}

	private void initParam() {
		instance = MyApplication.getInstance();
		sp = Utils.getSP(getApplicationContext());
		helper = DbOpenHelper.getInstance(getApplicationContext());
		db = helper.getReadableDatabase();
		carList = new ArrayList<Car>();
	}

	private void initView() {
		lvMyCar = (ListView) findViewById(R.id.lv_mycar);
		ivNoCar = (ImageView) findViewById(R.id.iv_mycar_nocar);
		tvNoCar = (TextView) findViewById(R.id.tv_mycar_nocar);

		// The adapter keeps carList itself, so setData refills that same list and calls
		// notifyDataSetChanged instead of creating a new adapter.
		adapter = new MyCarAdapter(this, R.layout.item_mycar, carList);
		lvMyCar.setAdapter(adapter);
		adapter.setEvents(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(instance == null){
			instance = MyApplication.getInstance();
		}
		// Read in onStart rather than onCreate, so returning from AddBrandActivity reloads the
		// list for the current user.
		userPhone = instance.getPhone();
		userId = instance.getLoginUserId();
		
		//检查当前用户是否为第一次获取车辆列表
		if (!checkIsFirst()) {
			//已拥有车辆，从本地数据库获取
			setData();
		}
	}
	
	/**
	 * 检查当前用户是否为第一次获取车辆列表
	 * <p>第一次；去服务器获取车辆</p>
	 * <p>不是第一次,则从本地数据库获取</p>
	 * 
	 * @return true: 该用户为第一次获取车辆，需要从服务器获取；false:从本地数据库获取
	 */
	private boolean checkIsFirst() {
		// The flag key is userId + "isFirstCar" and defaults to true, so each user gets one server
		// fetch; for example, userId "42" uses key "42isFirstCar".
		boolean isFirst = sp.getBoolean(userId+"isFirstCar", true);
		if (isFirst) {
			cusDialog = CustomProgressDialog.show(this, "正在加载...", false, null);
			new Thread(getCarFromServer).start();
		}
		return isFirst;
	}
	
	/**
	 * 从数据库获取当前用户拥有的车辆
	 */
	private void setData(){
		if(carList != null){//刷新之前，先清空
			carList.clear();
		}
		//首先获取当前用户的默认车辆
		cs = db.rawQuery("select * from car_usercar where userid = ? and state = 1", new String[]{userId});
		// Only the first default row is taken, then all state-0 rows follow, so the default car
		// always comes first in carList.
		if (cs.moveToNext()) {
			Car car = new Car();
			addCarFromDB(car);
		}
		//获取当前用户的其他车辆
		cs = db.rawQuery("select * from car_usercar where userid = ? and `state` = 0", new String[]{userId});
		while (cs.moveToNext()) {
			Car car = new Car();
			addCarFromDB(car);
		}
		//刷新页面
		if(carList.size() > 0){
			tvNoCar.setVisibility(View.GONE);
			ivNoCar.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();//更新当前用户拥有的车辆
		}else {
			tvNoCar.setVisibility(View.VISIBLE);
			ivNoCar.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 从数据库查询车辆信息，并添加进集合
	 * 
	 * @param car 车辆实例
	 */
	private void addCarFromDB(Car car){
		// Reads by column position, so these indexes must match the column order of car_usercar.
		int bId = cs.getInt(2);
		int sId = cs.getInt(4);
		int mId = cs.getInt(5);
		int state = cs.getInt(6);
		String carName = cs.getString(7);
		// carname holds brand, series and model joined by "___", as insertToDB writes it; for
		// example, "A___B___C" splits into A, B and C.
		String[] carArray = carName.split("___");
		String brand = carArray[0];
		String series = carArray[1];
		String model = carArray[2];
		car.setbId(bId);
		car.setsId(sId);
		car.setmId(mId);
		car.setState(state);
		car.setBrand(brand);
		car.setSeries(series);
		car.setModel(model);
		car.setLogo("");
		carList.add(car);
	}

	/**
	 * adapter事件接口的实现（设置默认车辆回调）
	 */
	@Override
	public void setDefaultCar(final int id, final Car car) {
		// The progress dialog and the disabled view stay until the handler sees message 292. The
		// view id and the model id travel in arg1 and arg2 so the handler can re-enable the view
		// and update the matching row.
		cusDialog = CustomProgressDialog.show(MyCarActivity.this, "正在设置...", false, null);
		findViewById(id).setEnabled(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isExit) {
					ArrayList<Param> paramList = new ArrayList<Param>();
					Param param_1 = new Param("key", "1019");
					// The id parameter carries mId, the same value the handler later matches
					// against spid.
					Param param_2 = new Param("id", car.getmId() + "");
					Param param_3 = new Param("bid", car.getbId() + "");
					Param param_4 = new Param("sid", car.getsId() + "");
					Param param_5 = new Param("username", userPhone);
					Param param_6 = new Param("userid", userId);
					paramList.add(param_1);
					paramList.add(param_2);
					paramList.add(param_3);
					paramList.add(param_4);
					paramList.add(param_5);
					paramList.add(param_6);
					HttpService service = HttpService.getInstance();
					response = service.httpPost("http://api.example/mob/", paramList);
					Message msg = myHandler.obtainMessage(292);
					msg.arg1 = id;
					msg.arg2 = car.getmId();
					msg.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * adapter事件接口的实现(删除车辆回调)
	 */
	@Override
	public void deleteCar(final int id, final Car car) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示").setMessage("确定删除？");
		// The request is sent only after the user confirms; the negative button just closes the
		// dialog.
		builder.setPositiveButton("删除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cusDialog = CustomProgressDialog.show(MyCarActivity.this,
						"正在删除...", false, null);
				findViewById(id).setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!isExit) {
							ArrayList<Param> paramList = new ArrayList<Param>();
							// Same request shape as setDefaultCar, but with key 1008 and reply
							// message 291.
							Param param_1 = new Param("key", "1008");
							Param param_2 = new Param("id", car.getmId() + "");
							Param param_3 = new Param("bid", car.getbId() + "");
							Param param_4 = new Param("sid", car.getsId() + "");
							Param param_5 = new Param("username", userPhone);
							Param param_6 = new Param("userid", userId);
							paramList.add(param_1);
							paramList.add(param_2);
							paramList.add(param_3);
							paramList.add(param_4);
							paramList.add(param_5);
							paramList.add(param_6);
							HttpService service = HttpService.getInstance();
							response = service.httpPost("http://api.example/mob/", paramList);
							Message msg = myHandler.obtainMessage(291);
							msg.arg1 = id;
							msg.arg2 = car.getmId();
							msg.sendToTarget();
						}
					}
				}).start();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 插入车辆数据到本地数据库
	 * 
	 * @param bid 品牌id
	 * @param sid 车系id
	 * @param spid 车型id
	 * @param addTime 车辆添加时间
	 */
	private void insertToDB(String id, String userId, String bid, String sid, String spid, String isdef, String addTime) {
		// Each name is looked up by id in car_series, car_brand and car_model, and the last
		// matching row wins. A missing row leaves the name null, which concatenation stores as
		// "null", e.g. "null___S___M".
		String brandName = null, modelName = null, seriesName = null;
		cs = db.rawQuery("select * from car_series where id = ?", new String[]{sid});
		while (cs.moveToNext()) {
			seriesName = cs.getString(1);
		}
		cs = db.rawQuery("select * from car_brand where id = ?", new String[]{bid});
		while (cs.moveToNext()) {
			brandName = cs.getString(3);
		}
		cs = db.rawQuery("select * from car_model where id = ?", new String[]{spid});
		while (cs.moveToNext()) {
			modelName = cs.getString(1);
		}
		// isdef from the server is stored as state, so the server's default flag becomes the local
		// 1 or 0 that setData queries.
		db.execSQL("insert into `car_usercar` (userid,bid,sid,spid,state,carname,addtime) values (?,?,?,?,?,?,?)",
				new String[] { userId, bid, sid, spid, isdef, brandName + "___" + seriesName + "___" + modelName, addTime });
	}

	/**
	 * 添加车辆
	 */
	public void addCar(View view) {
		// Only opens AddBrandActivity; any change shows up on the next onStart, when checkIsFirst
		// returns false and setData rereads the table.
		Intent intent = new Intent(this, AddBrandActivity.class);
		startActivity(intent);
	}

	/**
	 * 填充车辆信息到数据库
	 */
	private void fillData(JSONObject json) throws JSONException {
		// Every field is read with getString, which throws JSONException if a key is missing; that
		// stops the handler's loop, so the remaining elements are not inserted.
		if (json != null) {
			String id = json.getString("id");
			String userId = json.getString("userid");
			String bid = json.getString("bid");
			String sid = json.getString("sid");
			String spid = json.getString("spid");
			String isdef = json.getString("isdef");
			String addtime = json.getString("addtime");
			insertToDB(id, userId, bid, sid, spid, isdef, addtime);
		}
	}

	@Override
	protected void onDestroy() {
		// Closes the last cursor, dismisses any progress dialog and sets isExit so workers that
		// have not yet sent their request skip it.
		if(cs != null){
			cs.close();
			cs = null;
		}
		Utils.dialogDismiss(cusDialog);
		isExit = true;
		super.onDestroy();
	}
}
