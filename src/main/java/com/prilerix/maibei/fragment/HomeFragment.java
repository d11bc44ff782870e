/*
 * Shows the home tab: a self-advancing banner pager of slide images, a column of product block
 * images, and a shortcut to another tab. Home content JSON comes from a cache entry or is fetched
 * on a worker thread. Replies come back to myHandler as message 292 (home content) or 291 (the
 * user's cars), which update views on the main thread. Tapping a product image needs a login, then
 * finds the user's car in the local table car_usercar, downloading and storing the car list first
 * while the per-user "isFirstCar" preference is still true. The isExit flag set in onDestroy makes
 * pending runnables and late handler messages return without touching views.
 */
package com.prilerix.maibei.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.AddBrandActivity;
import com.prilerix.maibei.activity.LoginActivity;
import com.prilerix.maibei.activity.MainActivity;
import com.prilerix.maibei.activity.ProductDetailActivity;
import com.prilerix.maibei.adapter.HomeViewPagerAdapter;
import com.prilerix.maibei.db.DbOpenHelper;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.entity.Product;
import com.prilerix.maibei.util.ACache;
import com.prilerix.maibei.util.BDLocation;
import com.prilerix.maibei.util.CustomProgressDialog;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.MyApplication;
import com.prilerix.maibei.util.MyOnTouchListener;
import com.prilerix.maibei.util.NetUtil;
import com.prilerix.maibei.util.UpdateUtil;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.MyViewPager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页界面
 */
public class HomeFragment extends Fragment {
	/**
	 * Serves two purposes: the auto-scroll delay in milliseconds, and the bound past which
	 * viewpagerRunnable resets currentItem to 0.
	 */
	private static final int TIME = 3000;
	/**
	 * 图包页ViewPager
	 */
	private MyViewPager vpHome;
	/**
	 * 存放首页产品模块图片
	 */
	private LinearLayout llProduct;
	/**
	 * 加载动画
	 */
	private ProgressBar progressBar;
	private TextView tvLoading;
	private TextView tvTryAgain;
	private ImageView ivClub;
	/**
	 * 图包viewpager广告位指示空间
	 */
	private ImageView[] indicator_imgs;
	/**
	 * Saved in onCreateView; initPic and initIndicator use it later, so it must be set before
	 * initPic runs.
	 */
	private View view;
	private LayoutInflater inflater;
	/**
	 * 图包viewpager
	 */
	private ArrayList<Product> productList;
	private Runnable viewpagerRunnable;
	/**
	 * Page index the auto-scroll runnable shows next; onPageSelected also writes it. It can exceed
	 * the slide count, so the indicator takes it modulo productList.size().
	 */
	private int currentItem = 0;
	/**
	 * 百度地图定位工具
	 */
	private LocationClient mLocationClient = null;
	/**
	 * 缓存工具
	 */
	private ACache aCache;
	/**
	 * Holds the full server response until setProductData replaces it with that response's "data"
	 * object.
	 */
	private JSONObject picJson;
	private JSONObject carJson;
	/**
	 * 是否成功加载
	 */
	private boolean isPicDownloaded = false;
	/**
	 * Written by a worker thread before the matching message is sent; the handler reads it on the
	 * main thread.
	 */
	private String picResponse;
	private String carResponse;
	/**
	 * 升级工具
	 */
	private UpdateUtil updateVersionService;
	private DbOpenHelper helper;
	private SQLiteDatabase db;
	/**
	 * Shared by getCarFromDB and insertToDB; each rawQuery replaces the previous cursor.
	 */
	private Cursor cs;
	/**
	 * Set by getCarFromDB and read by toNextPage, so a lookup must come before each navigation.
	 */
	private String carName;
	private String userId;
	private SharedPreferences sp;
	private CustomProgressDialog dialog;
	/**
	 * Set in onDestroy. Runnables and handleMessage check it so no work reaches a destroyed
	 * fragment.
	 */
	private boolean isExit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is already available in onCreate, which initParam needs for the context,
		// database and shared location client.
		initParam();
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_tab_home, null);
		this.inflater = inflater;
		initView();
		// Runs after initView because both of its branches touch the retry text and loading views.
		getData();
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refreshed on every start, so a login made on another screen is seen by checkCarDetail,
		// which keys the preference flag and car queries on it.
		userId = MyApplication.getInstance().getLoginUserId();
	}

	/**
	 * 初始化数据
	 */
	private void initParam() {
		sp = Utils.getSP(getActivity().getApplicationContext());
		helper = DbOpenHelper.getInstance(getActivity().getApplicationContext());
		// Kept open for the fragment's lifetime; getCarFromDB and insertToDB query it on the main
		// thread.
		db = helper.getWritableDatabase();
		aCache = ACache.get(getActivity().getApplicationContext(), "json");
		mLocationClient = ((MyApplication) getActivity().getApplication()).mLocationClient;
		productList = new ArrayList<Product>();
		String flag = aCache.getAsString("isUpdated");
		// The update check runs only when the cache has no "true" flag (set by UpdateUtil) and a
		// network is present. It is delayed 1 s, and location starts after 2 s.
		if (!"true".equals(flag)) {
			if (NetUtil.netInfo(getActivity().getApplicationContext())) {
				myHandler.postDelayed(update, 1000);
			}
		}
		// Location start is scheduled whether or not the update check is.
		myHandler.postDelayed(location, 2000);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		llProduct = (LinearLayout) view.findViewById(R.id.ll_home_product);
		vpHome = (MyViewPager) view.findViewById(R.id.vp_item_home);
		ivClub = (ImageView) view.findViewById(R.id.iv_home_club);
		progressBar = (ProgressBar) view.findViewById(R.id.pb_home);
		tvLoading = (TextView) view.findViewById(R.id.tv_home_loading);
		tvTryAgain = (TextView) view.findViewById(R.id.tv_home_tryagain);
		ivClub.setOnClickListener(myClickListener);
		tvTryAgain.setOnClickListener(myClickListener);
	}

	/**
	 * 获取内容
	 */
	private void getData() {
		// A null result means no usable cached copy. Message 292 stores a fresh copy with a 3600
		// lifetime argument.
		picJson = aCache.getAsJSONObject("homePicJson");
		if (picJson == null) {
			if (NetUtil.netInfo(getActivity().getApplicationContext())) {
				getDataFromServer();
			} else {
				// Offline with no cache, only the retry text is shown; tapping it calls
				// getDataFromServer.
				tvTryAgain.setVisibility(View.VISIBLE);
			}
		} else {
			setProductData();
		}
	}

	/**
	 * 从网络获取内容
	 */
	private void getDataFromServer() {
		tvTryAgain.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		tvLoading.setVisibility(View.VISIBLE);
		new Thread(getDataFromServer).start();
	}

	/**
	 * Runs on a worker thread and always sends 292. An empty reply is treated by the handler as a
	 * failure and shows the retry text.
	 */
	Runnable getDataFromServer = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "3001");
				paramList.add(param1);
				HttpService http = HttpService.getInstance();
				// httpPost blocks this thread; the reply goes into a field rather than the
				// message, so the handler reads picResponse.
				picResponse = http.httpPost("http://server.example/mob/", paramList);
				myHandler.sendEmptyMessage(292);
			}
		}
	};

	/**
	 * Copies one car record into car_usercar. A missing key makes getString throw, which ends the
	 * loop in message 291 and lands in its catch branch. The local userId from the record, not the
	 * field, is stored.
	 */
	private void fillData(JSONObject json) throws JSONException {
		if (json != null) {
			String id = json.getString("id");
			String userId = json.getString("userid");
			String bid = json.getString("bid");
			String sid = json.getString("sid");
			String spid = json.getString("spid");
			String isdef = json.getString("isdef");
			String addtime = json.getString("addtime");
			insertToDB(id, userId, bid, sid, spid, isdef, addtime);
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	private void setProductData() {
		// Cleared before refilling so a retry does not append the same slides twice.
		if (productList != null) {
			productList.clear();
		}
		ivClub.setImageDrawable(Utils.getLocalPic(getActivity().getApplicationContext(), R.drawable.forward));
		try {
			// picJson must be the full response with a "data" key here; after this line it holds
			// only that inner object.
			picJson = picJson.getJSONObject("data");
			JSONArray advArray = picJson.getJSONArray("slide");
			int i = 0;
			int len = advArray.length();
			// For each slide, "url" becomes the product id and "img" the image URL that the pager
			// adapter receives.
			for (; i < len; i++) {
				JSONObject jsonObject = advArray.getJSONObject(i);
				Product product = new Product();
				String imgId = jsonObject.getString("url");
				String imgUrl = jsonObject.getString("img");
				product.setUrl(imgUrl);
				product.setId(imgId);
				productList.add(product);
			}
			JSONArray productArray = picJson.getJSONArray("block");
			i = 0;
			len = productArray.length();
			for (; i < len; i++) {
				JSONObject temp = productArray.getJSONObject(i);
				addView(temp);
			}
			// Posted rather than run directly, so the pager is built after this method returns.
			// isPicDownloaded becomes true only when both arrays parse without an exception.
			myHandler.post(initPic);
			isPicDownloaded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one full-width block image, loaded asynchronously through LruCacheUtil in group 1,
	 * the group onStop flushes. Taps do nothing while offline.
	 */
	private void addView(JSONObject json) {
		if (json != null) {
			try {
				final String imgId = json.getString("url");
				String imgUrl = json.getString("img");
				ImageView iv = new ImageView(getActivity());
				LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				layoutParam.setMargins(0, 0, 0, 0);
				iv.setLayoutParams(layoutParam);
				iv.setAdjustViewBounds(true);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Caps height at 500 dp converted to pixels, e.g. 1000 px at a density of 2.
				iv.setMaxHeight(Utils.dp2px(getActivity(), 500.0F));
				LruCacheUtil.loadBitmaps(getActivity(), iv, imgUrl, 1);
				iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (NetUtil.netInfo(getActivity().getApplicationContext())) {
							checkCarDetail(imgId);
						}
					}
				});
				llProduct.addView(iv);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds one dot per slide and focuses the first. indicator_imgs must already be sized to
	 * productList, which initPic does just before calling this.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void initIndicator() {
		View v = view.findViewById(R.id.ll_home_point);
		for (int i = 0; i < productList.size(); i++) {
			ImageView imgView = new ImageView(getActivity());
			// These sizes are raw pixels: a 10x10 dot with 7 px side and 10 px top and bottom
			// margins.
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(10, 10);
			params_linear.setMargins(7, 10, 7, 10);
			imgView.setLayoutParams(params_linear);
			indicator_imgs[i] = imgView;
			if (i == 0) {
				indicator_imgs[i].setBackgroundDrawable(Utils.getLocalPic(getActivity().getApplicationContext(),
						R.drawable.indicator_focused));
			} else {
				indicator_imgs[i].setBackgroundDrawable(Utils.getLocalPic(getActivity().getApplicationContext(),
						R.drawable.indicator));
			}
			((ViewGroup) v).addView(indicator_imgs[i]);
		}
	}

	@SuppressWarnings("deprecation")
	ViewPager.OnPageChangeListener myPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageSelected(int arg0) {
			currentItem = arg0;
			for (int i = 0; i < indicator_imgs.length; i++) {
				indicator_imgs[i].setBackgroundDrawable(Utils.getLocalPic(getActivity().getApplicationContext(),
						R.drawable.indicator));
			}
			indicator_imgs[currentItem % productList.size()].setBackgroundDrawable(Utils.getLocalPic(getActivity()
					.getApplicationContext(), R.drawable.indicator_focused));
		}
	};

	@SuppressWarnings("deprecation")
	protected void initRunnable() {
		viewpagerRunnable = new Runnable() {
			@Override
			public void run() {
				if (!isExit) {
					if (currentItem > TIME) {
						currentItem = 0;
					}
					vpHome.setCurrentItem(currentItem++);
					myHandler.postDelayed(viewpagerRunnable, TIME);
				}
			}
		};
		// Posted, not run: initRunnable is called from initPic before setAdapter, so the first
		// setCurrentItem runs only after initPic has set the adapter.
		myHandler.post(viewpagerRunnable);
	}

	/**
	 * The indicator array is allocated before initIndicator fills it. One item_home_viewpager view
	 * is inflated per slide and given to the adapter along with productList.
	 */
	Runnable initPic = new Runnable() {
		@SuppressLint("InflateParams")
		@Override
		public void run() {
			if (!isExit) {
				indicator_imgs = new ImageView[productList.size()];
				vpHome.setOnPageChangeListener(myPageChangeListener);
				vpHome.setOnTouchListener(new MyOnTouchListener(vpHome));
				initRunnable();
				initIndicator();
				ArrayList<View> viewPagerList = new ArrayList<View>();
				for (int i = 0; i < productList.size(); i++) {
					View viewPagerItem = inflater.inflate(R.layout.item_home_viewpager, null);
					viewPagerList.add(viewPagerItem);
				}
				HomeViewPagerAdapter viewPagerAdapter = new HomeViewPagerAdapter(getActivity(), viewPagerList, productList,
						vpHome);
				vpHome.setAdapter(viewPagerAdapter);
			}
		}
	};

	/**
	 * Configures the application's shared location client through BDLocation and starts it;
	 * onDestroy stops it.
	 */
	Runnable location = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				BDLocation location = new BDLocation(getActivity().getApplicationContext(), mLocationClient);
				location.InitLocation();
				mLocationClient.start();
			}
		}
	};

	Runnable update = new Runnable() {
		@Override
		public void run() {
			if (!isExit) {
				// Runs on the main thread one second after initParam, only when the cache lacks
				// the "true" update flag and a network is present.
				updateVersionService = new UpdateUtil("http://server.example/version.xml", getActivity());
				updateVersionService.checkUpdate(0, null);
			}
		}
	};

	/**
	 * Created while the fragment is being constructed on the main thread, so handleMessage runs
	 * there and may change views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A reply that arrives after onDestroy is dropped: the fragment has no activity then.
			if (isExit) {
				return;
			}
			switch (msg.what) {
			// Result of checkCarDetail's download. Errcode 0 with data stores each record and then
			// looks up a car; errcode 0 without data, and 1051, prompt the user to add a car. Each
			// branch dismisses the progress dialog.
			case 291:
				try {
					if (!Utils.isEmpty(carResponse)) {
						carJson = new JSONObject(carResponse);
						int err = Integer.parseInt(carJson.getString("errcode"));
						switch (err) {
						case 0:
							String data = carJson.getString("data");
							if (!Utils.isEmpty(data)) {
								JSONArray carArray = carJson.getJSONArray("data");
								if ((carArray != null) && (carArray.length() > 0)) {
									int i = 0;
									int len = carArray.length();
									for (; i < len; i++) {
										JSONObject json = carArray.getJSONObject(i);
										fillData(json);
									}
									int modelId = getCarFromDB();
									if (modelId != -1) {
										// productId travels in msg.obj from the thread started by
										// checkCarDetail.
										String productId = (String) msg.obj;
										toNextPage(modelId, productId);
									} else {
										showAddCarDialog();
									}
								}
							} else {
								showAddCarDialog();
							}
							// Set false after this reply, so later taps read the local table
							// instead of downloading again.
							sp.edit().putBoolean(userId + "isFirstCar", false).commit();
							Utils.dialogDismiss(dialog);
							break;
						case 1051:
							sp.edit().putBoolean(userId + "isFirstCar", false).commit();
							Utils.dialogDismiss(dialog);
							showAddCarDialog();
							break;
						default:
							NetUtil.showNetStatus(getActivity(), err);
							Utils.dialogDismiss(dialog);
							break;
						}
					} else {
						// -3 is passed for an empty reply, and also for unparseable JSON in the
						// catch below.
						NetUtil.showNetStatus(getActivity(), -3);
						Utils.dialogDismiss(dialog);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					NetUtil.showNetStatus(getActivity(), -3);
					Utils.dialogDismiss(dialog);
				}
				break;
			// Errcode 0 replaces the cached copy and builds the views. -1, -2 and -3 show the
			// retry text; other codes only show a status message. The spinner is hidden on every
			// path.
			case 292:
				try {
					if (!Utils.isEmpty(picResponse)) {
						picJson = new JSONObject(picResponse);
						int errcode = Integer.parseInt(picJson.getString("errcode"));
						switch (errcode) {
						case -1:
						case -2:
						case -3:
							isPicDownloaded = false;
							tvTryAgain.setVisibility(View.VISIBLE);
							break;
						case 0:
							aCache.remove("homePicJson");
							aCache.put("homePicJson", picJson, 3600);
							setProductData();
							break;
						default:
							isPicDownloaded = false;
							NetUtil.showNetStatus(getActivity(), errcode);
							break;
						}
						progressBar.setVisibility(View.GONE);
						tvLoading.setVisibility(View.GONE);
					} else {
						tvTryAgain.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						tvLoading.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					tvTryAgain.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					tvLoading.setVisibility(View.GONE);
				}
				break;
			}
		};
	};

	/**
	 * 查找所有用户车辆
	 * @param productId 产品id
	 */
	private void checkCarDetail(final String productId) {
		boolean isLogin = Utils.isLogin();
		if (isLogin) {
			// The key is userId followed by "isFirstCar", so each user has their own flag; user
			// "42" uses "42isFirstCar".
			boolean isFirstCar = sp.getBoolean(userId + "isFirstCar", true);
			if (isFirstCar) {
				// Dismissed by message 291 or by onDestroy.
				dialog = CustomProgressDialog.show(getActivity(), "正在加载...", false, null);
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (!isExit) {
							ArrayList<Param> paramList = new ArrayList<Param>();
							Param param1 = new Param("key", "1009");
							Param param2 = new Param("userid", userId);
							paramList.add(param1);
							paramList.add(param2);
							HttpService service = HttpService.getInstance();
							carResponse = service.httpPost("http://server.example/mob/", paramList);
							Message msg = new Message();
							msg.what = 291;
							msg.obj = productId;
							myHandler.sendMessage(msg);
						}
					}
				}).start();
			} else {
				int modelId = getCarFromDB();
				if (modelId != -1) {
					toNextPage(modelId, productId);
				} else {
					showAddCarDialog();
				}
			}
		} else {
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 跳转到产品详情页面
	 * @param modelId 车型id
	 * @param productId 产品id
	 */
	private void toNextPage(int modelId, String productId) {
		// 跳转到二级页面
		Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
		// carName comes from the most recent getCarFromDB call.
		intent.putExtra("productId", productId);
		intent.putExtra("modelId", modelId);
		intent.putExtra("carName", carName);
		startActivity(intent);
	}

	/**
	 * 显示提示添加车辆对话框
	 */
	private void showAddCarDialog() {
		// The positive button opens AddBrandActivity; the negative one only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("提醒");
		builder.setMessage("您还没有添加过爱车，请添加");
		builder.setPositiveButton("添加", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), AddBrandActivity.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("暂不添加", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	/**
	 * 从数据库获取当前选中车辆，没有车辆时返回-1
	 */
	private int getCarFromDB() {
		// Returns -1 when the user has no rows. Otherwise it takes the first row, then prefers a
		// row with state = 1 if one exists. Columns are read by position (5 model id, 7 name) from
		// select *, so the table's column order matters. Stored names use "___" separators, so
		// "A___B___C" becomes "A B C".
		int modelId = -1;
		cs = db.rawQuery("select * from car_usercar where userid = ?", new String[] { userId });
		if (cs.moveToNext()) {
			modelId = cs.getInt(5);
			carName = cs.getString(7);
			carName = carName.replace("___", " ");
			// Overwrites the first row's values only when a state = 1 row exists; otherwise those
			// values stand.
			cs = db.rawQuery("select * from car_usercar where userid = ? and state = 1", new String[] { userId });
			if (cs.moveToNext()) {
				modelId = cs.getInt(5);
				carName = cs.getString(7);
				carName = carName.replace("___", " ");
			} else {
				cs.close();
			}
		} else {
			cs.close();
		}
		return modelId;
	}

	/**
	 * 查出品牌、车系、车型名称后把用户车辆存入本地数据库
	 */
	private void insertToDB(String id, String userId, String bid, String sid, String spid, String isdef, String addTime) {
		// Each lookup keeps the name from its last matching row. An id with no match leaves null,
		// which string concatenation writes as "null".
		String brandName = null;
		String modelName = null;
		String seriesName = null;
		cs = db.rawQuery("select * from car_series where id = ?", new String[] { sid });
		while (cs.moveToNext()) {
			seriesName = cs.getString(1);
		}
		cs = db.rawQuery("select * from car_brand where id = ?", new String[] { bid });
		while (cs.moveToNext()) {
			brandName = cs.getString(3);
		}
		cs = db.rawQuery("select * from car_model where id = ?", new String[] { spid });
		while (cs.moveToNext()) {
			modelName = cs.getString(1);
		}
		cs.close();
		// isdef goes into the state column that getCarFromDB checks for 1. The three names are
		// joined with "___", which getCarFromDB turns into spaces.
		db.execSQL("insert into `car_usercar` (userid,bid,sid,spid,state,carname,addtime) values (?,?,?,?,?,?,?)",
				new String[] { userId, bid, sid, spid, isdef, brandName + "___" + seriesName + "___" + modelName, addTime });
	}

	View.OnClickListener myClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Switches MainActivity to tab index 1 without animation, after resetting the other
			// tab icons and setting that tab's icon alpha to full.
			case R.id.iv_home_club:
				((MainActivity)getActivity()).resetOtherTabs();
				((MainActivity)getActivity()).two.setIconAlpha(1.0f);
				((MainActivity)getActivity()).mViewPager.setCurrentItem(1,false);
				break;
			case R.id.tv_home_tryagain:
				// Refetches from the server, hiding the retry text and showing the spinner.
				getDataFromServer();
				break;
			}
		}
	};

	@Override
	public void onStop() {
		// Flushes image cache group 1 only after home content has been loaded.
		if (isPicDownloaded) {
			LruCacheUtil.fluchCache(1);
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Set first so runnables already queued and replies from worker threads still running
		// return without acting.
		isExit = true;
		Utils.dialogDismiss(dialog);
		LruCacheUtil.cancelAllTasks();
		mLocationClient.stop();
		// Removes pending posts from the handler. Worker threads keep running, but their messages
		// are ignored because isExit is set.
		myHandler.removeCallbacks(viewpagerRunnable);
		myHandler.removeCallbacks(update);
		myHandler.removeCallbacks(location);
		myHandler.removeCallbacks(initPic);
		super.onDestroy();
	};
}
