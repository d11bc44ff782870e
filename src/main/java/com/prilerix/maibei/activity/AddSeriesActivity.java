/*
 * Shows the car series of one brand, read from car_series by the brand id passed in the "id"
 * extra, with the brand name from "brand" shown above the list. A sentinel entry with id -1 is
 * always appended last. Tapping that sentinel just closes the screen. Tapping a real series opens
 * AddModelActivity with its name, id, state and brand id, then closes this screen as well, so the
 * user never comes back to it.
 */
package com.prilerix.maibei.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.SeriesAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Series;

import java.util.ArrayList;

/**
 * 车系列表页面
 * 
 */
public class AddSeriesActivity extends BaseActivity {
	/** 品牌名称 */
	private String brand;
	/** 品牌ID */
	private int bId;
	/** 车系列表 */
	private ArrayList<Series> seriesList = new ArrayList<Series>();
	/** 车系列表适配器 */
	private SeriesAdapter adapter;
	/** 品牌 */
	private TextView tvBrand;
	/** 车系列表 */
	private ListView lvSeries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addcar_series);
		initView();
		// initView must run first, because getData writes into tvBrand and setData notifies the
		// adapter.
		setData();
	}

	/**
	 * 初始化列表内容
	 */
	private void setData() {
		getData();
		DbOpenHelper helper = DbOpenHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();
		// bId is bound as a string parameter; if the extra was missing it is -1.
		Cursor cs = db.rawQuery("select * from car_series where bid = ?",
				new String[] { String.valueOf(bId) });
		while (cs.moveToNext()) {
			fillData(cs, new Series());
		}
		// The sentinel is added after the database rows, so even a brand with no series still
		// shows one row; onItemClick recognises it by id -1.
		Series series = new Series();
		series.setId(-1);
		series.setName("没有找到您的车系？请在反馈页面告诉我们");
		seriesList.add(series);
		cs.close();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取上一页面的品牌值
	 */
	private void getData() {
		Intent intent = getIntent();
		brand = intent.getStringExtra("brand");
		// Defaults to -1 when the caller did not supply an id.
		bId = intent.getIntExtra("id", -1);
		tvBrand.setText(brand);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tvBrand = (TextView) findViewById(R.id.tv_addCar_brand);
		lvSeries = (ListView) findViewById(R.id.lv_addCar_series);
		adapter = new SeriesAdapter(this, R.layout.item_series, seriesList);
		lvSeries.setAdapter(adapter);
		lvSeries.setOnItemClickListener(myListener);
	}

	/**
	 * 车系 页面销毁时处理
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 车系赋值
	 * @param cs
	 * @param s
	 */
	private void fillData(Cursor cs, Series s) {
		// Columns are read by position (0, 1, 3, 5, 6), skipping 2 and 4, so any change to the
		// car_series column order breaks this mapping.
		s.setId(cs.getInt(0));
		s.setName(cs.getString(1));
		s.setSeriesState(cs.getInt(3));
		s.setfId(cs.getInt(5));
		s.setbId(cs.getInt(6));
		seriesList.add(s);
	}
	/** 本页面 列表子项的点击事件监听 */
	AdapterView.OnItemClickListener myListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Disabled because both branches finish this screen, so further taps must not start
			// more screens.
			lvSeries.setEnabled(false);
			Series series = seriesList.get(position);
			if (series.getId() == -1) {
				finish();
			} else {
				Intent intent = new Intent(AddSeriesActivity.this,
						AddModelActivity.class);
				intent.putExtra("series", series.getName());
				intent.putExtra("id", series.getId());
				intent.putExtra("seriesState", series.getSeriesState());
				intent.putExtra("bId", series.getbId());
				// Started without expecting a result; finish right after removes this screen from
				// the back stack, so Back from the model screen goes to the screen before it.
				startActivity(intent);
				finish();
			}
		}
	};
}
