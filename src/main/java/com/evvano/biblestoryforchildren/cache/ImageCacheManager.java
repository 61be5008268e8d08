package com.evvano.biblestoryforchildren.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.toolbox.ImageLoader;
import com.evvano.biblestoryforchildren.VolleySingleton;
import com.evvano.biblestoryforchildren.utils.Utils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The image loader of the app's request queue, with its bitmaps kept on disk in the app's cache
 * dir.
 */
public class ImageCacheManager {

	public enum CacheType {
		DISK
	}

	private static ImageCacheManager instance;

	private ImageLoader imageLoader;
	private File cacheDir;

	public static synchronized ImageCacheManager getInstance() {
		if (instance == null) {
			instance = new ImageCacheManager();
		}
		return instance;
	}

	/**
	 * Opens the disk cache under uniqueName in the app's cache dir. A call for the folder already
	 * open keeps the cache and loader it has.
	 */
	public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
		File dir = new File(context.getCacheDir(), uniqueName);
		if (imageLoader != null && dir.equals(cacheDir)) {
			return;
		}
		cacheDir = dir;
		imageLoader = new ImageLoader(VolleySingleton.getInstance(context).getRequestQueue(),
				new DiskLruImageCache(dir, cacheSize, compressFormat, quality));
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Bitmaps stored by the MD5 of the loader's key, since the disk cache takes only short plain
	 * names.
	 */
	private static class DiskLruImageCache implements ImageLoader.ImageCache {

		private DiskLruCache diskCache;
		private final Bitmap.CompressFormat compressFormat;
		private final int quality;

		DiskLruImageCache(File dir, int cacheSize, Bitmap.CompressFormat compressFormat, int quality) {
			this.compressFormat = compressFormat;
			this.quality = quality;
			try {
				diskCache = DiskLruCache.open(dir, 1, 1, cacheSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Bitmap getBitmap(String url) {
			if (diskCache == null) {
				return null;
			}
			try {
				DiskLruCache.Snapshot snapshot = diskCache.get(Utils.getMD5(url));
				if (snapshot == null) {
					return null;
				}
				try {
					InputStream in = snapshot.getInputStream(0);
					return BitmapFactory.decodeStream(in);
				} finally {
					snapshot.close();
				}
			} catch (IOException e) {
				return null;
			}
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			if (diskCache == null) {
				return;
			}
			try {
				DiskLruCache.Editor editor = diskCache.edit(Utils.getMD5(url));
				if (editor == null) {
					return;
				}
				OutputStream out = editor.newOutputStream(0);
				boolean written = bitmap.compress(compressFormat, quality, out);
				out.close();
				if (written) {
					editor.commit();
				} else {
					editor.abort();
				}
				diskCache.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
