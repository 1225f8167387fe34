package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Stand-in for Tencent Bugly's crash reporting service: the one call the app makes. The served
 * package sends reports to its maker's servers from the first call on, which this build must not
 * reach, so nothing is reported.
 */
public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}
