/*
 * Sets up the shared Universal Image Loader singleton once, with an unbounded disk cache and a
 * downloader that passes each request URL through ServerSetting.apply before connecting. It also
 * builds image URLs from an id and a square size. getImageLoaderCacheDir returns null until
 * getImageLoaderInstance has run, since mCacheDir is only set there.
 */
package de.mirorix.utils;

import android.content.Context;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import de.mirorix.api.ServerSetting;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

public class ImageLoaderManager {

	/**
	 * Guards the one-time init; later calls reuse the first configuration, whatever Context they
	 * pass.
	 */
	private static boolean inited = false;
	private static File mCacheDir;
	
	public static final String OA_IMAGE_BASE_URL = "http://img.static.example/img/%d/%d/%s/%s/t";

	public static ImageLoader getImageLoaderInstance(Context applicationContext) {
		if (!inited) {
			// Uses a folder named "AlpRegio" on external storage when it is mounted, and the app's
			// private cache dir otherwise.
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				mCacheDir = new File(
						android.os.Environment.getExternalStorageDirectory(),
						"AlpRegio");
			} else {
				mCacheDir = applicationContext.getCacheDir();
			}
			if (!mCacheDir.exists())
				mCacheDir.mkdirs();
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					applicationContext)
					.discCache(new UnlimitedDiscCache(mCacheDir))
					.imageDownloader(new BaseImageDownloader(applicationContext) {
						@Override
						protected HttpURLConnection createConnection(String url) throws IOException {
							return super.createConnection(ServerSetting.apply(url));
						}
					})
					.defaultDisplayImageOptions(
							new DisplayImageOptions.Builder().cacheInMemory()
									.cacheOnDisc().build()).build();
			ImageLoader.getInstance().init(config);
			inited = true;
		}
		return ImageLoader.getInstance();
	}

	public static File getImageLoaderCacheDir() {
		return mCacheDir;
	}

	public static class ImageToLoad {

		private String mId;
		private int mSize;

		public ImageToLoad(String id, int size) {
			mId = id;
			mSize = size;
		}

		public String getUrl() {
			if (mId != null)
				return String.format(Locale.getDefault(), OA_IMAGE_BASE_URL,
						mSize, mSize, "", mId);
			else
				return null;
		}

		public String getFilename() {
			String url = getUrl();
			// The decimal hashCode of the URL, which may start with "-"; null when the id is null.
			return url != null ? String.valueOf(url.hashCode()) : null;
		}
	}

}
