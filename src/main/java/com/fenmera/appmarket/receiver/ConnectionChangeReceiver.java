/*
 * Reacts to connectivity broadcasts. When mobile or wifi is connected, it starts AppUpdateService
 * unless AppUpdateService.isUpdate is set, starts Baidu push work if DeviceService.regDevice is
 * null, and shows a toast naming the network type. When neither is connected, it only shows a
 * no-network toast.
 */
package com.fenmera.appmarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.fenmera.appmarket.service.AppUpdateService;
import com.fenmera.appmarket.service.DeviceService;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// devices without a mobile or wifi radio report no NetworkInfo
		boolean mobConnected = mobNetInfo != null && mobNetInfo.isConnected();
		boolean wifiConnected = wifiNetInfo != null && wifiNetInfo.isConnected();
		// Wifi is tested first, so when both networks are up the wifi branch and its toast win.
		if (mobConnected || wifiConnected) {
			if (wifiConnected) {// 已连接wifi
				// While the static isUpdate flag is set, repeated connectivity broadcasts do not
				// start the update service again.
				if (!AppUpdateService.isUpdate) {
					Intent updateService = new Intent(context,
							AppUpdateService.class);
					context.startService(updateService);
				}
				registerDevice(context);
				Toast.makeText(context, "已连上wifi,可放心下载应用!", Toast.LENGTH_LONG)
						.show();

			} else if (mobConnected) {
				if (!AppUpdateService.isUpdate) {
					Intent updateService = new Intent(context,
							AppUpdateService.class);
					context.startService(updateService);
				}
				registerDevice(context);
				Toast.makeText(context, "网络为非wifi状态,下载应用将耗费您的流量~",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(context, "网络不可用,请您检查网络~", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 将设备注册项服务器
	 * 
	 */
	private void registerDevice(Context context) {
		// Push registration is started only while DeviceService holds no device registration.
		if (DeviceService.regDevice == null) {
			PushManager.startWork(context, 0,
					"YOUR_PUSH_API_KEY");
		}
	}
}
