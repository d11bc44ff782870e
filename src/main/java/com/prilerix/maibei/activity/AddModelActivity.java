/*
 * Lists the models of one car series from car_model. When the user taps a model they have not
 * stored yet, it posts the model to the server on a background thread and, if errcode is 0,
 * records it in the local car_usercar table. The series name, series id and brand id come from the
 * launching intent. The tapped model id is kept in mId, which insertToDB reads after the server
 * replies. The cursor field cs is reused by each query, and a trailing entry with id -1 stands for
 * "model not found" and only closes the screen.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.ModelAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Model;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 选择车型界面
 */
public class AddModelActivity extends BaseActivity {
	/**
	 * Set in onDestroy and read by the upload thread so a request not yet started is skipped.
	 */
	private boolean isExit;
	private ListView lvModel; //车型列表
	private TextView tvSeries; //顶部汽车系列
	private ModelAdapter adapter;
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;
	/**
	 * Shared by every query in this class; onDestroy closes whichever cursor it holds last.
	 */
	private Cursor cs;
	private MyApplication instance;
	private CustomProgressDialog dialog;
	private JSONObject json;
	private String response, seriesName,brandName, modelName, userId, userPhone;
	private ArrayList<Model> modelList;
	/**
	 * sId and bId come from the intent; mId is the model last tapped and must be set before
	 * insertToDB runs.
	 */
	private int sId, bId,mId;

	/**
	 * Bound to the main looper and runs after upload sends message 291. Every failure branch
	 * re-enables the list so the user can tap again; success stores the car locally and closes the
	 * screen.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 291:
				try {
					if(!Utils.isEmpty(response)) {
						json = new JSONObject(response);
						// errcode arrives as a string; 0 is success, and any other value goes to
						// NetUtil.showNetStatus.
						int err = Integer.parseInt(json.getString("errcode")); //网络异常代码
						switch(err) {
						case 0: //添加成功
							// Writing locally only after errcode 0 keeps the local list in step
							// with what the server accepted.
							insertToDB();
							Utils.dialogDismiss(dialog);
							Toast.makeText(AddModelActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
							finish();
							break;
						default:
							NetUtil.showNetStatus(AddModelActivity.this, err);
							Utils.dialogDismiss(dialog);
							lvModel.setEnabled(true);
							break;
						}
					} else {
						Utils.dialogDismiss(dialog);
						lvModel.setEnabled(true);
						NetUtil.showNetStatus(AddModelActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					lvModel.setEnabled(true);
					NetUtil.showNetStatus(AddModelActivity.this, -3);
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcar_model);
		initParam();
		initView();
		setData();
	}

	private void initParam() {
		instance = MyApplication.getInstance();
		helper = DbOpenHelper.getInstance(getApplicationContext());
		db = helper.getWritableDatabase();
		modelList = new ArrayList<Model>();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		tvSeries = (TextView) findViewById(R.id.tv_addCar_seriesName);
		lvModel = (ListView) findViewById(R.id.lv_addCar_model);
		adapter = new ModelAdapter(this, R.layout.item_model, modelList);
		lvModel.setAdapter(adapter);
		lvModel.setOnItemClickListener(myListener);
	}

	/**
	 * 设置车型列表
	 */
	private void setData() {
		getData();
		
		// 展示车型列表
		if (modelList != null) {
			modelList.clear();
		}
		// Models are filtered by the series id taken from the intent; the sentinel with id -1 is
		// appended after all rows.
		cs = db.rawQuery("select * from car_model where sid = ?",
				new String[] { String.valueOf(sId) });
		while (cs.moveToNext()) {
			Model model = new Model();
			fillData(cs, model);
		}
		Model model = new Model();
		model.setId(-1);
		model.setName("没有找到您的车型？请在反馈页面反馈给我们");
		modelList.add(model);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取上一个页面的数据
	 */
	private void getData() {
		userId = instance.getLoginUserId(); //获取用户ID
		userPhone = instance.getPhone(); //获取手机号

		Intent intent = getIntent();
		seriesName = intent.getStringExtra("series");
		// Missing extras default to -1.
		sId = intent.getIntExtra("id",-1);
		bId = intent.getIntExtra("bId", -1);

		tvSeries.setText(seriesName); //更新顶部车系
	}

	/**
	 * 填充数据
	 * @param cs 保存车型数据的游标
	 * @param model 车型实体类
	 */
	private void fillData(Cursor cs, Model model) {
		// Columns are read by position: 0 id, 1 name, 5 series id, 8 brand id.
		model.setName(cs.getString(1));
		model.setId(cs.getInt(0));
		model.setbId(cs.getInt(8));
		model.setsId(cs.getInt(5));
		modelList.add(model);
	}

	/**
	 * 车型列表监听事件
	 */
	AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			final Model model = modelList.get(position);
			mId = model.getId();
			if(mId != -1) { //判断是否是无效车型
				// Duplicate check against local cars: a row with the same userid and spid (the
				// model id) blocks the upload.
				cs = db.rawQuery("select * from car_usercar where userid = ? and spid = ?", 
						new String[]{userId, String.valueOf(mId)});
				if(cs.moveToNext()) { //判断用户是否添加过该型号
					Toast.makeText(AddModelActivity.this, "您已经添加过该型号的车，不允许重复添加", Toast.LENGTH_SHORT).show();
					cs.close(); //关闭游标
				} else { //没有添加过该型号，可以提交
					if(NetUtil.netInfo(getApplicationContext())) { //判断网络状态
						// The list stays disabled until the handler reports a failure or the
						// screen finishes, which blocks a double submit.
						lvModel.setEnabled(false); //禁止列表可用，防止再次点击
						dialog = CustomProgressDialog.show(AddModelActivity.this, "正在添加爱车...", false, null);
						upload(model.getId(), model.getbId(), model.getsId()); //上传服务器
					}
				}
			} else { //无效车型
				finish();
			}
		}
	};

	/**
	 * 上传汽车信息到服务器
	 */
	private void upload(final int id, final int bid, final int sid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Skips the post if the activity was already destroyed.
				if(!isExit) {
					ArrayList<Param> paramList = new ArrayList<Param>();
					Param param1 = new Param("key", "1007");
					Param param2 = new Param("id", String.valueOf(id));
					Param param3 = new Param("bid", String.valueOf(bid));
					Param param4 = new Param("sid", String.valueOf(sid));
					Param param5 = new Param("username", userPhone);
					Param param6 = new Param("userid", userId);
					paramList.add(param1);
					paramList.add(param2);
					paramList.add(param3);
					paramList.add(param4);
					paramList.add(param5);
					paramList.add(param6);
					HttpService service = HttpService.getInstance();
					// Runs synchronously on this thread; the reply is read from the shared field
					// by the handler.
					response = service.httpPost("http://api.maker.example/mob/", paramList);
					myHandler.sendEmptyMessage(291);
				}
			}
		}).start();
	}


	/**
	 * 数据保存到数据库
	 */
	private void insertToDB() {
		long time = System.currentTimeMillis(); //系统当前时间,毫秒形式
		/**
		 * 查询车品牌名称
		 */
		cs = db.rawQuery("select * from car_brand where id = ?", new String[]{String.valueOf(bId)});
		// If several rows match, the loop keeps the last row's column 3; if none match, brandName
		// keeps its previous value.
		while(cs.moveToNext()){
			brandName = cs.getString(3);
		}
		
		/**
		 * 查询用户车型名称
		 */
		cs = db.rawQuery("select * from car_model where id = ?", new String[]{String.valueOf(mId)});
		// Column 1 of car_model is the model name, matching fillData.
		while(cs.moveToNext()){
			modelName = cs.getString(1);
		}
		
		/**
		 * 判断用户是否已有车辆，没有则设为默认车辆
		 */
		cs = db.rawQuery("select * from car_usercar where userid = ?", new String[]{userId});
		//有车辆
		if(cs.moveToNext()){
			
			// carname joins the three names with "___", so brand X, series Y and model Z give
			// X___Y___Z; addtime is the millisecond clock as text.
			db.execSQL("insert into `car_usercar` (userid,bid,sid,spid,state,carname,addtime) values (?,?,?,?,?,?,?)", 
					new String[]{ 
					userId, String.valueOf(this.bId), String.valueOf(this.sId), String.valueOf(this.mId), String.valueOf(0),brandName+"___"+seriesName+"___"+modelName,String.valueOf(time)});
		}else{
			db.execSQL("insert into `car_usercar` (userid,bid,sid,spid,state,carname,addtime) values (?,?,?,?,?,?,?)", 
					new String[]{ 
					userId, String.valueOf(this.bId), String.valueOf(this.sId), String.valueOf(this.mId), String.valueOf(1),brandName+"___"+seriesName+"___"+modelName,String.valueOf(time)});
		}
		
	}

	/**
	 * 销毁程序
	 */
	@Override
	protected void onDestroy() {
		// The flag is set before cleanup so a pending upload thread sees it; the last shared
		// cursor is then closed and any progress dialog dismissed.
		isExit = true;
		if(cs != null) {
			cs.close();
			cs = null;
		}
		Utils.dialogDismiss(dialog);
		super.onDestroy();
	}
}
