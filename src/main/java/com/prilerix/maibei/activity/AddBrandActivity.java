/*
 * Lists car brands from the local car_brand table grouped by initial letter, with a sidebar tied
 * to the list, and passes the tapped brand's id and name to AddSeriesActivity. setData fills
 * carList, which the adapter was built around, and then notifies the adapter. A trailing entry
 * with id -1 stands for "brand not found" and only closes the screen.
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
import com.prilerix.maibei.adapter.BrandAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Car;
import com.prilerix.maibei.widget.MySidebar;

import java.util.ArrayList;

/** 
 * 选择汽车品牌界面
 */
public class AddBrandActivity extends BaseActivity {

	private BrandAdapter adapter; //适配器
	private ListView listView; //品牌列表
	private MySidebar sidebar; //侧边栏
	private ArrayList<Car> carList = new ArrayList<Car>(); //品牌列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_brand);
		initView();
		setData();
	}

	/**
	 * 加载界面
	 */
	private void initView() {
		listView = (ListView) findViewById(R.id.lv_add_brand_list);

		sidebar = (MySidebar) findViewById(R.id.sb_add_brand_sidebar);
		// The sidebar gets the list view and the adapter gets the sidebar, so both must exist
		// before the adapter is created.
		sidebar.setListView(listView);

		adapter = new BrandAdapter(this, R.layout.item_brand, carList, sidebar);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(myListener);
	}

	/**
	 * 从数据库加载到品牌列表
	 */
	private void setData() {
		DbOpenHelper helper = DbOpenHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cs = null;
		char temp;
		// Codes 65 to 90 are 'A' to 'Z'. Running one query per letter yields brands ordered by
		// letter, and rows whose letter falls outside this range are never loaded.
		for(int i = 65; i <= 90; i++) {
			temp = (char) i;
			cs = db.rawQuery("select * from car_brand where letter = ?", new String[]{temp + ""});
			while(cs.moveToNext()) {
				Car car = new Car();
				fillData(cs, car);
			}
			cs.close();
		}
		Car car = new Car();
		car.setbId(-1);
		// Letter Z places the sentinel in the last group; bId -1 is the value the click listener
		// checks.
		car.setLetter("Z");
		car.setBrand("没有找到您的品牌？请在反馈页面告诉我们");
		carList.add(car);
		adapter.notifyDataSetChanged(); //更新品牌列表
	}

	/**
	 * 填充数据到品牌列表
	 * @param cs 保存品牌信息的游标
	 * @param car 汽车品牌对象
	 */
	private void fillData(Cursor cs, Car car) {
		// Columns are read by position (0 id, 1 letter, 3 brand name), so this depends on the
		// table's column order.
		car.setbId(cs.getInt(0));
		car.setLetter(cs.getString(1));
		car.setBrand(cs.getString(3));
		car.setTrademark("");
		carList.add(car);
	}

	/**
	 * 品牌列表监听事件
	 */
	AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Car car = carList.get(position);
			// Disabled at once so a second tap cannot launch another screen before finish takes
			// effect.
			listView.setEnabled(false);
			if(car.getbId() != -1) {
				Intent intent = new Intent(AddBrandActivity.this, AddSeriesActivity.class);
				intent.putExtra("id", car.getbId());
				intent.putExtra("brand", car.getBrand());
				startActivity(intent);
				finish();
			} else {
				finish();
			}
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
