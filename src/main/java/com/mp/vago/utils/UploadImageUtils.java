package com.mp.vago.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * The register photo: the temp file that the camera and the crop write, the file path of a
 * picture picked from the gallery, and scaling the cropped picture down.
 */
public class UploadImageUtils {
	private static final String TEMP_NAME = "temp_photo.jpg";

	public File getTempFile() {
		File folder = new File(Environment.getExternalStorageDirectory() + CommonUtil.IMG_CACHE);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Always the same name, so each new photo overwrites the last.
		return new File(folder, TEMP_NAME);
	}

	public String parsePicturePath(Context context, Uri uri) {
		// file URIs carry the path directly. Others are looked up in the DATA column, which gives
		// null when no row is returned.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	// scale: the picture's sides are divided by it
	public Bitmap setScaleBitmap(Bitmap photo, int scale) {
		if (photo == null) {
			return null;
		}
		// scale must be non-zero. Example: 960×1280 with scale 2 gives 480×640. Sides never drop
		// below 1.
		Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, photo.getWidth() / scale), Math.max(1, photo.getHeight() / scale), true);
		if (small != photo) {
			// createScaledBitmap may return photo itself, which must not be recycled. Otherwise
			// the caller must not use photo afterwards.
			photo.recycle();
		}
		return small;
	}
}
