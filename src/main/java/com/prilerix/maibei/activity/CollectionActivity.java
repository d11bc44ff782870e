/*
 * Shows the collection screen from a fixed layout and loads no data; BaseActivity's onCreate runs
 * first to register the screen.
 */
package com.prilerix.maibei.activity;

import android.os.Bundle;

import com.prilerix.maibei.R;
import com.prilerix.maibei.base.BaseActivity;

/**
 * 我的收藏（应用没有收藏接口，只显示暂无收藏）
 */
public class CollectionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection);
	}
}
