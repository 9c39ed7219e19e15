/*
 * Loads images from URLs, answering from a static cache of soft references or else downloading on
 * a new thread. Downloaded images are cached under a key (the URL, or a user id for avatars) and
 * handed to the callback on the main thread. A cache hit returns the drawable directly and no
 * callback is made.
 */
package com.melraro.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 异步加载网络图片：已缓存的直接返回，否则在后台下载，完成后在主线程回调。
 */
public class SyncImageLoader {

	/** 头像缩略图尺寸参数 */
	public static final String CUSTOMER_SIZE_82 = "?size=82";

	/**
	 * Static, so every loader instance shares one cache, guarded by synchronizing on the map. Soft
	 * references let the garbage collector drop bitmaps under memory pressure.
	 */
	private static final Map<String, SoftReference<Drawable>> cache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whichever thread called load.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}

	/**
	 * @return 已缓存的图片，未缓存时返回 null 并在下载完成后回调
	 */
	public Drawable loadDrawable(String url, ImageCallback callback) {
		return load(url, url, callback);
	}

	/**
	 * 加载用户头像，按用户缓存
	 */
	public Drawable loadDrawableEx(String url, ImageCallback callback, String userId) {
		// Keyed by userId, so a user's avatar is cached once even if its URL changes.
		return load(userId, url, callback);
	}

	private Drawable load(final String key, final String url, final ImageCallback callback) {
		// Returns null with no callback and no download when the URL is empty or the key is null.
		if (StringUtil.isEmpty(url) || key == null) {
			return null;
		}
		synchronized (cache) {
			SoftReference<Drawable> cached = cache.get(key);
			// A cleared soft reference counts as a miss, and the image is downloaded again.
			if (cached != null && cached.get() != null) {
				return cached.get();
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] data = StreamUtil.readStream(new URL(url).openStream());
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap == null) {
						// Data that does not decode to a bitmap is neither cached nor reported to
						// the callback.
						return;
					}
					// Null resources mean the bitmap is used without density scaling.
					final Drawable drawable = new BitmapDrawable(null, bitmap);
					synchronized (cache) {
						cache.put(key, new SoftReference<Drawable>(drawable));
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.imageLoaded(drawable);
						}
					});
				} catch (IOException e) {
					// A network failure only logs; the callback is never called.
					e.printStackTrace();
				}
			}
		}).start();
		// Null here means the download is still running and the callback will follow on success.
		return null;
	}
}
