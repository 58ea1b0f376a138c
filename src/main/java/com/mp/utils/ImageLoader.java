/*
 * Loads images into ImageViews in the background, trying a memory LRU cache, then the
 * ImageFileCache file cache, then the network. addTask records the URL each view should show and
 * either sets a cached bitmap at once or queues a LoadTask on three worker threads. The task
 * fetches through getBitmap and posts the result to the main thread. The imageViews map is checked
 * before and after loading, so a view reused for another URL only gets its latest image.
 */
package com.mp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片(头像等)到ImageView,先找内存缓存,再找文件缓存(ImageFileCache),
 * 都没有时从网络下载
 */
public class ImageLoader {

	private static ImageLoader instance;

	// 内存缓存
	private LruCache<String, Bitmap> memoryCache;
	// 文件缓存
	private ImageFileCache fileCache = new ImageFileCache();
	// 每个ImageView最后要显示的图片地址,列表复用view时旧的任务不再显示
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * At most three downloads run at once; further tasks wait in the queue.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(3);
	private Handler handler = new Handler(Looper.getMainLooper());

	private ImageLoader() {
		// The budget is an eighth of the heap in bytes, e.g. 8 MB when maxMemory is 64 MB; sizeOf
		// measures each bitmap in bytes to match.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * 单例;context不保存,图片只需要网络和SD卡
	 */
	public static synchronized ImageLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * 加载图片到imageView,加载完之前imageView保持原来的图片
	 */
	public void addTask(String url, ImageView imageView) {
		// A null or empty URL leaves the view unchanged.
		if (url == null || url.equals("")) {
			return;
		}
		// Registered before the cache check, so any queued task for an older URL on this view is
		// discarded.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		// 文件缓存里的图片被删掉(如换了头像后)时重新下载
		if (bitmap != null && fileCache.contains(url)) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// A memory hit whose file was deleted also ends here; getBitmap then misses the file cache
		// and downloads.
		executorService.submit(new LoadTask(url, imageView));
	}

	private Bitmap getBitmap(String url) {
		Bitmap bitmap = fileCache.getImage(url);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setInstanceFollowRedirects(true);
			is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				bos.write(buffer, 0, len);
			}
			// Closed and set to null here so finally does not close them a second time.
			is.close();
			is = null;
			conn.disconnect();
			conn = null;
			byte[] data = bos.toByteArray();
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Only bytes that decode are written to the file cache.
			if (bitmap != null) {
				fileCache.saveImage(url, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CommonUtil.closeQuietly(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Null on any failure, in which case the view keeps its old image.
		return bitmap;
	}

	private class LoadTask implements Runnable {
		private String url;
		private ImageView imageView;

		LoadTask(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			// Skips the work if the view was given another URL while the task waited in the queue.
			if (!url.equals(imageViews.get(imageView))) {
				return;
			}
			final Bitmap bitmap = getBitmap(url);
			if (bitmap == null) {
				return;
			}
			// LruCache synchronizes internally, so the worker thread can add to it directly.
			memoryCache.put(url, bitmap);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// view已经用于别的图片时不显示
					if (url.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
