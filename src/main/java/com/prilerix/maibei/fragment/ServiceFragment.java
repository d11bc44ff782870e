/*
 * Shows six draggable icons over a background picture, each tied to its own activity. One shared
 * touch listener moves an icon with the finger and keeps it inside the screen width and the upper
 * four fifths of the display height. Every finger lift on an icon goes to doubleClick, which shows
 * a tip dialog once, stored as "isFirst" in SharedPreferences. It then opens the icon's activity
 * only if this is the second lift on that icon within 600 ms. Pictures are loaded in onStart and
 * cleared in onStop.
 */
package com.prilerix.maibei.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prilerix.maibei.R;
import com.prilerix.maibei.activity.Article1Activity;
import com.prilerix.maibei.activity.Article2Activity;
import com.prilerix.maibei.activity.Article3Activity;
import com.prilerix.maibei.activity.Article4Activity;
import com.prilerix.maibei.activity.ChatActivity;
import com.prilerix.maibei.activity.ClubActivity;
import com.prilerix.maibei.util.CleanImgCache;
import com.prilerix.maibei.util.Utils;
import com.prilerix.maibei.widget.HomeIocView;

import java.util.Timer;
import java.util.TimerTask;

public class ServiceFragment extends Fragment{
	
	private View view;
	private LinearLayout llBackground;
	private HomeIocView ivArticle1,ivArticle2,ivArticle3,ivArticle4,ivChat,ivClub;

	/**
	 * Kept as a field so the close button's listener can dismiss the dialog it belongs to.
	 */
	private Dialog dialog;//小提示框（供参考）
	
	private SharedPreferences sp;
	/**
	 * One flag for each flag value 1 to 6; true means a first lift on that icon happened less than
	 * 600 ms ago. Being static, the flags are shared by every instance of this fragment, and Timer
	 * threads reset them.
	 */
	private static boolean isExit1 = false;//防误操作标识组
	private static boolean isExit2 = false;
	private static boolean isExit3 = false;
	private static boolean isExit4 = false;
	private static boolean isExit5 = false;
	private static boolean isExit6 = false;
	
	/**
	 * Drag bounds set by MyTouch and read by the touch listener.
	 */
	private int screenWidth;
	private int screenHeight;
	
	//按钮移动触摸监听类
	private OnTouchListener movingEventListener = new OnTouchListener() { 
		// One listener serves all six icons, so these hold the raw screen position of the last
		// event, whichever icon it came from.
		int lastX,lastY;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					// Raw screen coordinates are used, so the icon's own movement does not shift
					// the reference point; e.g. lastX 100 and rawX 112 give moveX 12, moving left
					// 50 to 62.
					int moveX = (int) event.getRawX() - lastX;
					int moveY = (int) event.getRawY() - lastY;
					int left = v.getLeft() + moveX;
					int top = v.getTop() + moveY;
					int right = v.getRight() + moveX;
					int bottom = v.getBottom() + moveY;
					//边界检测,防止滑出屏幕外
						if(left < 0){
							left = 0;
							right = left + v.getWidth();
						};
						if(right > screenWidth){
							right = screenWidth;
							left = right - v.getWidth();
						};
						if(top < 0){
							top = 0;
							bottom = top + v.getHeight();
						};
						if(bottom > screenHeight){
							bottom = screenHeight;
							top = bottom - v.getHeight();
						};
						
					v.layout(left, top, right, bottom);
					// The reference point moves to the current position, so each move applies only
					// the change since the last event.
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					break;
				// Every lift counts toward the double tap, including the lift that ends a drag.
				case MotionEvent.ACTION_UP:
					Intent intent;
					int flag;
					// A view id not listed below does nothing on lift.
					int vid = v.getId();
					switch(vid)
					{
						case R.id.iv_service_article1:
							flag = 1;
							intent = new Intent(getActivity(), Article1Activity.class);
							doubleClick(intent,flag);
							break;
						case R.id.iv_service_article2:
							flag = 2;
							intent = new Intent(getActivity(), Article2Activity.class);
							doubleClick(intent,flag);
							break;
						case R.id.iv_service_article3:
							flag = 3;
							intent = new Intent(getActivity(), Article3Activity.class);
							doubleClick(intent,flag);
							break;
						case R.id.iv_service_article4:
							flag = 4;
							intent = new Intent(getActivity(), Article4Activity.class);
							doubleClick(intent,flag);
							break;
						case R.id.iv_service_chat:
							flag = 5;
							intent = new Intent(getActivity(), ChatActivity.class);
							doubleClick(intent,flag);
							break;
						case R.id.iv_service_club:
							flag = 6;
							intent = new Intent(getActivity(), ClubActivity.class);
							doubleClick(intent,flag);
							break;
					}
					break;
			}		
			// Returning false leaves the event unconsumed by the listener, so the view's own touch
			// handling still receives it.
			return false;
	    }
	};
	
	@SuppressLint("InflateParams") 
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_tab_service, null);
		// sp is read and written by doubleClick for the one-time tip.
		sp = Utils.getSP(getActivity().getApplicationContext());
		
		initView();//初始化画面
		// MyTouch must run after initView, since it attaches the listener to the fields initView
		// fills.
		MyTouch();//初始化移动可触摸事件
		return view;
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// Pictures are reloaded on every start because onStop clears them.
		loadPics();
	}

    //初始化画面
	private void initView() {
		llBackground = (LinearLayout) view.findViewById(R.id.ll_service);
		ivArticle1 = (HomeIocView) view.findViewById(R.id.iv_service_article1);
		ivArticle2 = (HomeIocView) view.findViewById(R.id.iv_service_article2);
		ivArticle3 = (HomeIocView) view.findViewById(R.id.iv_service_article3);
		ivArticle4 = (HomeIocView) view.findViewById(R.id.iv_service_article4);
		ivChat = (HomeIocView) view.findViewById(R.id.iv_service_chat);
		ivClub = (HomeIocView) view.findViewById(R.id.iv_service_club);
	}
	
    //加载图
	@SuppressLint("NewApi")
	private void loadPics() {
		llBackground.setBackgroundDrawable(Utils.getLocalPic(getActivity(), R.drawable.bg));
		ivArticle1.setImageDrawable(Utils.getLocalPic(getActivity(), R.drawable.yqcyb));
		ivArticle2.setImageDrawable(Utils.getLocalPic(getActivity(), R.drawable.mmzsxt));
		ivArticle3.setImageDrawable(Utils.getLocalPic(getActivity(), R.drawable.xcaq));
		ivArticle4.setImageDrawable(Utils.getLocalPic(getActivity(), R.drawable.wch));
		ivChat.setImageDrawable(Utils.getLocalPic(getActivity(), R.drawable.ml));
		ivClub.setImageDrawable(Utils.getLocalPic(getActivity(), R.drawable.mt));
	}
	
	//移动监听
	public void MyTouch(){
	    DisplayMetrics dm = getResources().getDisplayMetrics();
	    //获取屏幕信息
	    screenWidth = dm.widthPixels;
	    // The bottom bound is four fifths of the display height; e.g. a 1920-pixel display gives
	    // 1536.
	    screenHeight = (dm.heightPixels*4)/5;
		
	    ivArticle1.setOnTouchListener(movingEventListener);
	    ivArticle2.setOnTouchListener(movingEventListener);
	    ivArticle3.setOnTouchListener(movingEventListener);
	    ivArticle4.setOnTouchListener(movingEventListener);
	    ivChat.setOnTouchListener(movingEventListener);
	    ivClub.setOnTouchListener(movingEventListener);
	}
	
    //双击监听
    protected void doubleClick(Intent intent,int flag) {
		
    	// The display size is used to make the tip dialog fill the screen.
    	DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// "isFirst" defaults to true, so the dialog shows on the very first lift; the double-tap
		// check below still runs on that same lift.
		if (sp.getBoolean("isFirst", true)) {
			//提示（供参考）
			dialog = new Dialog(getActivity(), R.style.a);
			dialog.setCancelable(true);
			// 填充对话框的布局
			dialog.setContentView(R.layout.image_dialog);
			dialog.show();
			WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
			p.width = width;
			p.height = height;
			// The dialog window is drawn at 84% opacity, so the page shows through it.
			p.alpha = 0.84f;
			dialog.getWindow().setAttributes(p);
			// Tapping this image dismisses the dialog; cancelable also lets the back key close it.
			ImageView close = (ImageView) dialog.findViewById(R.id.iv_club_tips2);
			close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			// commit writes the preference at once, so the dialog is never shown again, even after
			// a restart.
			sp.edit().putBoolean("isFirst", false).commit();
		}
		
		// 600ms内第二次点击才打开页面
		if(flag == 1)
		{
			if (!isExit1) {
				isExit1 = true;
				Timer tExit1 = new Timer();
				tExit1.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit1 = false;
					}
				}, 600);
			} else {
				// Opening the page does not clear the flag, so it stays set until the scheduled
				// reset.
				startActivity(intent);
			}
		}else if(flag == 2)
		{
			if (!isExit2) {
				isExit2 = true;
				Timer tExit2 = new Timer();
				tExit2.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit2 = false;
					}
				}, 600);
			} else {
				startActivity(intent);
			}
		}else if(flag == 3)
		{
			if (!isExit3) {
				isExit3 = true;
				Timer tExit3 = new Timer();
				tExit3.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit3 = false;
					}
				}, 600);
			} else {
				startActivity(intent);
			}
		}else if(flag == 4)
		{
			if (!isExit4) {
				isExit4 = true;
				Timer tExit4 = new Timer();
				tExit4.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit4 = false;
					}
				}, 600);
			} else {
				startActivity(intent);
			}
		}else if(flag == 5)
		{
			if (!isExit5) {
				isExit5 = true;
				Timer tExit5 = new Timer();
				tExit5.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit5 = false;
					}
				}, 600);
			} else {
				startActivity(intent);
			}
		}else if(flag == 6)
		{
			if (!isExit6) {
				isExit6 = true;
				Timer tExit6 = new Timer();
				tExit6.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit6 = false;
					}
				}, 600);
			} else {
				startActivity(intent);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing happens after super.onStop; onStart loads the pictures again when the fragment
		// returns.
		CleanImgCache.cleanLinearCache(llBackground);
		CleanImgCache.cleanImageViewCache(ivArticle1);
		CleanImgCache.cleanImageViewCache(ivArticle2);
		CleanImgCache.cleanImageViewCache(ivArticle3);
		CleanImgCache.cleanImageViewCache(ivArticle4);
		CleanImgCache.cleanImageViewCache(ivChat);
		CleanImgCache.cleanImageViewCache(ivClub);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
