/*
 * Loads images off the main thread for the singleton returned by getInstance, and caches each
 * decoded Drawable under its URL in soft references. fetchDrawableOnThread and fetchAvatarOnThread
 * each hand a Loader to fetchOnThread. fetchOnThread answers from the cache when it can; otherwise
 * it marks the URL as loading, runs the Loader on a new thread and posts the result to the
 * ImageCallback on the main thread. A record photo is read from a copy on external storage, then
 * from a local file path, then from the network. A downloaded photo is written to that copy before
 * it is decoded.
 */
package com.prinodor.babybang;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 异步加载图片: 记录照片(本地保存一份)和头像
 */
public class DrawableManager {
	private static final String TAG = "DrawableManager";
	private static DrawableManager instance;
	/**
	 * Photos and avatars share this map, keyed by URL. The garbage collector may clear a
	 * SoftReference under memory pressure, and the next fetch then loads the image again.
	 */
	private final Map<String, SoftReference<Drawable>> drawableMap = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	/**
	 * Holds URLs whose load has started and whose callback has not yet run; each entry is removed
	 * on the main thread just before its callback.
	 */
	private final Set<String> loadingUrls = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Bound to the main looper, so every ImageCallback runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Created lazily; the method is synchronized so two threads asking at once still share one
	 * instance.
	 */
	public static synchronized DrawableManager getInstance() {
		if (instance == null) {
			instance = new DrawableManager();
		}
		return instance;
	}

	/**
	 * 该地址的图片是否正在加载
	 */
	public boolean containsUrl(String url) {
		return loadingUrls.contains(url);
	}

	/**
	 * 已加载过的照片直接返回，否则在后台依次从本地保存的照片、未上传记录的本地文件、服务器加载，加载完成后回调
	 */
	public Drawable fetchDrawableOnThread(final RecordBean recordBean, final ImageCallback callback) {
		final String url = recordBean.getPhotoUrl();
		return fetchOnThread(url, callback, new Loader() {
			public Drawable load() throws IOException {
				// When external storage is not mounted, dir is null and the photo is neither read
				// from nor written to a stored copy.
				File dir = getPhotoDir();
				File stored = dir == null ? null : new File(dir,
						Utils.createPhotoFileName(recordBean.getRemoteId()));
				// A zero-length copy counts as absent, so the photo is loaded again.
				if (stored != null && stored.length() > 0) {
					return decodeFile(stored);
				}
				// When a record's photo URL is a file path on the device, that file is decoded
				// directly.
				File local = new File(url);
				if (local.exists()) {
					return decodeFile(local);
				}
				// With no storage directory, the image is decoded straight from the network and
				// not kept.
				if (stored == null) {
					return decodeStream(url);
				}
				InputStream in = fetch(url);
				// append is false, so any earlier content of the copy is replaced.
				OutputStream out = new FileOutputStream(stored, false);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
				return decodeFile(stored);
			}
		});
	}

	/**
	 * 加载头像，不保存到本地(由调用者保存)
	 */
	public Drawable fetchAvatarOnThread(final String url, final ImageCallback callback) {
		return fetchOnThread(url, callback, new Loader() {
			public Drawable load() throws IOException {
				return decodeStream(url);
			}
		});
	}

	/**
	 * The caller owns the returned stream and must close it. Connecting waits up to 20 s and each
	 * read up to 60 s.
	 */
	public InputStream fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(60000);
		return conn.getInputStream();
	}

	/**
	 * @return {inSampleSize, 缩放后的宽, 缩放后的高}，使长边不超过maxLength
	 */
	public static int[] computeSampleSize(BitmapFactory.Options options, int maxLength) {
		int width = options.outWidth;
		int height = options.outHeight;
		int longer = Math.max(width, height);
		int sampleSize = 1;
		// Doubles the factor until the long side fits. For 3000x2000 with maxLength 1024 the loop
		// tries 3000, then 1500, then 750, and returns {4, 750, 500}. A zero or negative size
		// stays at factor 1.
		while (longer / sampleSize > maxLength) {
			sampleSize *= 2;
		}
		return new int[] { sampleSize, width / sampleSize, height / sampleSize };
	}

	private interface Loader {
		Drawable load() throws IOException;
	}

	private Drawable fetchOnThread(final String url, final ImageCallback callback,
			final Loader loader) {
		// A cleared soft reference counts as a miss, so the image is loaded again.
		SoftReference<Drawable> ref = drawableMap.get(url);
		if (ref != null && ref.get() != null) {
			return ref.get();
		}
		// Marked before the thread starts, so containsUrl already reports the load when this
		// method returns null.
		loadingUrls.add(url);
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = null;
				try {
					// Any exception leaves drawable null. The error is logged, nothing is cached,
					// and null is still passed to the callback.
					drawable = loader.load();
				} catch (Exception e) {
					Log.e(TAG, "load " + url + ":" + e.getMessage());
				}
				if (drawable != null) {
					drawableMap.put(url, new SoftReference<Drawable>(drawable));
				}
				final Drawable loaded = drawable;
				handler.post(new Runnable() {
					public void run() {
						// Removed on the main thread before the callback runs, so containsUrl is
						// already false inside the callback.
						loadingUrls.remove(url);
						callback.imageLoaded(loaded, url);
					}
				});
			}
		}.start();
		// null means the image will arrive through the callback; a non-null return from the cache
		// means the callback is not called.
		return null;
	}

	private static File getPhotoDir() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.PHOTO_DIR_NAME);
		// The result of mkdirs is not checked, and an existing directory is returned as it is.
		dir.mkdirs();
		return dir;
	}

	private static Drawable decodeFile(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so no pixels are allocated before the sample
		// size is known.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		// Keeps the long side at most 1024 pixels to limit memory; avatars decoded through
		// decodeStream are not scaled.
		options.inSampleSize = computeSampleSize(options, 1024)[0];
		options.inJustDecodeBounds = false;
		return toDrawable(BitmapFactory.decodeFile(file.getPath(), options));
	}

	private Drawable decodeStream(String url) throws IOException {
		InputStream in = fetch(url);
		try {
			return toDrawable(BitmapFactory.decodeStream(in));
		} finally {
			in.close();
		}
	}

	private static Drawable toDrawable(android.graphics.Bitmap bitmap) {
		// An undecodable image gives a null bitmap and therefore a null Drawable.
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}
}
