/*
 * Registers every screen with MyApplication on create and removes it on destroy. The first screen
 * created in a process opens the portrait disk cache and records its directory. The cache and
 * directory are in static fields, so all subclasses share them.
 */
package com.prilerix.maibei.base;

import android.app.Activity;
import android.os.Bundle;

import com.jakewharton.disklrucache.DiskLruCache;
import com.prilerix.maibei.util.LruCacheUtil;
import com.prilerix.maibei.util.MyApplication;

import java.io.File;

/**
 * 所有界面的基类：登记到 MyApplication（退出时统一关闭），并提供头像缓存目录和头像磁盘缓存
 */
public class BaseActivity extends Activity {

	/** 头像缓存目录（拍照的头像也存在这里） */
	protected static File portraitCacheDir;
	/** 头像磁盘缓存 */
	protected static DiskLruCache mPortraitDiskLruCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration follows super.onCreate, so a subclass's own onCreate body runs after both
		// registration and cache setup.
		MyApplication.getInstance().addActivity(this);
		initCacheData();
	}

	@Override
	protected void onDestroy() {
		// Removal happens before super.onDestroy so that MyApplication stops tracking the screen
		// first.
		MyApplication.getInstance().remove(this);
		super.onDestroy();
	}

	/**
	 * 初始化头像缓存目录和头像磁盘缓存（每个进程只打开一次）
	 */
	protected void initCacheData() {
		// A null cache is retried on every later onCreate; until it succeeds, portraitCacheDir
		// stays null.
		if (mPortraitDiskLruCache != null) {
			return;
		}
		// 与 LruCacheUtil 的头像缓存（cacheNo 2）共用同一个实例
		mPortraitDiskLruCache = LruCacheUtil.getDiskCache(getApplicationContext(), 2);
		if (mPortraitDiskLruCache != null) {
			portraitCacheDir = mPortraitDiskLruCache.getDirectory();
		}
	}
}
