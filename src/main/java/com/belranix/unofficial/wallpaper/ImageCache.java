/*
 * Process-wide cache of thumbnail drawables keyed by asset path, built on the first getInstance
 * call. getThumbnail answers from the cache or starts the given ThumbnailTask on the shared pool,
 * and that task fills the cache later through put.
 */
package com.belranix.unofficial.wallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/** Decoded thumbnails by asset path, kept in an eighth of the app's memory class. */
public final class ImageCache {

	private static ImageCache instance;
	private final LruCache<String, BitmapDrawable> cache;

	private ImageCache(int maxBytes) {
		this.cache = new LruCache<String, BitmapDrawable>(maxBytes) {
			@Override
			protected int sizeOf(String assetPath, BitmapDrawable drawable) {
				// Counts bitmap bytes, so the limit caps bytes rather than entries.
				return drawable.getBitmap().getByteCount();
			}
		};
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			// Example: a memory class of 64 gives 64 * 1024 * 1024 / 8 = 8388608 bytes.
			instance = new ImageCache(memoryClass * 1024 * 1024 / 8);
		}
		return instance;
	}

	/** Gives the cached thumbnail, or null after starting the task that decodes it. */
	public BitmapDrawable getThumbnail(String assetPath, ThumbnailTask task) {
		BitmapDrawable drawable = this.cache.get(assetPath);
		if (drawable == null) {
			// An AsyncTask runs only once, so every miss needs a task that has not yet been
			// started.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return drawable;
	}

	void put(String assetPath, BitmapDrawable drawable) {
		this.cache.put(assetPath, drawable);
	}
}
