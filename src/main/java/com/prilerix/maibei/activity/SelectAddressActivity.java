/*
 * Lets the logged-in user pick a delivery address from the local address table and returns the
 * chosen one to the caller. Each start reads a per-user preference flag. While that flag is still
 * true, a worker thread posts the user id to the server, and the handler stores every returned
 * address in SQLite, clears the flag and reloads the list. Later starts then read only the
 * database. The worker thread and the handler share the response, json and err fields, and cs
 * always holds the latest query.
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
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.SelectAddressAdapter;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Address;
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
 * 选择收货地址页面
 */
public class SelectAddressActivity extends BaseActivity implements SelectAddressAdapter.SelectAddressAdapterEvents {
    private SQLiteDatabase db;
    private SQLiteOpenHelper helper;
    /**
     * Replaced by each query in setData; addAddressFromDB reads whatever row it currently points
     * to, and onDestroy closes the last one left here.
     */
    private Cursor cs;
    private MyApplication instance;
    private SharedPreferences sp;
    private String userId;
    private CustomProgressDialog dialog;

    private TextView tvNoAddress;
    private ImageView ivNoAddress;

    private JSONObject json;
    private int err;
    /**
     * Set by the worker thread just before it sends message 291; the handler then parses it into
     * json and err.
     */
    private String response;

    private ListView lvAddress;
    private SelectAddressAdapter adapter;
    private ArrayList<Address> addressList;

    /**
     * Set in onDestroy. The worker checks it only before starting the request, so a request
     * already running still posts its message.
     */
    private boolean isExit = false;//页面是否已退出

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (Utils.isEmpty(response)) {
                Utils.dialogDismiss(dialog);
                NetUtil.showNetStatus(SelectAddressActivity.this, -3);
                return;
            }

            try {
                json = new JSONObject(response);
                // If the response is not JSON or has no errcode, err becomes -3, which takes the
                // default branch below.
                err = Integer.parseInt(json.getString("errcode"));
            } catch (JSONException e1) {
                e1.printStackTrace();
                err = -3;
            }

            switch (msg.what) {
                case 291:
                    switch (err) {
                        case 0:
                            JSONArray jsonData;
                            try {
                                jsonData = json.getJSONArray("data");
                                // Each element is inserted into the address table. The views set
                                // here are set again by setData from what the table actually
                                // holds.
                                if (jsonData != null && jsonData.length() > 0) {
                                    int len = jsonData.length();
                                    for (int i = 0; i < len; i++) {
                                        JSONObject obj = jsonData.getJSONObject(i);
                                        fillData(obj);
                                    }
                                    tvNoAddress.setVisibility(View.GONE);
                                    ivNoAddress.setVisibility(View.GONE);
                                } else {
                                    tvNoAddress.setVisibility(View.VISIBLE);
                                    ivNoAddress.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Cleared even when reading data threw, so this user id is fetched
                            // only once and later starts rely on the local table.
                            sp.edit().putBoolean(userId + "isFirstAddress", false).commit();
                            Utils.dialogDismiss(dialog);
                            setData();
                            // 成功时不再提示网络状态
                            return;
                        // Errcode 1052 shows the empty-state views and clears the flag like a
                        // success, then falls through to the status message below.
                        case 1052:
                            tvNoAddress.setVisibility(View.VISIBLE);
                            ivNoAddress.setVisibility(View.VISIBLE);
                            sp.edit().putBoolean(userId + "isFirstAddress", false).commit();
                            Utils.dialogDismiss(dialog);
                            break;
                        // Any other code, including -3, only gets a status message; the flag stays
                        // true, so the next start asks the server again.
                        default:
                            break;
                    }

                    NetUtil.showNetStatus(SelectAddressActivity.this, err);
                    Utils.dialogDismiss(dialog);
                    break;

                default:
                    break;
            }

        }

        ;
    };

    /**
     * Runs on its own thread because httpPost returns only once the response has arrived. It
     * always ends by sending message 291, even when the response is null.
     */
    Runnable getAddressFromServer = new Runnable() {

        @Override
        public void run() {
            if (isExit == false) {
                ArrayList<Param> paramList = new ArrayList<Param>();
                Param param1 = new Param("key", "1018");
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
        setContentView(R.layout.activity_select_address);
        initParam();
        initView();
    }

    /**
     * 初始化参数
     */
    private void initParam() {
        instance = MyApplication.getInstance();
        sp = Utils.getSP(getApplicationContext());
        helper = DbOpenHelper.getInstance(getApplicationContext());
        db = helper.getReadableDatabase();
        addressList = new ArrayList<Address>();

    }

    /**
     * 初始化视图
     */
    private void initView() {
        tvNoAddress = (TextView) findViewById(R.id.tv_address_noaddress);
        ivNoAddress = (ImageView) findViewById(R.id.iv_address_noaddress);
        lvAddress = (ListView) findViewById(R.id.lv_select_address);
        adapter = new SelectAddressAdapter(this, R.layout.item_select_address, addressList);
        lvAddress.setAdapter(adapter);
        adapter.setEvents(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        userId = instance.getLoginUserId();
        // When the flag is already false, for example after returning from the edit or add
        // screens, the list is rebuilt straight from the database. On a first start setData waits
        // for the handler instead.
        if (checkIsFirst() == false) {
            setData();
        }
    }

    private boolean checkIsFirst() {
        // 判断是否是第一次获取
        boolean isFirst = sp.getBoolean(userId + "isFirstAddress", true);
        if (isFirst) {//是否第一次获取地址
            dialog = CustomProgressDialog.show(this, "正在获取信息...", false, null);
            new Thread(getAddressFromServer).start();
        }
        return isFirst;
    }

    /**
     * 从本地设置数据
     */
    private void setData() {

        // Cleared first so that repeated onStart calls don't add the same rows twice.
        addressList.clear();
        // 将默认地址添加进去
        cs = db.rawQuery("select * from `address` where userid = ? and state = 1", new String[]{userId});
        // Only the first state 1 row is taken, and it goes ahead of all state 0 rows. For example,
        // a state 1 row with id 7 and state 0 rows 3 and 5 give the list 7, 3, 5.
        if (cs.moveToNext()) {
            Address address = new Address();
            addAddressFromDB(address);
        }
        // 将普通地址添加进去
        cs = db.rawQuery("select * from `address` where userid = ? and state = 0", new String[]{userId});
        while (cs.moveToNext()) {
            Address address = new Address();
            addAddressFromDB(address);
        }

        // The adapter is notified only when rows were found.
        if (addressList.size() > 0) {
            // 有收货地址时隐藏说明信息
            tvNoAddress.setVisibility(View.GONE);
            ivNoAddress.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            // 显示无地址时的页面
            tvNoAddress.setVisibility(View.VISIBLE);
            ivNoAddress.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Reads the row under cs by fixed positions (0, 2, 3, 4, 5, 6, 9, 10 and 13, in setter order),
     * so these indices must match the address table's column order.
     */
    private void addAddressFromDB(Address address) {
        address.setId(cs.getInt(0));
        address.setName(cs.getString(2));
        address.setPhone(cs.getString(3));
        address.setAddress(cs.getString(4));
        address.setProvinceId(cs.getInt(5));
        address.setCityId(cs.getInt(6));
        address.setProvinceName(cs.getString(9));
        address.setCityName(cs.getString(10));
        address.setState(cs.getInt(13));
        addressList.add(address);
    }

    /**
     * Every value is bound as a string. isdef goes into the state column, which is what setData's
     * state = 1 and state = 0 queries select on.
     */
    private void insertToDB(String id, String userid, String receivename,
                            String receivephone, String detailaddr, String provinceid,
                            String cityid, String provname, String cityname, String isdef) {

        db.execSQL("insert into `address` (id,userid,name, phone, address,provinceid,cityid,provincename,cityname, state) values (?,?,?,?,?,?,?,?,?,?)",
                new String[]{id, userid, receivename, receivephone, detailaddr, provinceid, cityid, provname, cityname, isdef});
    }

    @Override
    public void selectedAddress(Address address) {
        Intent intent = new Intent(SelectAddressActivity.this, SelectStoreActivity.class);
        Bundle data = new Bundle();
        data.putSerializable("address", address);
        intent.putExtras(data);
        setResult(4, intent);
        finish();

    }


    @Override
    public void editAddress(Address address) {
        Bundle data = new Bundle();
        data.putSerializable("address", address);
        Intent intent = new Intent(SelectAddressActivity.this, EditAddressActivity.class);
        intent.putExtras(data);
        startActivity(intent);
    }

    public void addAddress(View view) {
        Intent intent = new Intent(SelectAddressActivity.this, AddAddressActivity.class);
        startActivity(intent);
    }

    /**
     * 填充数据
     */
    private void fillData(JSONObject json) throws JSONException {
        if (json != null) {
            String id = json.getString("id");
            String userid = json.getString("mid");
            String receivename = json.getString("receivename");
            String receivephone = json.getString("receivephone");
            String provinceid = json.getString("provinceid");
            String cityid = json.getString("cityid");
            String provname = json.getString("provname");
            String cityname = json.getString("cityname");
            String detailaddr = json.getString("detailaddr");
            String isdef = json.getString("isdef");
            insertToDB(id, userid, receivename, receivephone, detailaddr,
                    provinceid, cityid, provname, cityname, isdef);
        }
    }

    @Override
    protected void onDestroy() {
        if (cs != null) {
            cs.close();
            cs = null;
        }
        Utils.dialogDismiss(dialog);
        isExit = true;
        super.onDestroy();
    }

}
