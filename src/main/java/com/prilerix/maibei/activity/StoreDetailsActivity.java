/*
 * Shows the details of one service store. The Store object passed in the intent supplies the id
 * and distance, a background thread posts a request for the store's details, and myHandler parses
 * the JSON reply on the main thread into fields, the comment list and the views. The shared
 * response field carries the reply from the worker thread to the handler, so each runnable sets it
 * before sending its message. The buttons open route planning with the user and store coordinates,
 * offer to dial the store's number, toggle the introduction, or return the store as a result to
 * the screen named by the "from" extra. onDestroy sets isExit, which getStoreComments checks
 * before it requests another page of comments.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.adapter.StoreCommentAdpater;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.Store;
import com.prilerix.maibei.entity.StoreComment;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.MyListView;
import com.prilerix.maibei.widget.PullToRefreshView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailsActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener {
	private Store store;
	private ImageView ivCover;
	private RelativeLayout rlRoute;
	private RelativeLayout rlCall;
	private MyListView lvComments;
	private ImageView ivArror;
	private Button btnOrder;
	private RelativeLayout rlIntroTitle;
	private RelativeLayout rlIntro;
	private RatingBar rbScore;
	private TextView tvDistance;
	private TextView tvAddress;
	private TextView tvTitle;
	private TextView tvScore;
	private TextView tvIntro;
	private boolean isIntroShowing;
	private ArrayList<StoreComment> commentList;
	private StoreCommentAdpater adpater;
	private CustomProgressDialog dialog;
	/**
	 * Written by the request runnables on their worker thread and read by handleMessage once the
	 * message arrives.
	 */
	private String response;
	/**
	 * Filled from the detail reply's "id" and sent as the id parameter of the comment page
	 * request.
	 */
	private String StoreId;
	private String contactmobi;
	private double loclng;
	private double loclat;
	private double userLat;
	private double userLng;
	/**
	 * Chooses which activity class the order button returns the result to; defaults to 1 when the
	 * extra is absent.
	 */
	private int from;
	/**
	 * Page number sent as "p" by getStoreComments; it starts at 2 while the detail reply's
	 * "evalates" array fills the list first.
	 */
	private int commentPage=2;
	private double distance;
	private boolean isExit;
	private PullToRefreshView mPullToRefreshView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置视图
		setContentView(R.layout.activity_store_detail);
		// The order matters: commentList must exist before initView wraps it in the adapter, and
		// getData must set store before the request thread reads store.getId().
		initParam();
		initView();
		getData();
		getStoreDetail();
	}

	/**
	 * 初始化数据变量
	 */
	private void initParam() {
		commentList = new ArrayList<StoreComment>();
	}

	/**
	 * 初始化视图
	 */
	private void initView() {
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.ptr_store_detail);
		tvTitle = (TextView) findViewById(R.id.tv_store_details_title);
		rlRoute = (RelativeLayout) findViewById(R.id.rl_store_detail_route);
		tvAddress = (TextView) findViewById(R.id.tv_store_details_address);
		tvDistance = (TextView) findViewById(R.id.tv_store_details_distance);
		rlCall = (RelativeLayout) findViewById(R.id.rl_store_detail_call);
		rbScore = (RatingBar) findViewById(R.id.rb_store_detail_score);
		tvScore = (TextView) findViewById(R.id.tv_store_detail_score);
		btnOrder = (Button) findViewById(R.id.btn_store_details_order);
		tvIntro = (TextView) findViewById(R.id.tv_store_details_intro);
		ivCover = (ImageView) findViewById(R.id.iv_store_details_cover);
		rlIntroTitle = (RelativeLayout) findViewById(R.id.rl_store_detail_intro_title);
		rlIntro = (RelativeLayout) findViewById(R.id.rl_store_detail_intro);
		ivArror = (ImageView) findViewById(R.id.iv_store_detail_intro_arror);
		lvComments = (MyListView) findViewById(R.id.lv_store_detail_comments);
		adpater = new StoreCommentAdpater(this, 0, commentList);
		lvComments.setAdapter(adpater);
		rlRoute.setOnClickListener(myClickListener);
		rlCall.setOnClickListener(myClickListener);
		btnOrder.setOnClickListener(myClickListener);
		rlIntroTitle.setOnClickListener(myClickListener);
		mPullToRefreshView.setOnFooterRefreshListener(this);
	}

	/**
	 * 设置数据
	 */
	private void setData(String compname, String address, String intro,
			int rankStar, String cover) {
		tvTitle.setText(compname);
		tvAddress.setText(address);
		// The distance comes from the Store in the intent, not from the detail reply.
		tvDistance.setText(distance + "km");
		tvIntro.setText(intro);
		// Integer division turns rankStar into a whole number before display, for example 85 gives
		// 4 and 99 also gives 4; the text below uses the same value.
		rbScore.setRating(rankStar / 20);
		tvScore.setText(rankStar / 20 + "分");
		// An empty cover address falls back to the bundled default drawable instead of loading
		// through LruCacheUtil.
		if (!Utils.isEmpty(cover)) {
			LruCacheUtil.loadBitmaps(StoreDetailsActivity.this, ivCover, cover,1);
		}else {
			ivCover.setImageDrawable(Utils.getLocalPic(getApplicationContext(),R.drawable.store_default));
		}
		
	}

	/**
	 * 获取传值
	 */
	private void getData() {
		Intent intent = getIntent();
		// Requires the intent to carry extras with a "store" entry; the coordinates below default
		// to 0 when absent.
		store = (Store) intent.getExtras().get("store");
		from = intent.getIntExtra("from", 1);
		userLat = intent.getDoubleExtra("userLat", 0);
		userLng = intent.getDoubleExtra("userLng", 0);
		distance = store.getDistance();
	}
	
	/**
	 * 获取服务门店详情
	 */
	private void getStoreDetail(){
		// Without a network connection no dialog is shown, no request is made, and the views keep
		// their layout defaults.
		if (NetUtil.netInfo(getApplicationContext())) {
			dialog = CustomProgressDialog.show(this, "正在获取服务门店详情...", false, null);
			new Thread(getStoreDetail).start();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by getStoreDetail after it has stored the reply in response.
			case 291:
				try {
					JSONObject json = new JSONObject(response);
					// errcode arrives as a string; 0 means the data is parsed, any other value is
					// passed to NetUtil.showNetStatus.
					int err = Integer.parseInt(json.getString("errcode"));
					switch (err) {
					case 0:
						String temp = json.getString("data");
						// An empty data string leaves the views unset, but the adapter is still
						// notified and the dialog dismissed.
						if (!Utils.isEmpty(temp)) {
							JSONObject dataJson = new JSONObject(temp);
							StoreId=dataJson.getString("id");
							contactmobi=dataJson.getString("contactmobi");
							loclng=dataJson.getDouble("loclng");
							loclat=dataJson.getDouble("loclat");
							String compname=dataJson.getString("compname");
							String address=dataJson.getString("address");
							int rankStar=dataJson.getInt("rankstar");
							String intro=dataJson.getString("intro");
							String cover=dataJson.getString("cover");
							// Writing address and phone back into store means the Store returned
							// by the order button carries the values from the reply.
							store.setAddress(address);
							store.setPhone(contactmobi);
							// Comments are parsed only when "evalates" is a JSON array; any other
							// value type is skipped.
							if (dataJson.get("evalates") instanceof JSONArray) {
								JSONArray array = dataJson.getJSONArray("evalates");
								if (array != null && array.length() > 0) {
									int len=array.length();
									for (int i = 0; i < len; i++) {
										addComments(array.getJSONObject(i),new StoreComment());
									}
								}
							}
							setData(compname, address, intro, rankStar, cover);
						}
						adpater.notifyDataSetChanged();
						Utils.dialogDismiss(dialog);
						break;
					default:
						NetUtil.showNetStatus(StoreDetailsActivity.this, err);
						Utils.dialogDismiss(dialog);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Utils.dialogDismiss(dialog);
					NetUtil.showNetStatus(StoreDetailsActivity.this, -3);
				}
				break;
			}
		}
	};

	Runnable getStoreDetail = new Runnable() {
		@Override
		public void run() {
			// Runs on a worker thread; the Handler was created on the main thread, so message 291
			// is handled there, where views may be updated.
			ArrayList<Param> paramList = new ArrayList<Param>();
			Param param1 = new Param("key", "4003");
			Param param2 = new Param("id", store.getId()+"");
			paramList.add(param1);
			paramList.add(param2);
			HttpService http = HttpService.getInstance();
			response = http.httpPost("http://api.shop.example/mob/", paramList);
			myHandler.sendEmptyMessage(291);
		}
	};

	// 按钮点击监听器
	android.view.View.OnClickListener myClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_store_detail_route:// 路线规划
				// Route planning opens only with a network connection and uses the store
				// coordinates from the detail reply, which stay 0 until that reply is parsed.
				if (NetUtil.netInfo(getApplicationContext())) {
					Intent routeIntent = new Intent(StoreDetailsActivity.this,
							RoutePlanActivity.class);
					routeIntent.putExtra("userLat", userLat);
					routeIntent.putExtra("userLng", userLng);
					routeIntent.putExtra("storeLat", loclat);
					routeIntent.putExtra("storeLng", loclng);
					startActivity(routeIntent);
				}
				break;
			case R.id.rl_store_detail_call:// 拨打电话
				// Asks for confirmation first; the positive button opens the dialer with
				// contactmobi.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						StoreDetailsActivity.this).setTitle("提示").setMessage(
						"是否要拨打服务门店的电话？");
				setPositiveButton(builder);
				setNegativeButton(builder).create().show();
				break;
			case R.id.btn_store_details_order:// 确认选址
				Intent intent = null;
				// from selects the receiving activity: 1 StoreListActivity, 2 SearchStoreActivity,
				// 3 SelectStoreActivity.
				if (from == 2) {
					intent = new Intent(StoreDetailsActivity.this,
							SearchStoreActivity.class);
				} else if (from == 1) {
					intent = new Intent(StoreDetailsActivity.this,
							StoreListActivity.class);
				}else if (from == 3) {
					intent = new Intent(StoreDetailsActivity.this,
							SelectStoreActivity.class);
				} 
				Bundle bundle = new Bundle();
				bundle.putSerializable("store", store);
				intent.putExtras(bundle);
				// setResult must come before finish so the caller receives result code 2 with the
				// serialized store.
				StoreDetailsActivity.this.setResult(2, intent);
				StoreDetailsActivity.this.finish();
				break;
			case R.id.rl_store_detail_intro_title:// 服务门店介绍
				// isIntroShowing tracks the toggle: the first tap shows the introduction with the
				// down arrow, the next hides it with the right arrow.
				if (!isIntroShowing) {
					rlIntro.setVisibility(View.VISIBLE);
					ivArror.setImageResource(R.drawable.down_arror);
					isIntroShowing = true;
				} else {
					rlIntro.setVisibility(View.GONE);
					ivArror.setImageResource(R.drawable.right_arror);
					isIntroShowing = false;
				}
				break;
			}
		}
	};

	Runnable getStoreComments = new Runnable() {
		@Override
		public void run() {
			// Skips the request after onDestroy has set isExit.
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "1018");
				Param param2 = new Param("id", StoreId);
				Param param3 = new Param("p", commentPage+"");
				paramList.add(param1);
				paramList.add(param2);
				paramList.add(param3);
				HttpService http = HttpService.getInstance();
				response = http.httpPost("http://api.shop.example/mob/", paramList);
				// The reply is left in response and signalled with message 293.
				myHandler.sendEmptyMessage(293);
			}
		}
	};
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Only ends the footer refresh animation; the shown code starts no comment request here.
		mPullToRefreshView.onFooterRefreshComplete();
	}
	
	/**
	 * 添加评论
	 * @param data
	 * @param comment
	 * @throws JSONException
	 */
	private void addComments(JSONObject data, StoreComment comment) throws JSONException {
		// A null data object or comment adds nothing; a missing JSON key throws JSONException to
		// the caller instead.
		if (data!=null&&comment!=null) {
			comment.setShopId(data.getInt("shopid"));
			comment.setUserId(data.getInt("userid"));
			comment.setCommentTime((data.getString("comtime")));
			comment.setEnvironStar(data.getInt("environstar"));
			comment.setEnvironStar(data.getInt("environstar"));
			comment.setComment(data.getString("comment"));
			comment.setUserName(data.getString("username"));
			comment.setPortrait(data.getString("portrait"));
			comment.setPhone(data.getString("mobile"));
			// Appends to the list backing the adapter; the caller calls notifyDataSetChanged after
			// the loop.
			commentList.add(comment);
		}
	}

	private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder) {
		return builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// ACTION_DIAL opens the dialer with the number filled in and leaves placing the
				// call to the user.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:" + contactmobi));
				startActivity(intent);
			}
		});
	}

	private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder) {
		return builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// isExit is set before the dialog is dismissed so a comment request thread that starts
		// afterwards skips its request.
		isExit=true;
		Utils.dialogDismiss(dialog);
		super.onDestroy();
	}
}
