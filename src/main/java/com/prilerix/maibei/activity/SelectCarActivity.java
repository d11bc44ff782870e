/*
 * Lets the logged-in user pick one of their cars from the local car_usercar table and returns it
 * to the caller; tapping the add row opens the brand screen. The first start for each user id
 * fetches the car list on a worker thread. For each returned record the handler builds a display
 * name from the local brand, series and model tables and stores a row. It then clears the
 * preference flag and reloads the list. The response, json and err fields are shared by the worker
 * and the handler, and every query reuses cs.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.SelectCarAdapter;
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
 * 选择车辆页面
 */
public class SelectCarActivity extends BaseActivity implements SelectCarAdapter.SelectCarAdapterEvents {
    private SQLiteDatabase db;
    private SQLiteOpenHelper helper;
    /**
     * Shared by setData and by the name lookups in insertToDB; addCarFromDB reads the row it
     * currently points to, and onDestroy closes the last one left here.
     */
    private Cursor cs;
    private MyApplication instance;
    private SharedPreferences sp;
    private String userId;
    private CustomProgressDialog dialog;

    private TextView tvNoCar;
    private ImageView ivNoCar;

    private JSONObject json;
    private int err;
    private String response;

    private ArrayList<Car> carList;
    private ListView lvMyCar;
    private SelectCarAdapter adapter;

    private RelativeLayout rlAddCar;

    /**
     * Set in onDestroy and checked by the worker only before its request, so a request already
     * running still posts message 291.
     */
    private boolean isExit = false;//页面是否已退出

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (Utils.isEmpty(response)) {
                Utils.dialogDismiss(dialog);
                NetUtil.showNetStatus(SelectCarActivity.this, -3);
                return;
            }
            try {
                json = new JSONObject(response);
                err = Integer.parseInt(json.getString("errcode"));
            } catch (JSONException e1) {
                e1.printStackTrace();
                // A response that is not JSON or has no errcode is handled as -3, which falls to
                // the default branch.
                err = -3;
            }

            switch (msg.what) {
                case 291:
                    switch (err) {
                        case 0:
                            JSONArray jsonData;
                            try {
                                // data is read as a string first so that an empty value shows the
                                // empty-state views without trying to parse an array.
                                String data = json.getString("data");
                                if (!Utils.isEmpty(data)) {
                                    jsonData = json.getJSONArray("data");
                                    if (jsonData != null && jsonData.length() > 0) {
                                        int len = jsonData.length();
                                        for (int i = 0; i < len; i++) {
                                            JSONObject obj = jsonData.getJSONObject(i);
                                            fillData(obj);
                                        }
                                    }
                                    // 关闭提示信息
                                    tvNoCar.setVisibility(View.GONE);
                                    ivNoCar.setVisibility(View.GONE);
                                } else {
                                    // 显示提示信息
                                    tvNoCar.setVisibility(View.VISIBLE);
                                    ivNoCar.setVisibility(View.VISIBLE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Cleared even when reading the records threw, so this user id is
                            // fetched only once and later starts use the table.
                            sp.edit().putBoolean(userId + "isFirstCar", false).commit();
                            Utils.dialogDismiss(dialog);
                            setData();
                            break;
                        // Errcode 1051 shows the empty-state views and clears the flag, but shows
                        // no status message.
                        case 1051:
                            Utils.dialogDismiss(dialog);
                            // 显示提示信息
                            tvNoCar.setVisibility(View.VISIBLE);
                            ivNoCar.setVisibility(View.VISIBLE);
                            sp.edit().putBoolean(userId + "isFirstCar", false).commit();
                            break;
                        // Other codes, including -3, show a status message and leave the flag
                        // true, so the next start asks the server again.
                        default:
                            NetUtil.showNetStatus(SelectCarActivity.this, err);
                            Utils.dialogDismiss(dialog);
                            break;
                    }
                    break;

                default:
                    break;
            }

        }

        ;
    };

    /**
     * Runs on its own thread because httpPost returns only once the response has arrived; it
     * always sends message 291 afterwards.
     */
    Runnable getCarFromServer = new Runnable() {

        @Override
        public void run() {
            if (isExit == false) {
                ArrayList<Param> paramList = new ArrayList<Param>();
                Param param1 = new Param("key", "1009");
                Param param2 = new Param("userid", userId);
                paramList.add(param1);
                paramList.add(param2);
                HttpService instance = HttpService.getInstance();
                response = instance.httpPost("http://api.example/mob/", paramList);
                myHandler.sendEmptyMessage(291);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car);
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
        rlAddCar = (RelativeLayout) findViewById(R.id.rl_select_car_add);
        lvMyCar = (ListView) findViewById(R.id.lv_select_car);
        ivNoCar = (ImageView) findViewById(R.id.iv_select_car_nocar);
        tvNoCar = (TextView) findViewById(R.id.tv_select_car_nocar);
        adapter = new SelectCarAdapter(this, R.layout.item_select_car, carList);
        lvMyCar.setAdapter(adapter);
        adapter.setEvents(this);
        rlAddCar.setOnClickListener(myListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        userId = instance.getLoginUserId();
        // When the flag is already false, for example after returning from the add screen, the
        // list is rebuilt from the database. On a first start the handler calls setData after
        // storing the records.
        if (checkIsFirst() == false) {
            setData();
        }
    }

    /**
     * 判断从服务器获取信息
     */
    private boolean checkIsFirst() {
        // 判断是否是第一次从本地获取车辆
        boolean isFirst = sp.getBoolean(userId + "isFirstCar", true);
        if (isFirst) {
            dialog = CustomProgressDialog.show(this, "正在加载...", false, null);
            new Thread(getCarFromServer).start();
        }
        return isFirst;
    }

    /**
     * 从本地数据库获得车辆显示在Listview上
     */
    private void setData() {
        // Cleared first so that repeated onStart calls don't duplicate cars.
        carList.clear();
        // 默认车辆
        cs = db.rawQuery("select * from car_usercar where userid = ? and state = 1", new String[]{userId});
        // Only the first state 1 row is taken, and it is placed before all state 0 rows.
        if (cs.moveToNext()) {
            Car car = new Car();
            addCarFromDB(car);
        }

        // 其他车辆
        cs = db.rawQuery("select * from car_usercar where userid = ? and `state` = 0", new String[]{userId});
        while (cs.moveToNext()) {
            Car car = new Car();
            addCarFromDB(car);
        }

        // The adapter is notified only when cars were found.
        if (carList.size() > 0) {
            // 有车辆时隐藏说明信息
            tvNoCar.setVisibility(View.GONE);
            ivNoCar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            // 显示无车辆时的页面
            tvNoCar.setVisibility(View.VISIBLE);
            ivNoCar.setVisibility(View.VISIBLE);
        }

    }

    /**
     * 将数据库中相应的车辆信息添加到carlist中
     */
    private void addCarFromDB(Car car) {
        // Positions 2, 4, 5, 6 and 7 must match car_usercar's column order.
        int bId = cs.getInt(2);
        int sId = cs.getInt(4);
        int mId = cs.getInt(5);
        int state = cs.getInt(6);
        String carNames = cs.getString(7);
        // carname must split on ___ into at least three parts in brand, series, model order, as
        // insertToDB writes it. For example, B___S___M gives brand B, series S and model M.
        String[] str = carNames.split("___");
        String brand_name = str[0];
        String series_name = str[1];
        String model_name = str[2];

        car.setbId(bId);
        car.setsId(sId);
        car.setmId(mId);
        car.setState(state);
        car.setBrand(brand_name);
        car.setSeries(series_name);
        car.setModel(model_name);
        car.setLogo("");

        carList.add(car);
    }

    /**
     * Listview中的车辆选择方法
     */
    @Override
    public void selectedCar(Car car) {
        Intent intent = new Intent(SelectCarActivity.this, SelectStoreActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("car", car);
        intent.putExtras(data);
        setResult(1, intent);
        finish();
    }

    //点击事件
    View.OnClickListener myListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == rlAddCar) {//添加汽车车辆
                Intent intent = new Intent(SelectCarActivity.this, AddBrandActivity.class);
                startActivity(intent);
            }

        }
    };

    /**
     * 将服务器中传回来的车辆信息存入数据库中
     */
    private void insertToDB(String id, String userid, String bid,
                            String sid, String spid, String isdef, String addtime) {
        StringBuilder sb = new StringBuilder();
        String b_name = null;
        String s_name = null;
        String m_name = null;
        cs = db.rawQuery("select * from car_series where id = ?", new String[]{sid});
        while (cs.moveToNext()) {
            s_name = cs.getString(1);
        }
        cs = db.rawQuery("select * from car_brand where id = ?", new String[]{bid});
        while (cs.moveToNext()) {
            b_name = cs.getString(3);
        }

        cs = db.rawQuery("select * from car_model where id = ?", new String[]{spid});
        while (cs.moveToNext()) {
            m_name = cs.getString(1);
        }

        // The order here must match the split order in addCarFromDB.
        sb.append(b_name).append("___").append(s_name).append("___").append(m_name);

        // All values are bound as strings, and isdef goes into state, which setData's state = 1
        // and state = 0 queries select on.
        db.execSQL("insert into `car_usercar` (userid,bid,sid,spid,state,carname,addtime) values (?,?,?,?,?,?,?)",
                new String[]{userid, bid, sid, spid, isdef, sb.toString(), addtime});

    }

    /**
     * A missing field throws JSONException, which stops the handler's loop; records already
     * inserted stay in the table.
     */
    private void fillData(JSONObject json) throws JSONException {
        if (json != null) {
            String id = json.getString("id");
            String userid = json.getString("userid");
            String bid = json.getString("bid");
            String sid = json.getString("sid");
            String spid = json.getString("spid");
            String isdef = json.getString("isdef");
            String addtime = json.getString("addtime");
            insertToDB(id, userid, bid, sid, spid, isdef, addtime);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes only the last cursor held in cs, then sets isExit so a worker that has not yet
        // started skips its request.
        if (cs != null) {
            cs.close();
            cs = null;
        }
        Utils.dialogDismiss(dialog);
        isExit = true;
        super.onDestroy();
    }

}
