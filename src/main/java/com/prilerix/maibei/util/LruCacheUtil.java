/*
 * Loads network images into ImageViews through three tiers: a shared in-memory LruCache, a
 * DiskLruCache chosen by cacheNo, and an HTTP download. loadBitmaps runs on the caller's thread
 * and records the URL the view should show. It answers from memory at once when it can; otherwise
 * it queues a FutureTask on a three-thread pool. That task calls loadBitmap, which reads disk or
 * downloads into disk, then stores the result in memory and posts back to the main thread. There
 * the view is updated only if its recorded URL is unchanged. Disk caches open lazily under the
 * diskCaches lock, and the task set lets queued downloads be cancelled together.
 */
package com.prilerix.maibei.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网络图片加载：先查内存缓存，再查磁盘缓存，都没有时在后台下载，然后在主线程显示。
 * cacheNo 选磁盘缓存：1 为普通图片（缓存目录/bitmap），2 为头像（缓存目录/portrait，与 BaseActivity 的头像缓存同一目录）
 */
public class LruCacheUtil {

	/**
	 * Limit applied separately to each disk cache directory.
	 */
	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;
	/**
	 * Used for both the connect and the read timeout of image downloads.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/** 内存缓存，最多占可用内存的 1/8（单位 KB） */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Capacity and sizes are both in KB; e.g. with a 256 MB heap limit the capacity is
			// 262,144 / 8 = 32,768 KB, and a 200x200 ARGB_8888 bitmap (160,000 bytes) counts as
			// 156.
			return bitmap.getByteCount() / 1024;
		}
	};

	/** 磁盘缓存，下标为 cacheNo */
	private static final DiskLruCache[] diskCaches = new DiskLruCache[3];

	/** 每个 ImageView 最后要显示的地址（只在主线程读写） */
	private static final Map<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();

	/**
	 * Holds unfinished tasks. It is synchronized because tasks are added on the caller's thread
	 * and removed in done() on pool threads.
	 */
	private static final Set<FutureTask<Void>> tasks = Collections.synchronizedSet(new HashSet<FutureTask<Void>>());

	/**
	 * Three fixed threads with an unbounded queue, so extra requests wait rather than being
	 * rejected.
	 */
	private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	static {
		// Core threads also exit after 30 s idle, so the pool keeps no threads while no images are
		// loading.
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * 把 url 的图片显示到 imageView 上
	 * @param cacheNo 1 普通图片，2 头像
	 */
	public static void loadBitmaps(Context context, final ImageView imageView, final String url, final int cacheNo) {
		if (imageView == null || Utils.isEmpty(url)) {
			return;
		}
		// Recorded before any lookup, so a reused view rebound from URL A to URL B ignores A's
		// late result, because the post-back compares against B; the WeakHashMap lets discarded
		// views drop out.
		viewUrls.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The application context avoids holding an Activity in the background task.
		final Context appContext = context.getApplicationContext();
		FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(appContext, url, cacheNo);
				if (bitmap == null) {
					return;
				}
				// Cached even if the view has moved on, so the next request for this URL is
				// answered from memory.
				addBitmapToMemoryCache(url, bitmap);
				// Views may be touched only on the main thread, which is also the only thread that
				// reads viewUrls.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(viewUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		}, null) {
			// done() runs both on completion and on cancellation, so tasks only ever holds
			// unfinished work.
			@Override
			protected void done() {
				tasks.remove(this);
			}
		};
		tasks.add(task);
		executor.execute(task);
	}

	/** imageView 改显示本地图片时调用：它还在加载的网络图片到达后不再显示到它上面 */
	public static void cancelLoad(ImageView imageView) {
		// After removal, the post-back comparison sees null and skips the view.
		viewUrls.remove(imageView);
	}

	public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			memoryCache.put(key, bitmap);
		}
	}

	/** 从内存和磁盘缓存中删除 url 的图片 */
	public static void removeImageCache(String url) {
		if (url == null) {
			return;
		}
		memoryCache.remove(url);
		// Same lock as getDiskCache and fluchCache; the key is the same MD5 in both caches, so the
		// entry is removed from each, and slot 0, which is always null, is skipped.
		synchronized (diskCaches) {
			for (DiskLruCache cache : diskCaches) {
				if (cache != null) {
					try {
						cache.remove(hashKeyForDisk(url));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/** 把磁盘缓存的记录写入文件 */
	public static void fluchCache(int cacheNo) {
		synchronized (diskCaches) {
			// Any cacheNo other than 2 maps to slot 1, matching getDiskCache.
			DiskLruCache cache = diskCaches[cacheNo == 2 ? 2 : 1];
			if (cache != null) {
				try {
					cache.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** 取消还没开始的下载 */
	public static void cancelAllTasks() {
		// 取消时 done() 会把任务从 tasks 中删掉，所以遍历副本
		for (FutureTask<Void> task : new ArrayList<FutureTask<Void>>(tasks)) {
			// cancel(false) does not interrupt a task that is already running, so a running
			// download still finishes and may still update its view.
			task.cancel(false);
		}
	}

	/** 磁盘缓存的键：地址的 MD5（十六进制小写） */
	public static String hashKeyForDisk(String key) {
		try {
			// The 16 digest bytes become 32 hex characters; & 0xff gives an int from 0 to 255, so
			// every byte prints as exactly two digits, e.g. -1 prints as ff.
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return String.valueOf(key.hashCode());
		} catch (IOException e) {
			return String.valueOf(key.hashCode());
		}
	}

	/** 后台线程：从磁盘缓存读，没有时下载（存入磁盘缓存） */
	private static Bitmap loadBitmap(Context context, String url, int cacheNo) {
		// May be null if the directory could not be opened; the code then falls through to a
		// download that is kept only in memory.
		DiskLruCache cache = getDiskCache(context, cacheNo);
		String key = hashKeyForDisk(url);
		try {
			if (cache != null) {
				Bitmap bitmap = readDisk(cache, key);
				if (bitmap != null) {
					return bitmap;
				}
				// edit returns null while another editor is open for the same key, meaning another
				// task is writing the same image; that case falls through to an uncached download.
				DiskLruCache.Editor editor = cache.edit(key);
				if (editor != null) {
					// download closes the editor's stream itself, before commit or abort runs.
					if (download(url, editor.newOutputStream(0))) {
						editor.commit();
					} else {
						editor.abort();
					}
					// The image is read back from disk after writing; after an abort with no
					// earlier entry this returns null, and no in-memory download is attempted.
					return readDisk(cache, key);
				}
			}
			// 没有磁盘缓存，或同一图片正被另一个任务写入
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (download(url, out)) {
				// decodeByteArray returns null for data it cannot decode, so the task ends without
				// updating the view.
				return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Bitmap readDisk(DiskLruCache cache, String key) throws IOException {
		DiskLruCache.Snapshot snapshot = cache.get(key);
		if (snapshot == null) {
			return null;
		}
		try {
			// The snapshot is closed in finally even if decoding throws.
			return BitmapFactory.decodeStream(snapshot.getInputStream(0));
		} finally {
			snapshot.close();
		}
	}

	/** 下载到 out（完成后关闭 out），成功时返回 true */
	private static boolean download(String url, OutputStream out) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any status other than 200 counts as failure, and the finally block still closes out.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			// out is closed on every path, as the editor's stream must be before commit or abort;
			// closing a ByteArrayOutputStream has no effect.
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 打开 cacheNo 的磁盘缓存（外部缓存目录不可用时用内部缓存目录），打不开时返回 null */
	public static DiskLruCache getDiskCache(Context context, int cacheNo) {
		// Opening lazily under the lock keeps two threads from opening the same directory twice.
		synchronized (diskCaches) {
			int index = cacheNo == 2 ? 2 : 1;
			if (diskCaches[index] == null) {
				// The external cache directory is null when shared storage is unavailable.
				File cacheDir = context.getExternalCacheDir();
				if (cacheDir == null) {
					cacheDir = context.getCacheDir();
				}
				File dir = new File(cacheDir, index == 2 ? "portrait" : "bitmap");
				dir.mkdirs();
				try {
					// App version 1 with one value per entry, which is why reads and writes use
					// stream index 0; on failure the slot stays null and the next call tries
					// again.
					diskCaches[index] = DiskLruCache.open(dir, 1, 1, DISK_CACHE_SIZE);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return diskCaches[index];
		}
	}
}
