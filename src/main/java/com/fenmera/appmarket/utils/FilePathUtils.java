/*
 * Builds download locations, using external storage when it is mounted and the app's internal
 * files directory otherwise. Each method creates the folder if it is missing and returns an
 * absolute path as a string; the file itself is not created.
 */
package com.fenmera.appmarket.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FilePathUtils {

	/**
	 * Always uses external storage; mkdir creates only the final folder, which sits directly under
	 * the storage root.
	 */
	public static String getDownloadDirPath() {
		File mDownloadDirRoot = Environment.getExternalStorageDirectory();
		File mDownloadDir = new File(mDownloadDirRoot.getAbsolutePath()
				+ "/bsrtDownload");
		if (!mDownloadDir.exists()) {
			mDownloadDir.mkdir();
		}
		return mDownloadDir.getAbsolutePath();
	}

	/**
	 * The file name is the current time in milliseconds plus "bsrt.apk", so a call returning 123
	 * gives .../btDownload/123bsrt.apk, and calls in different milliseconds get different names.
	 */
	public static String getDownloadAPkPath(Context mContext) {
		String path;
		// Any state other than MEDIA_MOUNTED, such as read-only, falls back to internal storage.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			path = mContext.getFilesDir().getAbsolutePath()
					+ "/btDownload/"
					+ System.currentTimeMillis() + "bsrt.apk";
			String dir = mContext.getFilesDir().getAbsolutePath()
					+ "/btDownload";
			File mDownloadDir = new File(dir);
			if (!mDownloadDir.exists()) {
				mDownloadDir.mkdir();
			}
		} else {
			String dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/btDownload";
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/btDownload/" + System.currentTimeMillis() + "bsrt.apk";
			File mDownloadDir = new File(dir);
			if (!mDownloadDir.exists()) {
				mDownloadDir.mkdir();
			}
		}

		return path;
	}
	/**
	 * Picks the folder the same way but uses the caller's name as the file name unchanged; a null
	 * name becomes "null" through string concatenation.
	 */
	public static String getDownloadAPkPath(Context mContext, String name) {
		String path;
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			path = mContext.getFilesDir().getAbsolutePath()
					+ "/btDownload/"
					+ name;
			String dir = mContext.getFilesDir().getAbsolutePath()
					+ "/btDownload";
			File mDownloadDir = new File(dir);
			if (!mDownloadDir.exists()) {
				mDownloadDir.mkdir();
			}
		} else {
			String dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/btDownload";
			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/btDownload/" + name;
			File mDownloadDir = new File(dir);
			if (!mDownloadDir.exists()) {
				mDownloadDir.mkdir();
			}
		}

		return path;
	}
}
