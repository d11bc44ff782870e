/*
 * Lists every province from the local car_province table and, when one is tapped, opens
 * AddCityActivity for a city in that province. The city screen answers through onActivityResult.
 * On result code 1, the chosen city and province ids and names are copied onto this activity's own
 * launching intent, returned to its caller with result code 1, and this screen closes. The list is
 * disabled while the city screen is open and re-enabled when that screen returns without data.
 */
package com.prilerix.maibei.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.ProvinceAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Province;

import java.util.ArrayList;

/**
 * 省份 页面
 * 
 */
public class AddProvinceActivity extends BaseActivity {
	/** 省份列表数据 */
	private ArrayList<Province> provinceList = new ArrayList<Province>();
	/** 省份列表适配器 */
	private ProvinceAdapter adapter;
	/** 省份列表 */
	private ListView lvProvince;
	/** 跳转到城市的标识 */
	private final int SELECT_CITY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_province);
		// initView must run before setData, because setData notifies the adapter that initView
		// creates.
		initView();
		setData();
	}


	/**
	 * 初始化页面
	 */
	private void initView() {
		lvProvince = (ListView) findViewById(R.id.lv_add_province);
		// The adapter wraps provinceList itself, so rows added to the list later only need a
		// notifyDataSetChanged to appear.
		adapter = new ProvinceAdapter(this, R.layout.item_province, provinceList);
		lvProvince.setAdapter(adapter);
		lvProvince.setOnItemClickListener(myListener);
	}

	/**
	 * 设置列表内容
	 */
	private void setData() {
		DbOpenHelper helper = DbOpenHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		// Columns are read by position in fillData (0 as id, 1 as name), so this depends on the
		// table's column order.
		Cursor cs = db.rawQuery("select * from car_province", null);
		while (cs.moveToNext()) {
			fillData(cs, new Province());
		}
		cs.close();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 提交回传
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Leaving the city screen without a choice gives null data; the list is re-enabled so
		// another province can be picked.
		if (data == null) {
			lvProvince.setEnabled(true);
			return;
		}
		switch (requestCode) {
		case SELECT_CITY: // 城市
			switch (resultCode) {
			case 1:
				Bundle bundle = data.getExtras();
				// The intent that launched this screen is reused as the result carrier, so the
				// caller gets back the extras it sent plus the four chosen values.
				Intent intent = getIntent();
				intent.putExtra("cityId", bundle.getInt("cityId"));
				intent.putExtra("cityName", bundle.getString("cityName"));
				intent.putExtra("provinceId", bundle.getInt("provinceId"));
				intent.putExtra("provinceName", bundle.getString("provinceName"));
				setResult(1, intent);
				finish();
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 设置省份参数
	 * @param cs
	 * @param p
	 */
	private void fillData(Cursor cs, Province p) {
		// Guards against null input so no empty Province is ever added to the list.
		if (cs == null || p == null) {
			return;
		}
		p.setId(cs.getInt(0));
		p.setProvince(cs.getString(1));
		provinceList.add(p);
	}

	/**
	 * 销毁时的处理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/** 省份列表子项的事件监听 */
	AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// Disabled at once so a second tap cannot start another city screen before this one
			// returns.
			lvProvince.setEnabled(false);
			// arg2 is the row position, which matches the provinceList index because the adapter
			// is built on the same list.
			Province province = provinceList.get(arg2);
			Intent intent = new Intent(AddProvinceActivity.this,
					AddCityActivity.class);
			intent.putExtra("provinceId", province.getId());
			intent.putExtra("provinceName", province.getProvince());
			startActivityForResult(intent, SELECT_CITY);
		}
	};
}
