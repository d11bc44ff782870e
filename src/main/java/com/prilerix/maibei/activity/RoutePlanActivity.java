/*
 * Reads four coordinates from the launching intent. When the navigation button is tapped, it
 * builds a map address that starts at the user and ends at the store, and hands it to any app that
 * can view it. If no installed app handles that view intent, a short toast appears and nothing is
 * started.
 */
package com.prilerix.maibei.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;

/**
 * 路线规划：导航按钮把从用户位置到门店的路线交给设备上的地图应用
 */
public class RoutePlanActivity extends BaseActivity {

	/**
	 * Set once in onCreate; a missing extra leaves a value at 0, so that end of the route becomes
	 * latitude 0, longitude 0.
	 */
	private double userLat, userLng, storeLat, storeLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_plan);
		Intent intent = getIntent();
		userLat = intent.getDoubleExtra("userLat", 0);
		userLng = intent.getDoubleExtra("userLng", 0);
		storeLat = intent.getDoubleExtra("storeLat", 0);
		storeLng = intent.getDoubleExtra("storeLng", 0);
		Button btnNavigation = (Button) findViewById(R.id.bu_route_plan_navigation);
		btnNavigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate();
			}
		});
	}

	/** 用地图应用打开路线，没有能打开的应用时提示 */
	private void navigate() {
		// Doubles are joined with Java's default formatting, so 31.2 and 121.5 become
		// saddr=31.2,121.5.
		Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + userLat + "," + userLng + "&daddr="
				+ storeLat + "," + storeLng);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Checking for a handler first avoids the ActivityNotFoundException that startActivity
		// throws when nothing can resolve the intent.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		} else {
			Toast.makeText(this, "没有可以导航的地图应用", Toast.LENGTH_SHORT).show();
		}
	}
}
