/*
 * Loads images into ImageView widgets, or hands them to a callback, using three tiers: an
 * in-memory LruCache keyed by URL, then a disk cache file under defaultImgDir, then an HTTP
 * download. loadImg and loadPhoto check memory first on the caller's thread, and on a miss start
 * an AsyncTask. That task decodes from disk or network, writes the bitmap to disk, caches a
 * drawable in memory and then displays or reports it on the UI thread. Setters for size, aspect
 * adjustment and an extra view change later loads, so they should be called before loadImg.
 */
package com.selnerel.download;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melraro.base.utils.LogUtil;
import com.melraro.base.utils.StreamUtil;
import com.melraro.base.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLoad {
	private static final int FADE_IN_TIME = 250;// 图片显示动画时间
	/**
	 * Both downloads and the lookups in isExist, getLocalImgPath and getCachSize use this one
	 * directory.
	 */
	public static final String defaultImgDir = SDCardUtil.getStoragePath(File.separator + ".img0523");
	private static String TAG = "ImageLoad";
	protected Resources mResources;
	private String localPath;
	private static int maxMemory = (int) Runtime.getRuntime().maxMemory(); // 获取当前应用程序最大内存，超过该值抛出OutOfMemoryError。【单位：Byte】
	private static int memCacheSize = Math.round(Runtime.getRuntime().maxMemory() / 4096);
	private int width;
	private LruCache<String, BitmapDrawable> inercachBitmap;
	private PhotoCallback mPhotoCallback = null;

	private boolean isAdjustWH = false;
	private int defaultImgId;
	private View topbar_layout;
	/**
	 * The default target is the device width minus twice dipToPixel(10), with a 3:2 height, so
	 * 1080 px minus 30 px per side gives 1020 by 680.
	 */
	private int reqWidth = DisplayUtil.getDeviceWidthHeight()[0] - DisplayUtil.dipToPixel(10) * 2;
	private int reqHeight = reqWidth * 2 / 3;
	private int maxSize;

	public void setLocalPath(String path) {
		localPath = path;
	}

	public void setWidthHeight(int width, int height) {
		reqWidth = width;
		reqHeight = height;
	}

	public void setAdjustWH(boolean isAdjustW, int width) {
		isAdjustWH = isAdjustW;
		this.width = width;
	}

	public ImageLoad(Context con) {
		// The cache budget is counted in KB to match sizeOf: a 64 MB heap gives 65536 KB, so the
		// cache holds 8192 KB.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);// 最大内存，单位KB
		int cacheSize = maxMemory / 8;// 缩小8倍
		maxSize = cacheSize;

		LogUtil.d("cacheSize", "分配的内存缓存大小==maxMemory is " + maxMemory + ",cacheSize is " + maxSize);

		inercachBitmap = new LruCache<String, BitmapDrawable>(maxSize) {
			@Override
			protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				// Eviction, replacement or evictAll clears the cached mark, so a
				// RecyclingBitmapDrawable knows the cache no longer holds it.
				if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
					((RecyclingBitmapDrawable) oldValue).setIsCached(false);
				}
			}

			@Override
			protected int sizeOf(String key, BitmapDrawable bitmap) {
				// Each entry costs its byte size in KB, with a minimum of 1, so that tiny bitmaps
				// still count against maxSize.
				final int rbitmapSize = getBitmapSize(bitmap) / 1024;
				if (rbitmapSize == 0) {
					return 1;
				}
				return rbitmapSize;
			}

		};
	}

	private boolean mFadeInBitmap = true;

	/**
	 * @param img
	 * @param url
	 * @param defaultImgId
	 *            为<=0时不设置默认图片
	 */
	public void loadImg(ImageView img, String url, int defaultImgId) {
		// The view stores this default, and displayImg uses it later when the view has been reused
		// for another URL.
		this.defaultImgId = defaultImgId;
		BitmapDrawable bitmap = getBitmapFromInnercach(url);
		// The tag marks which URL this view is currently for. displayImg compares against it, so a
		// late result for a recycled view is not shown.
		img.setTag(url);
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if (bitmap != null) {
			// A memory hit is shown at once with no fade. getBitmapByUrl sets this flag back to
			// true for disk or network loads.
			mFadeInBitmap = false;
			displayImg(img, url, bitmap);
		} else {
			if (defaultImgId > 0) {
				img.setImageResource(defaultImgId);
			}
			new AsyncImg(img, url).execute();
		}
	}

	public static interface PhotoCallback {
		void loadFinished(Bitmap bitmap);
	}

	/** 先从本地，其次从网络中获取图片 */
	private Bitmap getBitmapByUrl(String url) {
		Bitmap bitmap = null;
		if (StringUtil.checkStr(url)) {
			mFadeInBitmap = true;
			String imgPath = null;
			// Only http(s) URLs map to a disk cache file. Any other string is treated as a local
			// file path. If that path is missing, it reaches getInStream, where new URL throws and
			// null is returned.
			if (url.startsWith("http") || url.startsWith("https")) {
				imgPath = defaultImgDir + File.separator + cacheName(url);
			}
			LogUtil.d(TAG, "加载本地图片==imgPath is " + imgPath);
			if (!StringUtil.checkStr(imgPath)) {
				imgPath = url;
			}
			File imgFile = new File(imgPath);
			if (imgFile.exists()) {
				try {
					bitmap = BitmapFactory.decodeFile(imgPath);
					LogUtil.d(TAG, "加载本地图片==bitmap is " + bitmap);
				} catch (OutOfMemoryError outMemError) {
					outMemError.printStackTrace();
				}
			} else {
				LogUtil.d(TAG, "加载网络图片==url is " + url);
				bitmap = getInStream(url);
			}
		}
		return bitmap;
	}

	private Bitmap getInStream(String imgurl) {
		Bitmap bitmap = null;
		int code;
		HttpURLConnection httpConn = null;
		try {
			httpConn = (HttpURLConnection) (new URL(imgurl)).openConnection();
			// Asking for identity encoding keeps the body uncompressed, so getContentLength
			// reflects the raw image bytes.
			httpConn.setRequestProperty("Accept-Encoding", "identity"); //不采用压缩
			code = httpConn.getResponseCode();
			int contentLength = httpConn.getContentLength();	//图片大小
			// Only a 200 response is decoded. Any other status, a malformed URL or an IOException
			// returns null. The connection is always released in finally.
			if (HttpURLConnection.HTTP_OK == code) {
				try{
					bitmap = getBitmapByStream(httpConn.getInputStream(),contentLength);
				}catch(OutOfMemoryError error){
					bitmap = null;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return bitmap;
	}

	private static void saveBitmap(String url, Bitmap bitmap) {
		if (StringUtil.checkStr(url)) {
			// The format follows the cache name's extension: ".png" is written as lossless PNG and
			// anything else as JPEG at quality 100. A name with no dot gives the whole name, so it
			// becomes JPEG.
			String imgName = cacheName(url);
			String format = imgName.substring(imgName.lastIndexOf(".") + 1);

			if (bitmap != null && !bitmap.isRecycled()) {
				try {
					File imgFile = new File(defaultImgDir, imgName);
					// An existing file is kept as is, so the disk cache is written at most once
					// per URL.
					if (!imgFile.exists()) {
						FileOutputStream fos = new FileOutputStream(imgFile);
						if (format != null && format.trim().equals("png")) {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						} else {
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						}
						fos.flush();
						fos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Bitmap getBitmapByStream(InputStream inputStream,int contentLength) {
		byte[] byteData = null;
		Bitmap bitmap = null;
		try {
			// The whole body is buffered in memory before decoding. The stream is closed here only
			// when some bytes were read.
			byteData = StreamUtil.readStream(inputStream);
			LogUtil.d(TAG, "getBitmapByStream()111==contentLength is "+contentLength+",byteData is "+byteData);
			if (byteData != null && byteData.length > 0) {
				inputStream.close();
				LogUtil.d(TAG, "getBitmapByStream()222==contentLength is "+contentLength+",byteData.length is "+byteData.length);
				if(contentLength != byteData.length){
					
				}
				bitmap = decodeSampledBitmapFromByte(byteData);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private class AsyncImg extends AsyncTask<String, Integer, BitmapDrawable> {
		ImageView mImg;
		String url;// 图片网络地址

		AsyncImg(ImageView img, String url) {
			mImg = img;
			this.url = url;
		}

		@Override
		protected BitmapDrawable doInBackground(String... params) {
			//解析出BitmapDrawable
			BitmapDrawable drawable = null;
			Bitmap bitmap = getBitmapByUrl(url);
			if (bitmap != null) {
				// Each successful load is persisted to disk and memory, including a reload from
				// disk, which saveBitmap skips because the file already exists.
				saveBitmap(url, bitmap);
				if (Utils.hasHoneycomb()) {
					drawable = new BitmapDrawable(mResources, bitmap);
				} else {
					// Running on Gingerbread or older, so wrap in a RecyclingBitmapDrawable which will recycle automagically
					drawable = new RecyclingBitmapDrawable(mResources, bitmap);
				}
				addBitmapTocach(url, drawable);
			}
			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable result) {
			super.onPostExecute(result);
			LogUtil.d(TAG, "onPostExecute==BitmapDrawable is "+result);
			if (result != null)
				displayImg(mImg, url, result);
			// The task has already finished at this point, so cancel only marks it cancelled.
			cancel(true);
		}
	}

	/**
	 * 显示图片，做判断
	 */
	private void displayImg(ImageView img, String url, BitmapDrawable bitmap) {
		LogUtil.d(TAG, "显示图片=displayImg()==url is "+url +",bitmap is "+bitmap);
		if (topbar_layout != null) {
			topbar_layout.setVisibility(View.VISIBLE);
		}
		if (StringUtil.checkStr(url) && img != null) {
			// The image is set only when the view's tag is the very String object given to this
			// load. A view retagged by a newer loadImg falls back to the default image instead.
			if (url.equals(img.getTag()) && url == img.getTag()) {
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				setImageBitmap(img, bitmap);
			} else {
				if (defaultImgId > 0)
					img.setImageResource(defaultImgId);
			}
		}
	}

	private void addBitmapTocach(String url, BitmapDrawable bitmap) {
		if (StringUtil.checkStr(url) && bitmap != null) {
			if (RecyclingBitmapDrawable.class.isInstance(bitmap)) {
				((RecyclingBitmapDrawable) bitmap).setIsCached(true);
			}
			inercachBitmap.put(url, bitmap);
		}
	}

	/** 根据url从内存中取图片 */
	private BitmapDrawable getBitmapFromInnercach(String url) {
		BitmapDrawable sBitmp = null;
		if (StringUtil.checkStr(url)) {
			// A cached entry whose bitmap is null or recycled counts as a miss, which forces a
			// reload from disk or network.
			sBitmp = inercachBitmap.get(url);
			if (sBitmp != null) {
				Bitmap bitmap = sBitmp.getBitmap();
				if (bitmap == null || bitmap.isRecycled()) {
					sBitmp = null;
				}
			}
		}
		return sBitmp;
	}

	/**
	 * 本地是否有
	 * 
	 * @param netUrl
	 *            网络地址
	 */
	public boolean isExist(String netUrl) {
		String localpath = getLocalImgPath(netUrl);
		if (!StringUtil.checkStr(localpath)) {
			return false;
		}
		return new File(localpath).exists();
	}

	/**
	 * 获取本地图片路径
	 * 
	 * @param netUrl
	 *            网络图片地址
	 */
	public String getLocalImgPath(String netUrl) {
		// This returns the file path the disk cache would use for the URL, whether or not the file
		// exists. It returns null for an empty URL.
		return !StringUtil.checkStr(netUrl) ? null : defaultImgDir + File.separator + cacheName(netUrl);
	}

	/** 本地缓存文件名：由整个网址得出，文件名相同的不同网址不共用一个文件 */
	private static String cacheName(String url) {
		// The prefix is the URL's hashCode in hex and the suffix is the last path segment, so
		// ".../a/b.png" and ".../c/b.png" get different names such as "1f3a_b.png".
		return Integer.toHexString(url.hashCode()) + "_" + url.substring(url.lastIndexOf("/") + 1);
	}

	/** 清理inercachBitmap */
	public void clearCachBitmap() {
		if (inercachBitmap.size() != 0) {
			// evictAll runs entryRemoved for each entry, which clears their cached marks.
			inercachBitmap.evictAll();
		}
	}

	/** 清理diskcachBitmap */
	public void clearDiskCachBitmap() {
		FileUtil.deleteFiles(defaultImgDir);
	}

	public void setExternView(View view) {
		topbar_layout = view;
	}

	@TargetApi(12)
	public static int getBitmapSize(BitmapDrawable value) {
		Bitmap bitmap = value.getBitmap();
		// Pre HC-MR1
		return Utils.hasHoneycombMR1() ? bitmap.getByteCount() : bitmap.getRowBytes() * bitmap.getHeight();
	}

	private byte[] getBitmapByte(String url, Bitmap bitmap) {
		byte[] byteData = null;
		// The format is picked from the text after the URL's last dot: "PNG" in any case gives
		// PNG, otherwise JPEG. With no dot in the URL, it returns null.
		if (StringUtil.checkStr(url) && url.contains(".")) {
			String imgUrl = url;
			imgUrl = imgUrl.substring(imgUrl.lastIndexOf(".") + 1);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if ("PNG".equalsIgnoreCase(imgUrl)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			}
			byteData = baos.toByteArray();
		}
		return byteData;
	}

	public int calculateInSampleSize(BitmapFactory.Options options) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inWidthSampleSize = 0;
		int inHeightSampleSize = 0;
		// A non-positive reqHeight is derived from the image's aspect ratio and stored, so it also
		// applies to later calls.
		if (reqHeight <= 0) {
			reqHeight = reqWidth * height / width;
		}

		if (width > reqWidth) {
			inWidthSampleSize = Math.round((float) width / (float) reqWidth);
		}

		if (height > reqHeight) {
			inHeightSampleSize = Math.round((float) height / (float) reqHeight);
		}
		// The larger per-axis ratio wins and the minimum is 1. For example, 2000x1500 against
		// 700x466 gives round(2.86)=3 and round(3.22)=3, so 3.
		int inSampleSize = inWidthSampleSize > inHeightSampleSize ? inWidthSampleSize : inHeightSampleSize;
		return inSampleSize > 0 ? inSampleSize : 1;
	}

	public Bitmap decodeSampledBitmapFromByte(byte[] data) {
		if (data != null && data.length > 0) {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This bounds-only pass fills outWidth and outHeight without allocating pixels, but
			// the sample size below stays fixed at 1.
			BitmapFactory.decodeByteArray(data, 0, data.length, options);

			// 不缩放，按原图大小解码
			int inSampleSize = 1;
			LogUtil.d("decodeSampledBitmapFromByte", "decodeSampledBitmapFromByte==inSampleSize is "+inSampleSize);
			// Decode bitmap with inSampleSize set
			options.inSampleSize = inSampleSize;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		return null;
	}

	@SuppressWarnings("deprecation")
	private void setImageBitmap(ImageView imageView, BitmapDrawable bitmap) {
		if (isAdjustWH) {
			Bitmap b = bitmap.getBitmap();
			int w = b.getWidth();
			int h = b.getHeight();
			// The height keeps the bitmap's aspect ratio at the fixed width: width 600 with a
			// 1200x800 bitmap gives 400. It also replaces the view's layout params with
			// LinearLayout ones.
			int needH = (width * h) / w;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, needH);
			params.gravity = Gravity.CENTER_VERTICAL;
			imageView.setLayoutParams(params);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		// Transition drawable with a transparent drawable and the final drawable
		if (mFadeInBitmap) {

			// The drawable cross-fades from transparent to the image over FADE_IN_TIME ms. It
			// wraps the bitmap in a new drawable, so the cached drawable object itself is not
			// attached to the view.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap.getBitmap()) });

			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(new BitmapDrawable(mResources, bitmap.getBitmap()));
		}
	}

	/** 获取缓冲文件大小 */
	@SuppressLint("NewApi")
	public long getCachSize() {
		long size = 0;
		GetFileSize fSize = new GetFileSize();
		try {
			File f = new File(defaultImgDir);
			// Bytes are converted to whole MB by integer division, so a cache under 1 MB reports
			// 0. Any exception also yields 0.
			size = fSize.getFileSize(f) / (1024 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 获取本地图片
	 */
	private Bitmap getBitmapByLocal() {
		Bitmap sBitmap = null;
		// This decodes the path set by setLocalPath, without caching, and returns null if it is
		// unset or the file is missing.
		if (StringUtil.checkStr(localPath)) {
			File imgFile = new File(localPath);
			if (imgFile.exists()) {
				sBitmap = BitmapFactory.decodeFile(localPath);
			}
		}
		return sBitmap;
	}

	//-------------------加载大图-------------------
	public void loadPhoto(String url, PhotoCallback callback) {
		mPhotoCallback = callback;
		BitmapDrawable bitmapdraw = getBitmapFromInnercach(url);
		if (bitmapdraw != null) {
			// On a memory hit, the callback runs synchronously on the caller's thread before
			// loadPhoto returns.
			if (mPhotoCallback != null) {
				Bitmap bitmap = bitmapdraw.getBitmap();
				mPhotoCallback.loadFinished(bitmap);//返回用
			}
		} else {
			new AsyncImgEx(url, callback).execute();
		}
	}

	private class AsyncImgEx extends AsyncTask<String, Integer, Bitmap> {
		String url;// 图片网络地址
		PhotoCallback callback;// 本次加载的回调

		AsyncImgEx(String url, PhotoCallback callback) {
			this.url = url;
			this.callback = callback;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			//解析出BitmapDrawable
			BitmapDrawable drawable = null;
			Bitmap bitmap = getBitmapByUrl(url);
			if (bitmap != null) {
				saveBitmap(url, bitmap);
				if (Utils.hasHoneycomb()) {
					drawable = new BitmapDrawable(mResources, bitmap);
				} else {
					drawable = new RecyclingBitmapDrawable(mResources, bitmap);
				}
				addBitmapTocach(url, drawable);
			}
			// The raw bitmap goes back to the callback, while a drawable wrapping it still goes
			// into the memory cache for later loadImg or loadPhoto hits.
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			LogUtil.d(TAG, "onPostExecute==BitmapDrawable is "+result);
			// A failed load returns null, and the callback is then never called.
			if (result != null && callback != null)
				callback.loadFinished(result);
		}
	}
}
