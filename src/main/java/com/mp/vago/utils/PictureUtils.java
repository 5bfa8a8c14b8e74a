/*
 * Decodes an image file at reduced resolution. A bounds-only first pass reads its size, the sample
 * size is taken from the ratios to 480×800, and the file is decoded again.
 */
package com.mp.vago.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a picture file at a reduced size for upload.
 */
public class PictureUtils {
	private static final int MAX_WIDTH = 480;
	private static final int MAX_HEIGHT = 800;

	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int inSampleSize = 1;
		if (options.outHeight > MAX_HEIGHT || options.outWidth > MAX_WIDTH) {
			int heightRatio = Math.round((float) options.outHeight / (float) MAX_HEIGHT);
			int widthRatio = Math.round((float) options.outWidth / (float) MAX_WIDTH);
			// The smaller ratio is used. Example: 1920×2560 gives a height ratio of round(3.2) = 3
			// and a width ratio of 4, so the sample size is 3.
			inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}
}
