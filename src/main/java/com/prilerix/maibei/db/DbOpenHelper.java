/*
 * Keeps one helper per process, bound to the application context. The first getWritableDatabase
 * call, which getLauncherValue makes, runs onCreate. onCreate creates seven tables and then loads
 * every row of reference data from a raw text file. SQLiteOpenHelper runs onCreate in a
 * transaction, so a failed import leaves no tables, and the next open tries again.
 */
package com.prilerix.maibei.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prilerix.maibei.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * 本地数据库：用户的地址和车辆，以及品牌、车系、车型、省份、城市的基础数据。
 * 基础数据在建库时从 res/raw/reference_data.txt 导入。
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "maibei.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, whose body is empty, so existing tables
	 * keep their old schema.
	 */
	private static final int DB_VERSION = 1;

	private static DbOpenHelper instance;

	private Context context;

	private DbOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so that the singleton does not hold on to the first
			// caller's activity.
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 首次启动时调用：打开数据库，建表并导入基础数据
	 */
	public SQLiteDatabase getLauncherValue() {
		return getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 列的顺序即界面按位置读取的顺序；areaid、zipcode、areaname、addtime 界面不读
		db.execSQL("create table `address` (id integer, userid text, name text, phone text, address text,"
				+ " provinceid integer, cityid integer, areaid integer, zipcode text,"
				+ " provincename text, cityname text, areaname text, addtime text, state integer)");
		// id 自增；fid 为厂商 id，界面不读
		db.execSQL("create table `car_usercar` (id integer primary key autoincrement, userid text,"
				+ " bid integer, fid integer, sid integer, spid integer, state integer, carname text, addtime text)");
		db.execSQL("create table `car_brand` (id integer primary key, letter text, logo text, name text)");
		db.execSQL("create table `car_series` (id integer primary key, name text, initial text,"
				+ " state integer, logo text, fid integer, bid integer)");
		db.execSQL("create table `car_model` (id integer primary key, name text, year text, displacement text,"
				+ " gearbox text, sid integer, price text, logo text, bid integer)");
		db.execSQL("create table `car_province` (id integer primary key, name text)");
		db.execSQL("create table `car_city` (id integer primary key, name text, p_id integer)");
		// The import must follow table creation, because each insert names its table and lists no
		// columns.
		insertReferenceData(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 导入基础数据：每行为表名加各列的值，以制表符分隔；#开头的行为注释
	 */
	private void insertReferenceData(SQLiteDatabase db) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.reference_data), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines and lines starting with # are skipped before splitting.
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				// The -1 limit keeps trailing empty fields. "car_province\t7\t" gives three parts,
				// not two, so the value count still matches the columns.
				String[] values = line.split("\t", -1);
				// One placeholder is added for values[1] and one for each later field.
				// "car_city\t5\tX\t2" yields "(?,?,?)".
				StringBuilder sql = new StringBuilder("insert into `").append(values[0]).append("` values (?");
				for (int i = 2; i < values.length; i++) {
					sql.append(",?");
				}
				// The table name is dropped from the bound arguments. Values bind as strings, and
				// SQLite's column affinity converts numeric text in integer columns. A repeated id
				// in an integer primary key table throws and aborts onCreate.
				db.execSQL(sql.append(")").toString(), Arrays.copyOfRange(values, 1, values.length));
			}
			reader.close();
		} catch (IOException e) {
			// Wrapping makes a read failure escape onCreate as unchecked, which rolls back the
			// creation.
			throw new RuntimeException(e);
		}
	}
}
