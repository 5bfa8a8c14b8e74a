/*
 * Serves bitmaps for ImageViews from one shared instance. loadImage tags the view with the path
 * and answers from the memory cache when it can; otherwise it queues a task. addTask pairs each
 * queued task with one pool run, which picks the oldest or newest waiting task, loads and caches
 * the bitmap, then posts it back to the main thread. mLruCache is public so callers can evict a
 * path whose picture has changed.
 */
package com.mp.vago.imageutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews off the UI thread: a local file or, when fromNet is true, a
 * download. Bitmaps are decoded at about the view's size and kept in a memory cache. A view
 * only gets the bitmap of the path it was last asked to show (its tag).
 */
public class ImageLoader {
	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader mInstance;

	public LruCache<String, Bitmap> mLruCache;
	private ExecutorService mThreadPool;
	private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	private Type mType;
	private Handler mUiHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		mType = type;
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		// 缓存为可用内存的1/8, measured in bytes
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mLruCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static ImageLoader getInstance() {
		// The default is one thread with newest-first order, so the latest request is served next.
		return getInstance(1, Type.LIFO);
	}

	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		// Only the first call creates the loader; later calls return it and ignore their thread
		// count and type.
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	public void loadImage(final String path, final ImageView imageView, final boolean fromNet) {
		// The tag is set before anything else so that a task finishing for an earlier path finds a
		// different tag and leaves the view alone.
		imageView.setTag(path);
		Bitmap bm = mLruCache.get(path);
		if (bm != null) {
			imageView.setImageBitmap(bm);
			return;
		}
		final int[] size = getImageViewSize(imageView);
		addTask(new Runnable() {
			@Override
			public void run() {
				// Checked again on the worker because another queued task may have loaded the same
				// path meanwhile.
				Bitmap bitmap = mLruCache.get(path);
				if (bitmap == null) {
					bitmap = fromNet ? downloadBitmap(path, size[0], size[1]) : decodeFile(path, size[0], size[1]);
					if (bitmap == null) {
						// A failed decode or download leaves the view as it is and caches nothing,
						// so a later call retries.
						return;
					}
					mLruCache.put(path, bitmap);
				}
				final Bitmap result = bitmap;
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private void addTask(Runnable task) {
		synchronized (mTasks) {
			mTasks.add(task);
		}
		// each pool run takes one waiting task: the oldest (FIFO) or the newest (LIFO)
		mThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable next;
				synchronized (mTasks) {
					// The list always has a task here, since each execute follows exactly one add.
					next = mType == Type.FIFO ? mTasks.removeFirst() : mTasks.removeLast();
				}
				next.run();
			}
		});
	}

	private int[] getImageViewSize(ImageView imageView) {
		DisplayMetrics metrics = imageView.getContext().getResources().getDisplayMetrics();
		int width = imageView.getWidth();
		// Before layout the width is 0, so the max width is used when set (it defaults to
		// Integer.MAX_VALUE), else the screen width.
		if (width <= 0) {
			width = imageView.getMaxWidth() > 0 && imageView.getMaxWidth() < Integer.MAX_VALUE ? imageView.getMaxWidth() : metrics.widthPixels;
		}
		int height = imageView.getHeight();
		if (height <= 0) {
			height = imageView.getMaxHeight() > 0 && imageView.getMaxHeight() < Integer.MAX_VALUE ? imageView.getMaxHeight() : metrics.heightPixels;
		}
		return new int[] { width, height };
	}

	private Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the bounds to pick a sample size; the second decodes at that
		// size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private Bitmap downloadBitmap(String path, int reqWidth, int reqHeight) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			is.close();
			byte[] data = bytes.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sample = 1;
		// Doubles while both halved sides still reach the request: 2000x1500 for 500x400 gives 2,
		// since 2000/4 = 500 fits but 1500/4 = 375 is below 400.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}
}
