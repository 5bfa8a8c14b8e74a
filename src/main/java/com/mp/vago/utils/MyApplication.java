package com.mp.vago.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application: values the screens hand to each other, the session cookie store and the
 * Universal Image Loader set-up.
 */
public class MyApplication extends Application {
	// 当前学校
	public static String SCHOOLID = "";
	public static String SCHOOLNAME = "";
	// true after a post is published, so the list reloads
	public static boolean POSTSTATE = false;
	// like state of the row last opened; "-1" / -1 mean nothing changed
	public static String ISLIKED = "-1";
	public static String LIKETIMES = "-1";
	public static int LIKEPOSITION = -1;
	public static String REPLIES = "-1";
	// 已选择的图片
	public static List<Map<String, Object>> mSelectedImage = new ArrayList<Map<String, Object>>();

	/**
	 * Stays 0 if the package info cannot be read.
	 */
	public int localVersion = 0;
	private PersistentCookieStore cookieStore;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Pictures are kept on disk in the same cache folder that Set empties.
		File cacheDir = null;
		// External cache is used only while storage is mounted. getExternalCacheDir can still
		// return null, hence the internal fallback.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = getExternalCacheDir();
		}
		if (cacheDir == null) {
			cacheDir = getCacheDir();
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.defaultDisplayImageOptions(options)
				.build();
		// Must run before any displayImage call. Application.onCreate runs before any activity.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Synchronized so the store is made at most once, even when parsers ask from several threads.
	 */
	public synchronized PersistentCookieStore getCookies() {
		if (cookieStore == null) {
			cookieStore = new PersistentCookieStore(this);
		}
		return cookieStore;
	}

	public static void ShowToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
