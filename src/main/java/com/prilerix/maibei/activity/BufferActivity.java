/*
 * Shows a splash image and then opens MainActivity. onStart records the start time, shows a
 * picture URL from the cached JSON if there is one, or else fetches it on a background thread. A
 * second thread sends a tick to myHandler every second. On the main thread, myHandler caches and
 * loads the server reply, falls back to the local drawable after 4 seconds and moves on after 6
 * seconds. The flag isExit stops both threads, and the two picture flags make sure only one image
 * source wins.
 */
package com.prilerix.maibei.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;
import com.prilerix.maibei.entity.Param;
import com.prilerix.maibei.util.ACache;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.HttpService;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该界面功能：
 * 1.显示启动页。
 * 2.优先显示服务器返回的图片，若服务器请求失败或超时未加载，则显示本地图片。
 */
public class BufferActivity extends BaseActivity {

	private ImageView ivBuffer;
	private String response;
	private String picUrl;
	/**
	 * The countdown thread writes endTime before each tick, and myHandler subtracts startTime from
	 * it on the main thread.
	 */
	private long startTime, endTime;
	private long interval = 0;
	/**
	 * Both background loops check this flag; it is cleared in initParam and set when leaving for
	 * MainActivity or in onStop.
	 */
	private boolean isExit;
	private ACache aCache;
	/**
	 * Once either picture flag is true, the 4-second fallback no longer replaces the image.
	 */
	private boolean isLocalPicLoaded;
	private boolean isPicFromServer = false;

	@Override
	protected void onStart() {
		super.onStart();
		// The layout and all state are rebuilt in onStart, so each return to the foreground
		// restarts the 6-second count from a new startTime.
		setContentView(R.layout.activity_buffer);

		initParam();
		initView();
		getPicUrl();
		new Thread(countdown).start();
	}

	private void initParam() {
		aCache = ACache.get(getApplicationContext(), "json");
		startTime = System.currentTimeMillis();
		isExit = false;
	}

	private void initView() {
		ivBuffer = (ImageView) findViewById(R.id.iv_buffer);
	}

	private void getPicUrl() {
		isPicFromServer = false;
		// A hit here is the reply that myHandler stored under bufferJson on an earlier run, and it
		// skips the network request entirely.
		JSONObject cacheJson = aCache.getAsJSONObject("bufferJson");
		if (cacheJson == null) {
			new Thread(getBufferPic).start();
		} else {
			try {
				loadPic(cacheJson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Needs data.img in the reply; a missing key raises JSONException, which the callers catch and
	 * print.
	 */
	private void loadPic(JSONObject json) throws JSONException {
		if (json != null) {
			JSONObject jsonObject = json.getJSONObject("data");
			if (jsonObject != null) {
				picUrl = jsonObject.getString("img");
				// Skipped once the local drawable is showing, so a late server reply never
				// replaces the fallback.
				if (!isLocalPicLoaded && !Utils.isEmpty(picUrl)) {
					LruCacheUtil.loadBitmaps(this, ivBuffer, picUrl, 1);
					isPicFromServer = true;
				}
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 291：服务器请求完成
			case 291:
				try {
					if (!Utils.isEmpty(response)) {
						JSONObject json = new JSONObject(response);
						int err = Integer.parseInt(json.getString("errcode"));
						switch (err) {
						case 0:
							if (aCache != null) {
								// Stored with lifetime 7200 so later launches read it in getPicUrl
								// instead of requesting again.
								aCache.put("bufferJson", json, 7200);
							}
							loadPic(json);
							break;

						// Any nonzero errcode shows the local drawable at once instead of waiting
						// for the 4-second tick; an empty response does nothing here and is left
						// to the tick.
						default:
							if (!isLocalPicLoaded) {
								isPicFromServer = false;
								isLocalPicLoaded = true;
								ivBuffer.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.buffer));
							}
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			// 292：倒计时，4秒后显示本地图片，6秒后进入主页
			case 292:
				// Ticks arrive about every 1000 ms, so for example elapsed 4003 ms shows the local
				// picture and elapsed 6005 ms opens MainActivity.
				interval = endTime - startTime;
				if (!isLocalPicLoaded && !isPicFromServer) {
					if (interval >= 4000L) {
						isPicFromServer = false;
						isLocalPicLoaded = true;
						ivBuffer.setImageDrawable(Utils.getLocalPic(getApplicationContext(), R.drawable.buffer));
					}
				}
				if (interval >= 6000L) {
					// Set before starting MainActivity so the countdown loop ends and no further
					// ticks follow finish().
					isExit = true;
					Intent intent = new Intent(BufferActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			}
		}
	};

	Runnable getBufferPic = new Runnable() {

		@Override
		public void run() {
			if (!isExit) {
				ArrayList<Param> paramList = new ArrayList<Param>();
				Param param1 = new Param("key", "1000");
				paramList.add(param1);

				HttpService service = HttpService.getInstance();
				response = service.httpPost("http://api.example/mob/", paramList);
				// Posted even when the request failed; myHandler ignores an empty response.
				myHandler.sendEmptyMessage(291);
			}
		}
	};

	Runnable countdown = new Runnable() {

		@Override
		public void run() {
			while (!isExit) {
				endTime = System.currentTimeMillis();

				try {
					myHandler.sendEmptyMessage(292);
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onStop() {
		super.onStop();

		// Releases the server bitmap cache and the URL's entry, or, when no URL was read, clears
		// the ImageView's drawable.
		if (isPicFromServer) {
			LruCacheUtil.fluchCache(1);
		}
		if (picUrl != null) {
			LruCacheUtil.removeImageCache(picUrl);
		} else {
			CleanImgCache.cleanImageViewCache(ivBuffer);
		}
		isExit = true;

		myHandler.removeCallbacks(countdown);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
