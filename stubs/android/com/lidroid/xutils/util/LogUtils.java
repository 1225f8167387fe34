// Stand-in for xUtils 2's LogUtils: android.util.Log with a settable tag prefix; null messages are allowed.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

	public static String customTagPrefix = "";
	public static boolean allowI = true;

	private static String tag() {
		return customTagPrefix == null || customTagPrefix.length() == 0 ? "xUtils" : customTagPrefix;
	}

	public static void i(String content) {
		if (allowI) {
			Log.i(tag(), String.valueOf(content));
		}
	}

	public static void e(String content) {
		Log.e(tag(), String.valueOf(content));
	}

	public static void e(String content, Throwable tr) {
		Log.e(tag(), String.valueOf(content), tr);
	}
}
