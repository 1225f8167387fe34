/*
 * Handles package-installed broadcasts: it looks up the new package in the RecommendBoutique table
 * and records the install through DownloadInstallRecordService. If the clear-APK setting is on, it
 * also deletes the downloaded APK on a worker thread and notifies the application's handler. The
 * looked-up row is kept in the rb field so the thread can read it after onReceive returns.
 */
package com.fenmera.appmarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;

import com.fenmera.appmarket.domain.RecommendBoutique;
import com.fenmera.appmarket.service.DownloadInstallRecordService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;

public class InstallReceiver extends BroadcastReceiver {
	
	private APPMarketApplication application;
	private Context mContext;
	String packageName;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String action = intent.getAction();
		if (action.equals("android.intent.action.PACKAGE_ADDED")) {
			// The data URI has the form package:name, so its scheme-specific part is the bare
			// package name matched against the name column.
			packageName = intent.getData().getSchemeSpecificPart();
			DbUtils dbUtils = DbUtils.create(context);
			sp = context.getSharedPreferences("bsrt",
					Context.MODE_PRIVATE);
			try {
				rb = dbUtils.findFirst(Selector.from(RecommendBoutique.class)
						.where("name", "=", packageName));
				if (rb != null) {
					Intent service = new Intent(mContext, DownloadInstallRecordService.class);
					service.putExtra("id", rb.getAppId());
					// The row's app id and type "2" go to the record service; no service starts
					// when the package is not in the table.
					service.putExtra("type", "2");
					mContext.startService(service);
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
			boolean clearApk = sp.getBoolean("setting_clearAPk", false);
			if (clearApk) {
				new Thread(){
					@Override
					public void run() {
						if(rb!=null){
							String fileSavePath = rb.getFileSavePath();
							File file = new File(fileSavePath);
							if(file.exists()){
								boolean deleted = file.delete();
								if(deleted){
									application = (APPMarketApplication) mContext.getApplicationContext();
									Message msg = application.handler.obtainMessage();
									msg.obj=rb.getApkName();
									msg.what=0;
									application.handler.sendMessage(msg);
								}
							}
						}
					}
				}.start();
			}
		}
	}

		private RecommendBoutique rb;
		private SharedPreferences sp;

}
