/*
 * Collects a new delivery address (name, phone, detail text, and a province and city picked on
 * another screen), validates it, and posts it to the server on a background thread. When the
 * server answers with errcode 0, it copies the address into the local `address` table under the id
 * the server returned. Control runs from the click through getMessage and the no-argument
 * insertToDB, then to the worker thread, myHandler and parseResponse, and finally to
 * insertToDB(id). Those steps share the fields name, phone, address, the region ids and
 * addressType, so these must be set before the thread starts. The first address a user stores
 * locally is marked default and later ones are not.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.CheckText;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyFocusListener;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity {
	/**
	 * Request code for the region picker; onActivityResult only accepts results tagged with it.
	 */
	private final int SELECT_PROVINCE = 1;
	/**
	 * Value sent as the type parameter and written to the local state column: 1 when the user has
	 * no stored address yet, 0 otherwise.
	 */
	private final int DEFAULT_ADDRESS = 1;
	private final int UNDEFAULT_ADDRESS = 0;
	/**
	 * Set in onDestroy and read on the worker thread, so a request that has not started yet is
	 * skipped after the screen closes.
	 */
	private boolean isExit;
	private CustomProgressDialog dialog; //自定义对话框
	private EditText etName, etPhone, etAddress; //收货人，电话，详细地址
	private TextView tvArea; //省市区三级地区
	private RelativeLayout rlArea; //省市区选择区域
	private Button btnConfirm; //确认地址

	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;
	private MyApplication instance;
	/**
	 * Raw server reply, written by the worker thread and read by parseResponse on the main thread
	 * after message 291 arrives.
	 */
	private String response;
	private String name, phone, address, area, userId, userPhone;
	private int provinceId, cityId, addressType; //省ID，市ID,地址类型
	private String provinceName, cityName;

	/**
	 * Created while the activity is built on the main thread, so it is bound to the main looper;
	 * message 291 moves parsing and UI work off the worker thread once response is filled.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 291:
				parseResponse();
				break;
			}
		}
	};

	/**
	 * 解析网络响应数据
	 */
	private void parseResponse() {
		try {
			if(!Utils.isEmpty(response)) {
				JSONObject json = new JSONObject(response);
				// errcode arrives as a string and is parsed to an int; 0 is handled as success,
				// and any other value is handed to NetUtil.showNetStatus for display.
				int err = Integer.parseInt(json.getString("errcode")); //网络异常代码
				switch(err) {
				case 0: //添加成功
					String addressId = json.getJSONObject("data").getString("id"); //服务器返回的地址ID
					// The local row is written only after the server accepts it, and it reuses the
					// server id so the local and remote records share a key.
					insertToDB(addressId);
					Utils.dialogDismiss(dialog);
					Toast.makeText(AddAddressActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					NetUtil.showNetStatus(AddAddressActivity.this, err);
					Utils.dialogDismiss(dialog);
					break;
				}
			} else {
				// An empty reply and a JSON parse failure both report status -3, and the dialog is
				// dismissed on every branch so it never stays up.
				Utils.dialogDismiss(dialog);
				NetUtil.showNetStatus(AddAddressActivity.this, -3);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Utils.dialogDismiss(dialog);
			NetUtil.showNetStatus(AddAddressActivity.this, -3);
		}
	}

	/**
	 * 添加收货地址
	 */
	Runnable sendMessage = new Runnable() {
		@Override
		public void run() {
			// Skips the network call if the activity was destroyed before the thread ran; a post
			// that has already started still finishes and sends 291.
			if(!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "1015");
				Param param2 = new Param("name", name);
				Param param3 = new Param("phone", phone);
				Param param4 = new Param("address", address);
				Param param5 = new Param("provinceid", provinceId + "");
				Param param6 = new Param("provincename", provinceName);
				Param param7 = new Param("cityid", cityId + "");
				Param param8 = new Param("cityname", cityName);
				Param param9 = new Param("type", addressType + "");
				Param param10 = new Param("username", userPhone);
				Param param11 = new Param("userid", userId);
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				paramList.add(param4);
				paramList.add(param5);
				paramList.add(param6);
				paramList.add(param7);
				paramList.add(param8);
				paramList.add(param9);
				paramList.add(param10);
				paramList.add(param11);
				HttpService service = HttpService.getInstance();
				// Runs synchronously on this worker thread; the result goes into the shared field
				// rather than into the message.
				response = service.httpPost("http://api.maker.example/mob/", paramList);
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	/**
	 * 监听事件
	 */
	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch(v.getId()) {
			case R.id.rl_add_address_area:
				intent = new Intent(AddAddressActivity.this, AddProvinceActivity.class);
				// The picked region comes back through onActivityResult with requestCode
				// SELECT_PROVINCE.
				startActivityForResult(intent, SELECT_PROVINCE);
				break;
			case R.id.btn_address_add_confirm:
				// Nothing happens unless the network check passes and all fields validate; the
				// no-argument insertToDB then starts the upload and only reads the database.
				if(NetUtil.netInfo(getApplicationContext())) {
					if(getMessage()) {
						insertToDB();
					}
				}
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_add);
		initParam();
		initView();
	}

	/**
	 * 加载参数
	 */
	private void initParam() {
		instance = MyApplication.getInstance();
		helper = DbOpenHelper.getInstance(getApplicationContext());
		db = helper.getWritableDatabase();

		//获取用户数据
		userId = instance.getLoginUserId();
		userPhone = instance.getPhone();
	}

	/**
	 * 加载界面
	 */
	private void initView() {
		etName = (EditText) findViewById(R.id.et_address_add_name);
		etPhone = (EditText) findViewById(R.id.et_address_add_phone);
		etAddress = (EditText) findViewById(R.id.et_address_add_address);
		tvArea = (TextView) findViewById(R.id.tv_address_add_area);

		rlArea = (RelativeLayout) findViewById(R.id.rl_add_address_area);
		btnConfirm = (Button) findViewById(R.id.btn_address_add_confirm);

		rlArea.setOnClickListener(myClickListener);
		btnConfirm.setOnClickListener(myClickListener);

		//添加输入框焦点监听
		etName.setOnFocusChangeListener(new MyFocusListener(etName));
		etPhone.setOnFocusChangeListener(new MyFocusListener(etPhone));
		etAddress.setOnFocusChangeListener(new MyFocusListener(etAddress));
	}

	/**
	 * 插入到本地数据库
	 */
	private void insertToDB(String id) {
		// Parameters follow the column list order; the numeric region ids and addressType are
		// converted to strings for binding.
		db.execSQL("insert into `address` (id,userid,name, phone, address,provinceid,cityid,provincename,cityname, state) " +
				"values (?,?,?,?,?,?,?,?,?,?)", 
				new String[]{
				id,this.userId, this.name, this.phone, this.address, 
				String.valueOf(provinceId), String.valueOf(cityId), this.provinceName, this.cityName, String.valueOf(addressType)});
	}

	/**
	 * 获取添加收获地址所有数据
	 * @return boolean true数据有效，false数据无效
	 */
	private boolean getMessage() {
		// The fields are copied into the shared members before checking, so they hold the entered
		// text even when validation fails; the && chain stops at the first failing check.
		boolean isValid = false;
		name = Utils.getText(etName); //获取姓名
		phone = Utils.getText(etPhone); //获取电话
		area = Utils.getText(tvArea); //获取省市区地址
		address = Utils.getText(etAddress); //详细地址
		if(CheckText.checkIsEmpty(this, name, getString(R.string.name))
				&& CheckText.checkPhone(this, phone)
				&& CheckText.checkIsEmpty(this, address, getString(R.string.add_address_detail_address))) {
			// Area text that equals the prompt string, or is empty, means no region has been
			// picked yet; this shows the prompt as a toast and leaves isValid false.
			if(getString(R.string.add_address_district_tip).equals(area) || Utils.isEmpty(area)) {
				Toast.makeText(this, getString(R.string.add_address_district_tip), Toast.LENGTH_SHORT).show();
			} else {
				isValid = true;
			}
		}
		return isValid;
	}

	/**
	 * intent回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A picker closed without a result may return no intent, so the call is ignored.
		if(intent == null){
			return;
		}
		// Only result code 1 is accepted; the extra keys match the ones AddCityActivity puts on
		// its result intent.
		if(requestCode == SELECT_PROVINCE && resultCode == 1) {
			Bundle data = intent.getExtras();
			cityId = data.getInt("cityId");
			provinceId = data.getInt("provinceId");
			cityName = data.getString("cityName");
			provinceName = data.getString("provinceName");
			tvArea.setText(provinceName + "  " + cityName);
		}
	}

	/**
	 * 上传收货地址
	 */
	private void insertToDB() {
		dialog = CustomProgressDialog.show(this, "正在添加收货地址...", false, null);
		/**
		 * 查询用户是否已有地址，没有则设为默认地址
		 */
		Cursor cs = db.rawQuery("select * from `address` where userid = ?", new String[]{userId});
		// Any existing row for the user makes this address non-default. For example, a user with
		// no rows gets addressType 1, and both the server and the local state column receive 1.
		if(cs.moveToNext()) {
			addressType = UNDEFAULT_ADDRESS;
		} else {
			addressType = DEFAULT_ADDRESS;
		}
		// addressType must be set before the thread starts because sendMessage reads it.
		new Thread(sendMessage).start();
		cs.close();
	}

	/**
	 * 销毁程序
	 */
	@Override
	protected void onDestroy() {
		// The flag is set first so a pending worker thread sees it, then any progress dialog still
		// showing is closed.
		isExit = true;
		Utils.dialogDismiss(dialog);
		super.onDestroy();
	}
}
