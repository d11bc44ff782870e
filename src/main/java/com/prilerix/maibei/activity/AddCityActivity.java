/*
 * Shows the cities of one province from the car_city table and returns the chosen city, together
 * with the province, to the caller. The province id and name come from the launching intent. The
 * result is that same intent with city and province extras added, returned with result code 1.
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
import com.prilerix.maibei.adapter.CityAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.City;

import java.util.ArrayList;

public class AddCityActivity extends BaseActivity {
	private CityAdapter adapter;
	private ListView lvCity; //城市列表
	private ArrayList<City> cityList = new ArrayList<City>(); //城市集合
	private int provinceId;
	private String provinceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_city);
		initView();
		setData();
	}

	/**
	 * 加载界面
	 */
	private void initView() {
		lvCity = (ListView) findViewById(R.id.lv_add_city);
		adapter = new CityAdapter(this, R.layout.item_province, cityList);
		lvCity.setAdapter(adapter);
		lvCity.setOnItemClickListener(myListener);
	}

	/**
	 * 展示数据
	 */
	private void setData() {
		Intent intent = getIntent();
		// Without the extra the id is -1, and the query then runs for p_id -1.
		provinceId = intent.getIntExtra("provinceId", -1);
		provinceName = intent.getStringExtra("provinceName");
		DbOpenHelper helper = DbOpenHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cs = db.rawQuery("select * from car_city where p_id = ?", new String[]{String.valueOf(provinceId)});
		while(cs.moveToNext()) {
			City city = new City();
			fillData(cs, city);
		}
		cs.close();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 填充数据到列表
	 */
	private void fillData(Cursor cs, City city) {
		// Column 0 is read as the id and column 1 as the name.
		city.setId(cs.getInt(0));
		city.setCityName(cs.getString(1));
		cityList.add(city);
	}

	/**
	 * 监听事件
	 */
	AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Disabled so a second tap cannot set another result before finish takes effect.
			lvCity.setEnabled(false);
			City city = cityList.get(position);
			// Reuses the incoming intent as the result, so any extras it already carried also go
			// back to the caller.
			Intent intent = getIntent();
			intent.putExtra("cityId", city.getId());
			intent.putExtra("cityName", city.getCityName());
			intent.putExtra("provinceId", provinceId);
			intent.putExtra("provinceName", provinceName);
			setResult(1, intent);
			finish();
		}
	};

	/**
	 * 销毁程序
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
