/*
 * Static helpers for an Android app: converting between pixels and density-independent units,
 * parsing and formatting dates, building a flat JSON-like string from a map, decoding raw image
 * resources as RGB_565 bitmaps, looking up a process name, reading the loginInfo preferences, and
 * building one product row of text views in code. The methods are independent of one another.
 * getLocalPic takes its decode options from setBitmapOptions, and addView sizes every padding,
 * margin and separator through dp2px.
 */
package com.prilerix.maibei.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.prilerix.maibei.entity.ProductAdaptation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utils {

	/**
	 * px值转化为dp值
	 * 
	 * @param cxt
	 * @param pxValue
	 * @return
	 */
	public static int px2dp(Context cxt, float pxValue) {
		// Scales by the 160 dpi baseline against the device dpi and adds 0.5 before the int cast
		// to round: 30 px at 480 dpi gives 30*160/480 = 10.0, so 10.
		float res = cxt.getResources().getDisplayMetrics().densityDpi;
		return (int) ((pxValue * DisplayMetrics.DENSITY_DEFAULT) / res + 0.5f);
	}

	public static int dp2px(Context context, float dip) {
		// applyDimension multiplies by the display density and the cast truncates: 16 dp at
		// density 3.0 gives 48 px, while 10.5 dp at density 1.5 gives 15.75, so 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * 转化长时间 String --> long
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static long string2long(String date) {
		// Only the date part is read, in the default time zone, so the result is that day's
		// midnight in epoch milliseconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date dt = null;
		try {
			dt = sdf.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt.getTime();
	}

	/**
	 * 把map型转换成json字符串
	 * 
	 * @param map
	 * @return
	 */
	public static String hashMapToJson(HashMap<?, ?> map) {
		String string = "{";
		if (map != null) {
			// Keys and values are written through string concatenation and both are quoted, so
			// numbers become strings: a map of a to 1 yields {"a":"1"}.
			for (Iterator<?> it = map.entrySet().iterator(); it.hasNext();) {
				@SuppressWarnings("rawtypes")
				Map.Entry e = (Map.Entry) it.next();
				string += "\"" + e.getKey() + "\":";
				string += "\"" + e.getValue() + "\",";
			}
			// 去掉最后一个逗号（空map时没有逗号）
			int lastComma = string.lastIndexOf(",");
			// An empty map adds no comma, so "{" simply becomes "{}"; otherwise the comma after
			// the final entry is cut.
			if (lastComma >= 0) {
				string = string.substring(0, lastComma);
			}
			string += "}";
		} else {
			// A null map yields null rather than an empty object.
			return null;
		}
		return string;
	}

	public static BitmapDrawable getLocalPic(Context context, int img) {
		@SuppressWarnings("deprecation")
		Options opt = setBitmapOptions(context);
		// The raw resource stream is decoded with the options built below, and the drawable is
		// bound to the context's resources.
		Bitmap bitmap = BitmapFactory.decodeStream(context.getResources()
				.openRawResource(img), null, opt);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	@SuppressWarnings("deprecation")
	public static Options setBitmapOptions(Context context) {
		Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and keeps no alpha channel.
		opt.inPreferredConfig = Config.RGB_565;
		opt.inJustDecodeBounds = true;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		int picWidth = opt.outWidth;
		int picHeight = opt.outHeight;
		@SuppressWarnings("static-access")
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();

		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;

		opt.inSampleSize = 1;

		// With the sizes read from opt, the longer side is compared with the matching screen side;
		// picWidth 2160 on a 1080-wide screen gives 2160/1080 = 2, and integer division floors
		// 1500/1080 to 1.
		if (picWidth > picHeight) {
			if (picWidth > screenWidth)
				opt.inSampleSize = picWidth / screenWidth;
		} else {
			if (picHeight > screenHeight)
				opt.inSampleSize = picHeight / screenHeight;
		}
		// Bounds-only mode is switched off again so a decode with these options returns pixels.
		opt.inJustDecodeBounds = false;
		return opt;
	}

	/**
	 * 是否登陆
	 * 
	 * @return
	 */
	public static boolean isLogin() {

		return MyApplication.getInstance().isLogin();
	}

	public static void dialogDismiss(CustomProgressDialog dialog) {
		// Null or already hidden dialogs are left alone, so callers need no checks of their own.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 获取当前进程名
	 * 
	 * @param cxt
	 * @param pid
	 * @return
	 */
	public static String getProcessName(Context cxt, int pid) {
		ActivityManager am = (ActivityManager) cxt
				.getSystemService(Context.ACTIVITY_SERVICE);
		// A null process list is passed on as null, and a pid that is not in the list also yields
		// null.
		List<RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
		if (runningApps == null) {
			return null;
		}
		for (RunningAppProcessInfo procInfo : runningApps) {
			if (procInfo.pid == pid) {
				return procInfo.processName;
			}
		}
		return null;
	}

	// 日志输出，当前不输出任何内容
	public static void printLogi(String tag, String msg) {
	}

	/**
	 * 获取tv中的内容，并去除前后空格
	 * 
	 * @return
	 */
	public static String getText(TextView tv) {
		String text = null;
		if (tv != null) {
			// A null view gives null, not an empty string; trim strips leading and trailing
			// whitespace.
			text = tv.getText().toString().trim();
		}
		return text;
	}

	// 获取loginInfo的sharepreference
	public static SharedPreferences getSP(Context context) {
		// All callers share the single private preference file named loginInfo.
		return context.getSharedPreferences("loginInfo", Context.MODE_PRIVATE);
	}

	/**
	 * 获取现在时间
	 * 
	 * @return 返回长时间格式 字符串 yyyy-MM-dd HH:mm:ss
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getLongDate() {
		// A new formatter is built on each call and uses the default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}

	public static boolean isEmpty(String message) {
		// Besides null and empty, the literal text null and exactly one space count as empty; two
		// spaces or a tab do not.
		return message == null || "".equals(message) || "null".equals(message)
				|| " ".equals(message) ;
	}

	/**
	 *商品信息数据添加视图
	 * @param context
	 * @param data
	 * @param linearLayout
	 */
	public static void addView(Context context, ProductAdaptation data,
			LinearLayout linearLayout , int From , boolean isLast ) {
		// These ids exist only to link the RelativeLayout rules below, and each is set on its view
		// before any rule refers to it.
		final int NAME = 123 ;
		final int PRICE = 124 ;
		final int NUM = 125 ;
		TextView price, num, name;
		View line = null ;
		
				name = new TextView(context);
				name.setPadding(Utils.dp2px(context, 16), 0,0, 0);
				name.setGravity(Gravity.LEFT);
				name.setTextSize(14);
				name.setTextColor(Color.BLACK);
				name.setId(NAME);

				price = new TextView(context);
				price.setPadding(Utils.dp2px(context, 10),
						Utils.dp2px(context, 10), Utils.dp2px(context, 10),
						Utils.dp2px(context, 10));
				price.setMinEms(5);
				price.setGravity(Gravity.LEFT);
				price.setTextSize(14);
				price.setId(PRICE);
				price.setTextColor(Color.parseColor("#ff0000"));

				num = new TextView(context);
				num.setPadding(Utils.dp2px(context, 10), 0, 0,
						Utils.dp2px(context, 10));
				num.setTextSize(14);
				num.setId(NUM);
				// The quantity is prefixed with a multiplication sign, so a buy count of 3 shows
				// ×3.
				num.setText("×" + data.getBuyNum());
				num.setTextColor(Color.parseColor("#ff0000"));
				
				
				// The last row gets no separator, so line and P4 stay null for it.
				if( !isLast ){
					line = new View(context);
					line.setBackgroundColor(Color.parseColor("#d6d6d6"));
				}
				
				
				// Price is pinned to the right edge; name sits to its left, shares its baseline
				// and starts at the parent's left; num sits below price, left-aligned with it.
				LayoutParams P1 = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				P1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				LayoutParams P2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				P2.addRule(RelativeLayout.ALIGN_BASELINE, PRICE);
				P2.addRule(RelativeLayout.LEFT_OF, PRICE);
				P2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				LayoutParams P3 = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				P3.addRule(RelativeLayout.BELOW, PRICE);
				P3.addRule(RelativeLayout.ALIGN_LEFT, PRICE);
				
				
				LayoutParams P4 = null ;
				if( ! isLast ){
					//设置分割线
					P4 = new LayoutParams(context.getResources().getDisplayMetrics().widthPixels-Utils.dp2px(context, 32), Utils.dp2px(context, 1));
					P4.addRule(RelativeLayout.BELOW,NUM);
					P4.addRule(RelativeLayout.CENTER_HORIZONTAL);
				}
				
				RelativeLayout relativeLayout = new RelativeLayout(context);
				RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				relativeParam.setMargins(Utils.dp2px(context, 10),
						Utils.dp2px(context, 10), Utils.dp2px(context, 10),
						Utils.dp2px(context, 10));
				// The row fills its parent's width and wraps its height, with 10 dp margins on
				// every side.
				relativeLayout.setLayoutParams(relativeParam);

				relativeLayout.addView(price, P1);
				relativeLayout.addView(name, P2);
				relativeLayout.addView(num, P3);
				if( ! isLast && line != null && P4 != null){
					relativeLayout.addView(line, P4);
				}
				
				// A From value of 1 shows the category, fact and goods names joined by spaces; any
				// other value shows only the goods name.
				if( From == 1 ){
					name.setText(data.getCatName() + " " + data.getFactName()
                            + " " + data.getGoodsName());
				}else{
					name.setText(data.getGoodsName());
				}
				
				// The price is shown with the yuan suffix appended.
				price.setText(data.getPrice() + "元");

				// Each call appends the finished row to the end of the given layout, so calling it
				// once per item in order builds the list from top to bottom.
				linearLayout.addView(relativeLayout);
	}

}
