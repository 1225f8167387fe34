package com.fenmera.appmarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmera.appmarket.service.DeviceService;

/**
 * 百度推送的广播接收者: 绑定成功后注册设备
 */
public class PushBsrtReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.baidu.android.pushservice.action.RECEIVE".equals(action)) {
			// 绑定结果: error_msg 为 0 表示成功
			if ("method_bind".equals(intent.getStringExtra("method"))
					&& intent.getIntExtra("error_msg", -1) == 0) {
				Intent service = new Intent(context, DeviceService.class);
				service.putExtra("push_code", intent.getStringExtra("user_id"));
				service.putExtra("channel_id", intent.getStringExtra("channel_id"));
				context.startService(service);
			}
		}
	}
}
