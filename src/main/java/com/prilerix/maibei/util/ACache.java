/*
 * File-backed key/value cache in which each key is one file under a named subdirectory of the app
 * cache directory. Each file holds a decimal expiry timestamp, a newline, then the UTF-8 value.
 * get hands out one shared instance per directory. put goes through write. getAsString parses the
 * header, deletes expired files lazily as they are read, and returns the rest. Reads, writes and
 * removals synchronize on the instance, so on a shared instance they do not interleave.
 */
package com.prilerix.maibei.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 文件缓存：每个键一个文件，存在 getCacheDir()/缓存名 下；文件第一行是过期时间（毫秒，0 表示不过期）
 */
public class ACache {

	/**
	 * Keyed by absolute path, so repeated get calls with the same cache name return the same
	 * instance and therefore share its lock.
	 */
	private static HashMap<String, ACache> caches = new HashMap<String, ACache>();

	private File dir;

	private ACache(File dir) {
		this.dir = dir;
		dir.mkdirs();
	}

	/**
	 * Synchronized on the class so that two threads cannot create two instances for the same
	 * directory.
	 */
	public static synchronized ACache get(Context context, String cacheName) {
		File dir = new File(context.getCacheDir(), cacheName);
		ACache cache = caches.get(dir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(dir);
			caches.put(dir.getAbsolutePath(), cache);
		}
		return cache;
	}

	/** 保存，不过期 */
	public void put(String key, String value) {
		write(key, 0, value);
	}

	/** 保存，saveTime 秒后过期 */
	public void put(String key, JSONObject value, int saveTime) {
		// The 1000L keeps the multiplication in long; e.g. saveTime 3600 at time T stores deadline
		// T + 3,600,000 ms.
		write(key, System.currentTimeMillis() + saveTime * 1000L, value.toString());
	}

	/** 读取，没有或已过期时返回 null */
	public synchronized String getAsString(String key) {
		File file = new File(dir, key);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			String text = out.toString("UTF-8");
			// Only the first newline ends the header, so values may contain newlines; a file
			// without one gives -1, substring throws, and the RuntimeException clause returns
			// null.
			int end = text.indexOf('\n');
			long deadline = Long.parseLong(text.substring(0, end));
			// A deadline of 0 never expires; expiry is enforced only here on read, so stale files
			// stay on disk until someone reads them.
			if (deadline != 0 && System.currentTimeMillis() > deadline) {
				file.delete();
				return null;
			}
			return text.substring(end + 1);
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** 读取 JSON，没有、已过期或不是 JSON 时返回 null */
	public JSONObject getAsJSONObject(String key) {
		String text = getAsString(key);
		if (text == null) {
			return null;
		}
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns false when no file exists for the key.
	 */
	public synchronized boolean remove(String key) {
		return new File(dir, key).delete();
	}

	private synchronized void write(String key, long deadline, String value) {
		try {
			// The key is used directly as the file name, so it must be a valid name without path
			// separators.
			FileOutputStream out = new FileOutputStream(new File(dir, key));
			out.write((deadline + "\n" + value).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
