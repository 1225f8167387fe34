package com.fenmera.appmarket.download;

import android.content.Context;

/**
 * Holds the download manager of the process. Nothing starts it as an Android Service: callers only
 * ask it for the manager, from any context.
 */
public class DownloadService {

	private static DownloadManager downloadManager;
	private static Context managerContext;

	public static synchronized DownloadManager getDownloadManager(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// One application context per process, so one manager; a new one (a fresh test
		// application) gets a manager of its own.
		if (downloadManager == null || managerContext != appContext) {
			downloadManager = new DownloadManager(appContext);
			managerContext = appContext;
		}
		return downloadManager;
	}
}
