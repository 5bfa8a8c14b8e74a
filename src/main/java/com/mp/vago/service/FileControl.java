package com.mp.vago.service;

import android.os.Environment;

import com.mp.vago.utils.CommonUtil;

import java.io.File;

/**
 * Makes the app's folders on external storage: the picture folder (camera shots, the
 * register photo's temp file, saved pictures).
 */
public class FileControl {

	/**
	 * Makes the picture folder and any missing parents. When the folder already exists, this does
	 * nothing.
	 */
	public void createFolder() {
		File folder = new File(Environment.getExternalStorageDirectory() + CommonUtil.IMG_CACHE);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}
}
