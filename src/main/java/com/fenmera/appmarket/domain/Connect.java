/*
 * Opens a companion app, or fetches it when it is missing. If the package com.fenmera.assistant
 * appears among the user apps, its ConnectActivity is brought forward. Otherwise a DownloadTask
 * runs on a pool thread. It downloads the APK from a URL held in resources, shows progress in the
 * caller's notification and hands the finished file to the installer. Because start shuts the
 * executor down after its one submission, each instance can start only one download.
 */
package com.fenmera.appmarket.domain;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.fenmera.appmarket.R;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.utils.DataFormatUtils;
import com.fenmera.appmarket.utils.FilePathUtils;
import com.fenmera.appmarket.utils.InstallApkUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Connect {
	
	/**
	 * Holds the single DownloadTask; once shut down it lets that task finish but refuses any
	 * further submissions.
	 */
	private ExecutorService service;
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private Resources resources;
	private Context context;
	/**
	 * The one notification id for every progress update and the final cancel, so each update
	 * replaces the same notification.
	 */
	private int ID;
	
	public Connect(NotificationManager mNotifyManager,NotificationCompat.Builder mBuilder,Resources resources,Context context,int ID) {
		this.mNotifyManager=mNotifyManager;
		this.mBuilder=mBuilder;
		this.resources=resources;
		this.context=context;
		this.ID=ID;
		service=Executors.newCachedThreadPool();
	}
	private void start() {
		DownloadTask downloadTask=new DownloadTask();
		service.submit(downloadTask);
		// shutdown does not interrupt the submitted task; it only rejects later submits.
		service.shutdown();
	}
	
	private void launch(){
		Intent intent = new Intent();
		// Brings an existing instance of the activity to the front instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.setClassName("com.fenmera.assistant","com.fenmera.assistant.act.ConnectActivity");
		context.startActivity(intent);
	}
	
	public void startContact() {
		// Installed: open it; otherwise download and install it.
		if(AppInfoProvider.getUserApps(context).contains("com.fenmera.assistant")){
			launch();
		}else {
			start();
		}
	}
	
	class DownloadTask implements Callable<Boolean>{
		
		@Override
		public Boolean call() throws Exception {
			
			// The bar stays indeterminate until bytes start arriving.
			mBuilder.setContentTitle("连接器下载")
			    .setContentText("正在下载...")
			    .setProgress(0, 0, true)
			    .setSmallIcon(R.drawable.ic_launcher);
			mNotifyManager.notify(ID, mBuilder.build());
			
			String fileName="bsrtContact.apk";
			URL url;
			// The same file name is used on every attempt, so a 304 reply can install the copy
			// already on disk.
			File file = new File(FilePathUtils.getDownloadAPkPath(context,fileName));
			FileOutputStream fos = null;
			try {
				url = new URL(resources.getString(R.string.download_helper));
				HttpURLConnection conn=(HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(5*1000);
				// a 304 reply means the previously downloaded apk is still current
				conn.setRequestProperty("If-Modified-Since", DataFormatUtils.MS2GMT(file.lastModified()));
				int total=conn.getContentLength();
				int code = conn.getResponseCode();
				if(code==HttpURLConnection.HTTP_NOT_MODIFIED){
					mBuilder.setProgress(0, 0, false);
					mBuilder.setContentText("点击安装");
					mNotifyManager.notify(ID, mBuilder.build());
					LogUtils.e("304");
					InstallApkUtils.installApk(context, file);
					return true;
				}else if(code==HttpURLConnection.HTTP_OK){
					LogUtils.e("200");
					InputStream is=conn.getInputStream();
					fos=new FileOutputStream(file);
					// A 12 KB read buffer.
					byte[] buff=new byte[1024*12];
					int len=-1;
					int curent=0;
					while ((len=is.read(buff))!=-1) {
						
						fos.write(buff, 0, len);
						fos.flush();
						curent+=len;
						// Percent is computed in long so large files don't overflow int; for
						// example, 600000 of 1200000 bytes gives 600000*100/1200000 = 50.
						mBuilder.setProgress(100, (int) (curent*100L/total), false);
						mNotifyManager.notify(ID, mBuilder.build());
					}
					fos.close();
					is.close();
					// A size that differs from the announced length means a truncated transfer;
					// the partial file is deleted so a later 304 cannot install it.
					if(total==file.length()){
						InstallApkUtils.installApk(context, file);
						return true;
					}else{
						file.delete();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// a connection cut mid-transfer leaves a part that must not be taken as current next time
				if(fos!=null){
					file.delete();
				}
			}
			// Reached on a failed attempt or any code other than 200 or 304: the notification is
			// removed and false is returned.
			mNotifyManager.cancel(ID);
			return false;
		}
	}
}
