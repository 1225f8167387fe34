/*
 * Downloads a new build of this app, shows progress in a notification, and installs the file only
 * after a signature check. onHandleIntent first posts an indeterminate notification. It then
 * starts an xUtils download of the "url" extra to a fresh path from FilePathUtils. The callbacks
 * reuse the same builder and notification ID to show a percentage. On completion isSignedLikeSelf
 * must confirm the package name and signatures match the installed app before InstallApkUtils is
 * called; otherwise the file is deleted.
 */
package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.fenmera.appmarket.R;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.Arrays;

/**
 * 更新自己
 * 
 * @see IntentService
 */
public class UpdateSelfService extends IntentService {

	/**
	 * A single ID makes each update replace the same notification and lets cancel remove it.
	 */
	private static final int ID = 0;
	NotificationManager mNotifyManager;
	private Resources resources;
	private NotificationCompat.Builder mBuilder;

	public UpdateSelfService() {
		super("com.fenmera.appmarket.service.UpdateSelfService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		resources = getResources();
		showNoti();
		download(intent);
	}

	private void showNoti() {
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle(
				resources.getString(R.string.app_name) + "更新")
				.setContentText("连接中....").setSmallIcon(R.drawable.ic_launcher);
		// Indeterminate bar while connecting; the max and progress values are ignored in this
		// mode.
		mBuilder.setProgress(100, 100, true);
		mNotifyManager.notify(ID, mBuilder.build());
	}

	private void download(Intent intent) {
		// 5000 is the timeout handed to the xUtils client.
		HttpUtils http = new HttpUtils(5000);
		http.download(intent.getStringExtra("url"),
				FilePathUtils.getDownloadAPkPath(getApplicationContext()), true, true,
				new RequestCallBack<File>() {

					@Override
					public void onFailure(HttpException error, String message) {
						LogUtils.i(error.getMessage() + "--:" + message);
						mNotifyManager.cancel(ID);
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						super.onLoading(total, current, isUploading);
						// The percentage is computed on longs before the cast: total 2,000,000 and
						// current 500,000 give 500,000 * 100 / 2,000,000 = 25%.
						mBuilder.setProgress((int) total, (int) current, false);
						mBuilder.setContentText("下载进度:" + (int) (current * 100
								/ total) + "%");
						mNotifyManager.notify(ID, mBuilder.build());
					}

					@Override
					public void onSuccess(ResponseInfo<File> response) {
						// A null result or a failed check removes the notification and deletes the
						// downloaded file, so that package is never passed to the installer.
						if (response.result == null || !isSignedLikeSelf(response.result)) {
							LogUtils.i("apk signature mismatch");
							mNotifyManager.cancel(ID);
							if (response.result != null) {
								response.result.delete();
							}
							return;
						}
						mBuilder.setProgress(0, 0, false);
						mBuilder.setContentText("安装");
						mNotifyManager.notify(ID, mBuilder.build());
						// Cancelling right after the final notify removes the notification before
						// the installer is opened.
						mNotifyManager.cancel(ID);
						InstallApkUtils.installApk(getApplicationContext(), response.result);
					}
				});

	}

	/**
	 * Returns false if the archive cannot be read, carries no signatures, or has a different
	 * package name. Otherwise it compares the installed package's signature array with the
	 * archive's element by element, so count and order must match; a missing installed package
	 * also gives false.
	 */
	private boolean isSignedLikeSelf(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo self = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return self.signatures != null
					&& Arrays.equals(self.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
