/*
 * Shows a personal center page: the signed-in user's phone, nickname, portrait and badges with
 * unpaid, paid and to-be-evaluated order counts, or login and register buttons when no one is
 * signed in. On every resume, setData reads the user from MyApplication and resets the counters.
 * If the user is logged in, it starts a worker thread running queryOrder and, when no portrait URL
 * is cached, another running getPortrait. Each runnable stores its raw response in a field and
 * then posts message 292 or 291 to myHandler, which parses the JSON and updates the views and
 * caches. myClickListener sends taps to other activities, mostly only when NetUtil.netInfo passes,
 * and onDestroy sets isExit so late results are dropped.
 */
package com.prilerix.maibei.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.AddressActivity;
import com.prilerix.maibei.activity.CollectionActivity;
import com.prilerix.maibei.activity.FeedbackActivity;
import com.prilerix.maibei.activity.LoginActivity;
import com.prilerix.maibei.activity.MyCarActivity;
import com.prilerix.maibei.activity.MyOrderAllActivity;
import com.prilerix.maibei.activity.MyOrderPaidActivity;
import com.prilerix.maibei.activity.MyOrderToBeEvaluationActivity;
import com.prilerix.maibei.activity.MyOrderUnpaidActivity;
import com.prilerix.maibei.activity.RegActivity;
import com.prilerix.maibei.activity.SetDataActivity;
import com.prilerix.maibei.activity.SettingActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.ACache;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心fragment
 *
 */
public class MineFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; initView looks up every widget below from it, so it must
     * exist before initView runs.
     */
    private View view; // mine页面
    private ImageView ivPortrait; // 个人中心图标

    // 个人中心请求数据参数
    private String userId; // 用户id
    /**
     * Sent as "username" in both requests; refreshed from MyApplication on every setData.
     */
    private String phone; // 用户电话
    private String nickName; // 用户昵称
    /**
     * Filled from ACache, SharedPreferences or the portrait response, and passed to
     * SetDataActivity as the "portraitUrl" extra; it stays null until one of those sources
     * supplies it.
     */
    private String portraitUrl; // 用户头像url

    // 用户信息布局
    private RelativeLayout rlMessage; // 个人信息布局

    /**
     * The settings row is the only target that is never disabled when logged out and whose click
     * is not gated on NetUtil.netInfo.
     */
    private RelativeLayout rlSetting; // 设置

    // 登陆注册
    private Button btnLogin; // 登陆
    private Button btnReg; // 注册

    private TextView tvPhone; // 电话号
    private TextView tvName; // 用户昵称

    // 我的订单
    private RelativeLayout rlMineOrder;
    /**
     * These three rows forward the matching count from the counters below as the "num" extra once
     * the order data has arrived.
     */
    private RelativeLayout rlMineUnpaid; // 待付款
    private RelativeLayout rlMinePaid; // 已付款
    private RelativeLayout rlMineToBeEvaluation; // 待评价

    // 待付款、已付款、待评价
    private RelativeLayout rlUnpaidRemind; // 待付款提示图片
    /**
     * Badge containers; setOrderData toggles these between VISIBLE and INVISIBLE, so a zero count
     * hides the badge but keeps its space in the layout.
     */
    private RelativeLayout rlPaidRemind; // 已付款提示图片
    private RelativeLayout rlToBeEvaluationRemind; // 待评价提示图片
    private ImageView ivUnpaidRemind; // 待付款提示图片
    private ImageView ivPaidRemind; // 已付款提示图片
    private ImageView ivToBeEvaluationRemind; // 待评价提示图片
    private TextView tvUnpaidRemind; // 待付款提示
    private TextView tvPaidRemind; // 已付款提示
    private TextView tvToBeEvaluationRemind; // 待评价提示

    // 浏览车辆
    private RelativeLayout rlMineCar;

    // 我的收藏
    private RelativeLayout rlMineCollection;

    // 我的地址
    private RelativeLayout rlMineAddress;

    // 服务反馈
    private RelativeLayout rlMineFeedback;

    /**
     * Application-wide holder of the login user id, phone, nickname and portrait; setData
     * re-fetches it if it is null.
     */
    private MyApplication instance; // 门户基础类实例
    /**
     * Portrait URLs are kept here and in sp under the same key, userId + "portrait"; this cache is
     * checked first.
     */
    private ACache aCache; // 缓存实例
    private SharedPreferences sp;

    /**
     * Raw text written by the worker thread just before it posts message 291; the handler parses
     * it on the handler's thread.
     */
    private String portraitResponse; // 用户头像请求返回数据
    /**
     * Raw text written by the queryOrder thread just before it posts message 292.
     */
    private String orderResponse; // 获取订单请求返回数据
    private JSONObject portraitJson; // 用户头像数据
    private JSONObject orderJson; // 订单请求返回数据

    /**
     * The three counters are zeroed by setData on each resume and overwritten from the order
     * response by status value.
     */
    private int unpaidNum; // 代付款订单数量
    private int paidNum; // 已付订单数量
    private int tobeevaluationNum; // 待评价订单数量
    /**
     * True only after a successful order response contained at least one non-null entry; it
     * decides whether the order rows pass "num" to their activities.
     */
    private boolean isOrderDataGet; // 标记订单信息是否获取
    /**
     * Set in onDestroy and checked by both runnables and the handler, so work that finishes after
     * destruction does not touch the views.
     */
    private boolean isExit; // 标记是否退出页面

    /**
     * A no-argument Handler is tied to the looper of the thread that constructs the fragment, so
     * handleMessage runs there rather than on the request threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Drops messages that arrive after onDestroy, when the views and activity may be gone.
            if (isExit) {
                return;
            }
            switch (msg.what) {
                // 291 is posted only by getPortrait, after portraitResponse has been set.
                case 291: // 获取用户头像
                    try {
                        // 如果请求用户头像数据不为空
                        if (!Utils.isEmpty(portraitResponse)) {
                            // 用portraitResponse构建JSONObject
                            portraitJson = new JSONObject(portraitResponse);

                            // 查询请求返回码
                            int err = Integer.parseInt(portraitJson
                                    .getString("errcode"));
                            // The errcode field is read as a string and parsed to an int; 0 takes
                            // the success branch and any other value is handed to
                            // NetUtil.showNetStatus.
                            switch (err) {

                                case 0: {

                                    // Replaces the whole response with its "data" object, whose
                                    // "portrait" field holds the URL.
                                    portraitJson = portraitJson
                                            .getJSONObject("data");

                                    if (portraitJson != null) {
                                        portraitUrl = portraitJson
                                                .getString("portrait");

                                        // 用sp存储头像url
                                        if (!Utils.isEmpty(portraitUrl)) {
                                            // With userId "42" the key is "42portrait", the same
                                            // key setData looks up in ACache and then in sp on
                                            // later resumes.
                                            sp.edit().putString(
                                                    userId + "portrait",
                                                    portraitUrl).commit();

                                            aCache.put(userId + "portrait",
                                                    portraitUrl);

                                            // Publishing the URL to MyApplication lets other
                                            // screens read it without repeating the request.
                                            instance.setPortrait(portraitUrl);

                                            // 获取用户图像并显示

                                            LruCacheUtil.loadBitmaps(
                                                    getActivity()
                                                            .getApplicationContext(),
                                                    ivPortrait, portraitUrl, 2);
                                        }
                                    }

                                    break;

                                }

                                // Any non-zero errcode skips the cache updates, so the next resume
                                // sends the portrait request again.
                                default: {
                                    // 展示错误信息
                                    NetUtil.showNetStatus(getActivity()
                                            .getApplicationContext(), err);
                                    break;
                                }

                            }// 查询请求返回码

                        }// 请求用户头像数据不为空

                    } catch (JSONException e) {
                        // Malformed JSON or a missing field is only logged; the portrait view
                        // keeps whatever it showed before.
                        e.printStackTrace();
                    }
                    break; // 获取用户头像

                // 292 is posted only by queryOrder, after orderResponse has been set.
                case 292: // 获取用户订单信息
                    try {
                        // 如果请求订单数据不为空
                        if (!Utils.isEmpty(orderResponse)) {
                            // 用orderResponse构建JSONObject
                            orderJson = new JSONObject(orderResponse);

                            // 查询请求返回码
                            int err = Integer
                                    .parseInt(orderJson.getString("errcode"));
                            switch (err) {

                                case 0: {

                                    // "data" is an array of objects, each holding a "status" and a
                                    // "num".
                                    JSONArray orderArray = orderJson
                                            .getJSONArray("data");

                                    if (orderArray != null
                                            && orderArray.length() > 0) {

                                        int len = orderArray.length();

                                        // Status 0 sets unpaidNum, 1 sets paidNum and 2 sets
                                        // tobeevaluationNum; other statuses are ignored, and a
                                        // repeated status overwrites the earlier one. For example,
                                        // [{status:0,num:3},{status:2,num:1}] gives 3, 0 and 1,
                                        // with paid staying at the 0 that setData set.
                                        for (int i = 0; i < len; ++i) {
                                            JSONObject jsonObject = orderArray
                                                    .getJSONObject(i);

                                            if (jsonObject != null) {
                                                int type = jsonObject
                                                        .getInt("status");

                                                if (type == 0) { // 待付款订单
                                                    unpaidNum = jsonObject
                                                            .getInt("num");
                                                } else if (type == 1) { // 已付款
                                                    paidNum = jsonObject
                                                            .getInt("num");
                                                } else if (type == 2) { // 待评价
                                                    tobeevaluationNum = jsonObject
                                                            .getInt("num");
                                                }

                                                // Set for any non-null entry, even one with an
                                                // unknown status.
                                                isOrderDataGet = true;
                                            }
                                        }
                                    } else {
                                        // An empty array means no orders, so all badges are hidden
                                        // by the setOrderData call below.
                                        unpaidNum = 0;
                                        paidNum = 0;
                                        tobeevaluationNum = 0;
                                    }

                                    // 更新订单信息
                                    setOrderData();

                                    break;
                                }
                                default: {
                                    // 展示错误信息
                                    NetUtil.showNetStatus(getActivity(), err);
                                    break;
                                }
                            }// 查询请求返回码
                        }// 请求订单数据不为空
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break; // 获取用户订单信息
            }// switch
        }// handlerMessage
    };// Handler

    // Fragment的OnClickListener
    View.OnClickListener myClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent;

            switch (v.getId()) {
                case R.id.rl_mine_setting: // 点击进入设置
                    intent = new Intent(getActivity(), SettingActivity.class);
                    startActivity(intent);
                    break; // 点击进入设置

                case R.id.rl_mine_message: // 点击查看个人信息

                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(), SetDataActivity.class);
                        // May be null when no cached URL exists and the portrait request has not
                        // finished yet.
                        intent.putExtra("portraitUrl", portraitUrl);
                        startActivity(intent);
                    }
                    break; // 点击查看个人信息

                case R.id.btn_mine_reg: // 点击注册
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(), RegActivity.class);
                        startActivity(intent);
                    }
                    break;// 点击注册

                case R.id.btn_mine_login: // 点击登陆
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }

                    break; // 点击登陆

                case R.id.rl_mine_order: // 点击进入我的订单
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(),
                                MyOrderAllActivity.class);
                        startActivity(intent);
                    }
                    break; // 点击进入我的订单

                case R.id.rl_mine_unpaid: // 点击待付款订单
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(),
                                MyOrderUnpaidActivity.class);

                        // Before the order response arrives, no "num" extra is added, so the
                        // target activity finds it absent rather than 0.
                        if (isOrderDataGet) {
                            intent.putExtra("num", unpaidNum);
                        }

                        startActivity(intent);
                    }

                    break; // 点击待付款订单

                case R.id.rl_mine_paid: // 点击已付款订单
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(),
                                MyOrderPaidActivity.class);

                        if (isOrderDataGet) {
                            intent.putExtra("num", paidNum);
                        }

                        startActivity(intent);
                    }
                    break; // 点击已付款订单

                case R.id.rl_mine_tobeevaluation: // 点击待评价订单

                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(),
                                MyOrderToBeEvaluationActivity.class);

                        if (isOrderDataGet) {
                            intent.putExtra("num", tobeevaluationNum);
                        }

                        startActivity(intent);
                    }
                    break; // 点击待评价订单

                case R.id.rl_mine_car: // 点击浏览车辆
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(), MyCarActivity.class);
                        startActivity(intent);
                    }
                    break; // 点击浏览车辆

                case R.id.rl_mine_collection: // 点击我的收藏
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(),
                                CollectionActivity.class);
                        startActivity(intent);
                    }
                    break; // 点击我的收藏

                case R.id.rl_mine_address: // 点击我的地址
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {

                        intent = new Intent(getActivity(),
                                AddressActivity.class);
                        startActivity(intent);
                    }

                    break; // 点击我的地址

                case R.id.rl_mine_feedback: // 服务反馈
                    if (NetUtil.netInfo(getActivity().getApplicationContext())) {
                        intent = new Intent(getActivity(),
                                FeedbackActivity.class);
                        startActivity(intent);
                    }
                    break; // 服务反馈

                default:
                    break;
            }// switch
        }// onClick
    };// OnClickListener

    // 获取用户头像线程
    Runnable getPortrait = new Runnable() {

        @Override
        public void run() {
            // Skips the request if the fragment was destroyed before this thread got to run.
            if (!isExit) {
                // 用param列表存放参数
                ArrayList<Param> paramList = new ArrayList<Param>();

                Param pParam1 = new Param("key", "1011");
                Param pParam2 = new Param("username", phone);

                paramList.add(pParam1);
                paramList.add(pParam2);

                // 调用HttpService发送请求
                HttpService httpService = HttpService.getInstance();
                // The response is stored in the field before the message is sent, so the handler
                // always reads this request's result.
                portraitResponse = httpService.httpPost("http://api.example/mob/",
                        paramList);

                // 发送查询结果消息给Handler
                myHandler.sendEmptyMessage(291);
            }
        }
    };// getPortrait

    // 获取用户订单信息线程
    Runnable queryOrder = new Runnable() {

        @Override
        public void run() {
            if (!isExit) {
                // 用param列表存放参数
                ArrayList<Param> paramList = new ArrayList<Param>();

                Param orderParam1 = new Param("key", "5007");
                // The order request identifies the user by both id and phone, while the portrait
                // request sends only the phone.
                Param orderParam2 = new Param("userid", userId);
                Param orderParam3 = new Param("username", phone);

                paramList.add(orderParam1);
                paramList.add(orderParam2);
                paramList.add(orderParam3);

                // 调用HttpService发送请求
                HttpService httpService = HttpService.getInstance();
                orderResponse = httpService.httpPost("http://api.example/mob/",
                        paramList);

                // 发送查询结果消息给Handler
                myHandler.sendEmptyMessage(292);
            }
        }
    };// queryOrder

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before onCreateView and onResume, which rely on instance, aCache and sp being
        // ready.
        initParam();
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflating with a null parent means the layout params of the XML root are not applied,
        // which is why the InflateParams lint warning is suppressed.
        view = inflater.inflate(R.layout.fragment_tab_mine, null);

        // initView must run before loadBackgroundPic, which uses rlMessage.
        initView();
        loadBackgroundPic();

        return view;
    }// onCreateView

    @Override
    public void onResume() {

        super.onResume();
        // Refreshing on every resume picks up a login, logout or profile change made in the
        // activities this page opens.
        setData();
    }

    /**
     *
     *
     * 初始化变量
     *
     */
    private void initParam() {

        instance = MyApplication.getInstance();
        // Opens the ACache store named "json" for the host activity.
        aCache = ACache.get(getActivity(), "json");
        sp = Utils.getSP(getActivity().getApplicationContext());
    }// initParam

    /**
     *
     *
     * 初始化控件
     *
     */
    private void initView() {

        // 设置
        rlSetting = (RelativeLayout) view.findViewById(R.id.rl_mine_setting);

        // 我的订单
        rlMineOrder = (RelativeLayout) view.findViewById(R.id.rl_mine_order);

        // 我的车库
        rlMineCar = (RelativeLayout) view.findViewById(R.id.rl_mine_car);

        // 我的收藏
        rlMineCollection = (RelativeLayout) view
                .findViewById(R.id.rl_mine_collection);

        // 我的地址
        rlMineAddress = (RelativeLayout) view.findViewById(R.id.rl_mine_address);

        // 服务反馈
        rlMineFeedback = (RelativeLayout) view
                .findViewById(R.id.rl_mine_feedback);

        // 用户头像
        ivPortrait = (ImageView) view.findViewById(R.id.iv_mine_portrait);

        // 用户电话
        tvPhone = (TextView) view.findViewById(R.id.tv_mine_phone);

        // 用户昵称
        tvName = (TextView) view.findViewById(R.id.tv_mine_name);

        // 跳转到个人中心
        rlMessage = (RelativeLayout) view.findViewById(R.id.rl_mine_message);

        // 登陆
        btnLogin = (Button) view.findViewById(R.id.btn_mine_login);

        // 注册
        btnReg = (Button) view.findViewById(R.id.btn_mine_reg);

        // 我的订单布局
        rlMineUnpaid = (RelativeLayout) view.findViewById(R.id.rl_mine_unpaid);
        rlMinePaid = (RelativeLayout) view.findViewById(R.id.rl_mine_paid);
        rlMineToBeEvaluation = (RelativeLayout) view
                .findViewById(R.id.rl_mine_tobeevaluation);

        // 待付款、已付款、待评价
        rlUnpaidRemind = (RelativeLayout) view
                .findViewById(R.id.rl_mine_unpaid_remind);
        rlPaidRemind = (RelativeLayout) view
                .findViewById(R.id.rl_mine_paid_remind);
        rlToBeEvaluationRemind = (RelativeLayout) view
                .findViewById(R.id.rl_mine_tobeevaluation_remind);
        ivUnpaidRemind = (ImageView) view
                .findViewById(R.id.iv_mine_unpaid_remind);
        ivPaidRemind = (ImageView) view.findViewById(R.id.iv_mine_paid_remind);
        ivToBeEvaluationRemind = (ImageView) view
                .findViewById(R.id.iv_mine_tobeevaluation_remind);

        tvUnpaidRemind = (TextView) view.findViewById(R.id.tv_mine_unpaid_remind);
        tvPaidRemind = (TextView) view.findViewById(R.id.tv_mine_paid_remind);
        tvToBeEvaluationRemind = (TextView) view
                .findViewById(R.id.tv_mine_tobeevaluation_remind);

        // 设置监听器
        rlSetting.setOnClickListener(myClickListener);
        rlMineOrder.setOnClickListener(myClickListener);
        rlMineCar.setOnClickListener(myClickListener);
        rlMineCollection.setOnClickListener(myClickListener);
        rlMineAddress.setOnClickListener(myClickListener);
        rlMineFeedback.setOnClickListener(myClickListener);
        rlMessage.setOnClickListener(myClickListener);
        btnLogin.setOnClickListener(myClickListener);
        btnReg.setOnClickListener(myClickListener);
        rlMineUnpaid.setOnClickListener(myClickListener);
        rlMinePaid.setOnClickListener(myClickListener);
        rlMineToBeEvaluation.setOnClickListener(myClickListener);

    }

    /**
     *
     *
     * 给个人背景加载背景
     *
     */
    @SuppressLint("NewApi") private void loadBackgroundPic() {

        rlMessage.setBackgroundDrawable(Utils.getLocalPic(getActivity()
                .getApplicationContext(), R.drawable.mine_bg));
    }

    /**
     *
     *
     * 设置数据
     *
     */
    private void setData() {

        if (instance == null) {
            instance = MyApplication.getInstance();
        }

        userId = instance.getLoginUserId();
        phone = instance.getPhone();
        nickName = instance.getNickName();
        // Clearing the flag and counters before each refresh keeps counts from an earlier user or
        // session out of the order-row extras until a new response arrives.
        isOrderDataGet = false;

        unpaidNum = 0;
        paidNum = 0;
        tobeevaluationNum = 0;

        // Logged-in branch: start the order request, look up the portrait, then show the user
        // widgets and enable all rows.
        if (Utils.isLogin()) {
            // 登陆后获取订单信息
            new Thread(queryOrder).start();

            // The portrait lookup goes ACache, then SharedPreferences, then the network, and stops
            // at the first source that has a URL.
            portraitUrl = aCache.getAsString(userId + "portrait");

            if (portraitUrl == null) {
                String spUrl = sp
                        .getString(userId + "portrait", null);

                if (spUrl == null) {
                    new Thread(getPortrait).start();
                } else {

                    LruCacheUtil.loadBitmaps(getActivity()
                            .getApplicationContext(), ivPortrait, spUrl, 2);

                    instance.setPortrait(spUrl);
                    // A hit in sp is copied back into ACache, so the next resume is served by the
                    // first tier.
                    aCache.put(userId + "portrait", spUrl);
                }
            } else {
                // 获取用户图像并显示
                LruCacheUtil.loadBitmaps(getActivity()
                        .getApplicationContext(), ivPortrait, portraitUrl, 2);

                instance.setPortrait(portraitUrl);
            }

            tvPhone.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
            ivPortrait.setVisibility(View.VISIBLE);

            btnLogin.setVisibility(View.GONE);
            btnReg.setVisibility(View.GONE);

            // Rows disabled while logged out do not deliver clicks, so these calls re-enable the
            // listener targets.
            rlMineUnpaid.setEnabled(true);
            rlMinePaid.setEnabled(true);
            rlMineToBeEvaluation.setEnabled(true);
            rlMineOrder.setEnabled(true);
            rlMessage.setEnabled(true);
            rlMineCar.setEnabled(true);
            rlMineCollection.setEnabled(true);
            rlMineAddress.setEnabled(true);
            rlMineFeedback.setEnabled(true);

            tvPhone.setText(phone);

            // An empty or missing nickname falls back to a fixed default label.
            if (Utils.isEmpty(nickName)) {
                tvName.setText("卖呗用户");
            } else {
                tvName.setText(nickName);
            }

        } else {

            // Logged-out branch: hide user info and the badge icons and text, show login and
            // register, and disable every row except settings.
            tvPhone.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
            ivPortrait.setVisibility(View.GONE);

            ivUnpaidRemind.setVisibility(View.GONE);
            ivPaidRemind.setVisibility(View.GONE);
            ivToBeEvaluationRemind.setVisibility(View.GONE);
            tvUnpaidRemind.setVisibility(View.GONE);
            tvPaidRemind.setVisibility(View.GONE);
            tvToBeEvaluationRemind.setVisibility(View.GONE);

            btnLogin.setVisibility(View.VISIBLE);
            btnReg.setVisibility(View.VISIBLE);

            // Disabling the rows keeps logged-out taps from reaching myClickListener, so no order
            // counts or user data are forwarded.
            rlMineUnpaid.setEnabled(false);
            rlMinePaid.setEnabled(false);
            rlMineToBeEvaluation.setEnabled(false);
            rlMineOrder.setEnabled(false);
            rlMessage.setEnabled(false);
            rlMineCar.setEnabled(false);
            rlMineCollection.setEnabled(false);
            rlMineAddress.setEnabled(false);
            rlMineFeedback.setEnabled(false);
        }

    }

    /**
     *
     *
     * 设置订单数据
     *
     */
    private void setOrderData() {

        // 待付款数量
        if (unpaidNum > 0) {
            rlUnpaidRemind.setVisibility(View.VISIBLE);
            ivUnpaidRemind.setVisibility(View.VISIBLE);
            tvUnpaidRemind.setVisibility(View.VISIBLE);

            tvUnpaidRemind.setText(unpaidNum + "");
        } else {
            // The children keep their own visibility; hiding the container is enough to hide them,
            // and a later positive count makes all three visible again.
            rlUnpaidRemind.setVisibility(View.INVISIBLE);
        }

        // 已付款数量
        if (paidNum > 0) {
            rlPaidRemind.setVisibility(View.VISIBLE);
            ivPaidRemind.setVisibility(View.VISIBLE);
            tvPaidRemind.setVisibility(View.VISIBLE);

            tvPaidRemind.setText(paidNum + "");
        } else {
            rlPaidRemind.setVisibility(View.INVISIBLE);
        }

        // 待评价数量
        if (tobeevaluationNum > 0) {

            rlToBeEvaluationRemind.setVisibility(View.VISIBLE);
            ivToBeEvaluationRemind.setVisibility(View.VISIBLE);
            tvToBeEvaluationRemind.setVisibility(View.VISIBLE);

            tvToBeEvaluationRemind.setText(tobeevaluationNum + "");
        } else {
            rlToBeEvaluationRemind.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        // Flushes with the same argument 2 that every loadBitmaps call in this class uses.
        LruCacheUtil.fluchCache(2);
    }

    @Override
    public void onDestroy() {

        // 清除view的背景图cache
        CleanImgCache.cleanRelativeCache(rlMessage);

        // Set before super.onDestroy so any running request thread or queued message sees it and
        // stops.
        isExit = true;

        super.onDestroy();
    }
}
