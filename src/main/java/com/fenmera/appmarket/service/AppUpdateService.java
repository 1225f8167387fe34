package com.fenmera.appmarket.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import com.fenmera.appmarket.AppUpdateActivity;
import com.fenmera.appmarket.MainActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.domain.Appinfo2Server;
import com.fenmera.appmarket.domain.UpdateData;
import com.fenmera.appmarket.domain.UpdateInfo;
import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.inet.INetData;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.BadgeUtil;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;

/**
 * 应用更新服务，异步操作
 * 
 * 
 */
public class AppUpdateService extends IntentService implements INetData {
	private String json;
	private SharedPreferences sp;
	public static boolean isUpdate;// 已更新
	private static boolean isNoti = false;
	OkHttpClient client;
	UpdateInfo updateInfo;

	public AppUpdateService() {
		super(AppUpdateService.class.getName());
		client = APPMarketApplication.client;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		sp = getSharedPreferences("bsrt", Context.MODE_PRIVATE);

		if (sp.getBoolean("setting_appUpdate", true)) {
			List<Appinfo2Server> appinfo2Server = AppInfoProvider
					.getAppinfo2Server(getApplicationContext());
			Gson gson = new Gson();
			json = gson.toJson(appinfo2Server);
			loadData();
		}
	}

	@Override
	public void loadData(String... params) {
		// 检查应用是否有更新案例
		String token = "";
		if (DeviceService.regDevice != null) {
			token = DeviceService.regDevice.getToken();
		}
		RequestBody body = new FormEncodingBuilder().add("info", json)
				.add("token", token).build();

		Request request = new Request.Builder().url(URLPaths.LURL_UPDATE)
				.post(body).build();

		try {
			Response res = client.newCall(request).execute();
			if (res.isSuccessful()) {
				isUpdate = true;
				preData(res.body().string());

				Intent intent = new Intent();
				intent.setAction("com.fenmera.updateinfo");
				intent.putExtra("list", updateInfo);

				// 应用有可以升级时提示通知
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
						&& updateInfo.getData().size() > 0 && !isNoti) {
					BadgeUtil.setBadgeCount(getApplicationContext(), updateInfo
							.getData().size());
					showUpdateNotification(updateInfo.getData().size(), updateInfo);
					isNoti = true;
				}
				sendBroadcast(intent);

			}
		} catch (IOException e) {
		}
	}

	@Override
	public void preData(String json) {
		Gson gson = new Gson();
		// 解析并封装成实体类
		updateInfo = gson.fromJson(json, UpdateInfo.class);
	}

	/**
	 * 显示更新应用通知
	 * 
	 * @param count
	 * @param content
	 */
	@SuppressLint("NewApi")
	private void showUpdateNotification(int count, UpdateInfo content) {
		// 获取通知管理对象
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		String title = getString(R.string.app_notify_update_title, count + "");
		PendingIntent contentIntent = PendingIntent.getActivities(this, 0,
				makeMessageIntentStack(this, content),
				PendingIntent.FLAG_CANCEL_CURRENT);
		int icon = R.drawable.ic_launcher;

		Notification notif = new Notification();
		notif.tickerText = title;
		notif.icon = icon;
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.notify_app_update);

		notif.contentIntent = contentIntent;
		contentView.setTextViewText(R.id.tv_title, title);
		List<UpdateData> data = content.getData();
		int ivsize = data.size();
		for (int i = 0; i < ivsize && i <= 6; i++) {
			UpdateData updateData = data.get(i);
			// 前六个应用显示图标
			switch (i) {
			case 0:
				contentView.setImageViewBitmap(R.id.iv_app1,
						AppInfoProvider.getAppIcon(getApplicationContext(),
								updateData.getName()));
				break;
			case 1:
				contentView.setImageViewBitmap(R.id.iv_app2,
						AppInfoProvider.getAppIcon(getApplicationContext(),
								updateData.getName()));
				break;
			case 2:
				contentView.setImageViewBitmap(R.id.iv_app3,
						AppInfoProvider.getAppIcon(getApplicationContext(),
								updateData.getName()));
				break;
			case 3:
				contentView.setImageViewBitmap(R.id.iv_app4,
						AppInfoProvider.getAppIcon(getApplicationContext(),
								updateData.getName()));
				break;
			case 4:
				contentView.setImageViewBitmap(R.id.iv_app5,
						AppInfoProvider.getAppIcon(getApplicationContext(),
								updateData.getName()));
				break;
			case 5:
				contentView.setImageViewBitmap(R.id.iv_app6,
						AppInfoProvider.getAppIcon(getApplicationContext(),
								updateData.getName()));
				break;

			default:
				break;
			}

		}
		notif.contentView = contentView;
		notif.defaults = Notification.DEFAULT_ALL;

		// 点击更新
		nm.notify(R.string.app_notify_update_title, notif);
	}

	/**
	 * 点击通知后打开的页面栈：主页面和更新页面
	 * 
	 * @param mContext
	 * @param content
	 * @return
	 */
	@SuppressLint("NewApi")
	private Intent[] makeMessageIntentStack(Context mContext,
			UpdateInfo content) {
		Intent[] intents = new Intent[2];

		intents[0] = Intent.makeRestartActivityTask(new ComponentName(mContext,
				MainActivity.class));
		intents[1] = new Intent(mContext, AppUpdateActivity.class);

		intents[1].putExtra(AppUpdateActivity.CONTENT, content);

		return intents;
	}

}
