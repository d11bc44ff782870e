/*
 * Edits one saved address that arrives as the intent extra "address". The form is filled from that
 * address. The area comes back from AddProvinceActivity through onActivityResult. On confirm,
 * getMessage validates the form and checks for changes, then sendMessage posts to the server on a
 * background thread. myHandler then writes the same fields to the local address table and closes
 * the page, but only if the reply's errcode is 0. The shared fields are filled before the thread
 * starts, and sendMessage, myHandler and updateDB all read them.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.prilerix.maibei.entity.Address;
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

/**
 * 该类功能：
 * 1.编辑保存在本地数据库中address 表内容。
 * 2.提交修改后的address 内容到服务器。
 * 3.获取省份与城市ID
 */
@SuppressLint("HandlerLeak")
public class EditAddressActivity extends BaseActivity {

	/**
	 * Used both as the request code and as the result code that the picker must return.
	 */
	private final int SELECT_PROVINCE = 1;

	private EditText etName, etPhone, etAddress;
	private TextView tvArea;
	private RelativeLayout rlArea;
	private Button btnConfirm;
	private CustomProgressDialog dialog;

	private String response;
	/**
	 * Hold the current form values: getMessage refreshes name, phone, area and addr, and
	 * onActivityResult refreshes the province and city fields.
	 */
	private String userId, name, phone, area, addr, provinceName, cityName;
	private int addressId, provinceId, cityId;
	/**
	 * Set in onDestroy so a send thread that has not yet run skips the request.
	 */
	private boolean isExit;

	private MyApplication instance;
	private SQLiteDatabase db;
	private SQLiteOpenHelper helper;
	
	private Address address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_address);

		initParam();
		initView();
		setData();
	}

	private void initParam() {
		instance = MyApplication.getInstance();
		helper = DbOpenHelper.getInstance(getApplicationContext());
		db = helper.getWritableDatabase();
	}
	
	private void initView() {
		etName = (EditText) findViewById(R.id.et_edit_address_name);
		etPhone = (EditText) findViewById(R.id.et_edit_address_phone);
		etAddress = (EditText) findViewById(R.id.et_edit_address_address);
		tvArea = (TextView) findViewById(R.id.tv_edit_address_area);
		rlArea = (RelativeLayout) findViewById(R.id.rl_add_address_area);
		btnConfirm = (Button) findViewById(R.id.btn_edit_address_confirm);

		rlArea.setOnClickListener(myClickListener);
		btnConfirm.setOnClickListener(myClickListener);
		
		etName.setOnFocusChangeListener(new MyFocusListener(etName));
		etPhone.setOnFocusChangeListener(new MyFocusListener(etPhone));
		etAddress.setOnFocusChangeListener(new MyFocusListener(etAddress));
	}
	
	private void setData() {
		getData();
		etName.setText(name);
		etPhone.setText(phone);
		etAddress.setText(addr);
		tvArea.setText(area);
		// Puts the cursor after the prefilled name.
		etName.setSelection(etName.getText().length());
	}
	
	private void getData() {
		userId = instance.getLoginUserId();
		Intent intent = getIntent();
		// The page must be started with an Address under "address"; without the extra this line
		// fails.
		address = (Address) intent.getExtras().get("address");
		addressId = address.getId();
		name = address.getName();
		phone = address.getPhone();
		provinceId = address.getProvinceId();
		cityId = address.getCityId();
		provinceName = address.getProvinceName();
		cityName = address.getCityName();
		// Uses two spaces between the names, the same format getMessage compares against, e.g. "P
		// C".
		area = provinceName + "  " + cityName;
		addr = address.getAddress();
	}
	
	private void updateDB() {
		// Matches the row by id, with every value bound as a string.
		db.execSQL("update `address` set name = ?,phone = ?,address = ?,provinceid = ?,cityid = ?,provincename = ?,cityname = ? where id = ?", 
				new String[] {name, phone, addr, String.valueOf(provinceId), String.valueOf(cityId), provinceName, cityName, String.valueOf(addressId)});
	}

	View.OnClickListener myClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.rl_add_address_area:
				Intent intent = new Intent(EditAddressActivity.this, AddProvinceActivity.class);
				startActivityForResult(intent, SELECT_PROVINCE);
				break;

			case R.id.btn_edit_address_confirm:
				// getMessage runs only when netInfo returns true, so the validation toasts appear
				// only when a network is available.
				if (NetUtil.netInfo(getApplicationContext()) && getMessage()) {
					dialog = CustomProgressDialog.show(EditAddressActivity.this, "正在修改...", false, null);
					new Thread(sendMessage).start();
				}
				break;
			}
		}
	};

	/**
	 * 获取页面内容
	 * @return 内容是否有效且已更改
	 */
	private boolean getMessage() {
		// Returns true only when every check passes and at least one shown value differs from the
		// original address.
		boolean isChanged = false;
		name = Utils.getText(etName);
		phone = Utils.getText(etPhone);
		area = Utils.getText(tvArea);
		addr = Utils.getText(etAddress);

		if (CheckText.checkIsEmpty(this, name, "姓名")
				&& CheckText.checkPhone(this, phone)
				&& CheckText.checkIsEmpty(this, addr, "详细地址")) {
			// The placeholder text counts as no area chosen.
			if ("请选择所在地区".equals(area) || Utils.isEmpty(area)) {
				Toast.makeText(this, "请选择所在地区", Toast.LENGTH_SHORT).show();
			} else {
				// Picking a new city changes tvArea, for example from "P  C" to "P  D", and that
				// alone counts as a change.
				if (!name.equals(address.getName())
						|| !phone.equals(address.getPhone())
						|| !area.equals(address.getProvinceName() + "  " + address.getCityName())
						|| !addr.equals(address.getAddress())) {
					isChanged = true;
				} else {
					Toast.makeText(this, "您还没有作任何修改哟", Toast.LENGTH_SHORT).show();
				}
			}
		}
		return isChanged;
	}
	
	/**
	 * 向服务器传送修改后的地址选项
	 */
	Runnable sendMessage = new Runnable() {

		@Override
		public void run() {
			// Reads the fields set by getMessage and onActivityResult, so they must not change
			// while this runs.
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "1020");
				Param param2 = new Param("id", String.valueOf(addressId));
				Param param3 = new Param("name", name);
				Param param4 = new Param("phone", phone);
				Param param5 = new Param("address", addr);
				Param param6 = new Param("provinceid", String.valueOf(provinceId));
				Param param7 = new Param("cityid", String.valueOf(cityId));
				Param param8 = new Param("provincename", provinceName);
				Param param9 = new Param("cityname", cityName);
				Param param10 = new Param("userid", userId);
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

				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://api.example/mob/", paramList);
				// Always posts the result code 291, and myHandler treats an empty response as a
				// network failure.
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A picker that returns without data gives null here, and the previous area and IDs are
		// kept.
		if (intent != null) {
			switch (requestCode) {
			case SELECT_PROVINCE:
				if (resultCode == SELECT_PROVINCE) {
					Bundle bundle = intent.getExtras();
					// These IDs and names are what sendMessage and updateDB send, not the ones
					// read in getData.
					provinceId = bundle.getInt("provinceId");
					provinceName = bundle.getString("provinceName");
					cityId = bundle.getInt("cityId");
					cityName = bundle.getString("cityName");
					tvArea.setText(provinceName + "  " + cityName);
				}
				break;
			}
		}
	}

	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 291：服务器请求完成
			case 291:

				try {
					if (!Utils.isEmpty(response)) {
						JSONObject json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							// The local row is changed only after the server accepts the edit, so
							// both copies stay alike.
							updateDB();
							Utils.dialogDismiss(dialog);
							Toast.makeText(EditAddressActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							finish();
							break;

						default:
							// Nonzero errcode values are passed to showNetStatus, and the page
							// stays open for another try.
							NetUtil.showNetStatus(EditAddressActivity.this, err);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						Utils.dialogDismiss(dialog);
						// An empty reply and a malformed reply are both reported with status -3.
						NetUtil.showNetStatus(EditAddressActivity.this, -3);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(EditAddressActivity.this, -3);
				}
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Dismisses any open progress dialog and marks the page as exiting before it is destroyed.
		Utils.dialogDismiss(dialog);
		isExit = true;
		super.onDestroy();
	}
}
