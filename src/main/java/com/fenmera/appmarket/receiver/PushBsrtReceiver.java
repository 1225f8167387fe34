package com.fenmera.appmarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.ClassIdentify;
import com.fenmera.appmarket.utils.ToastUtils;
import com.lidroid.xutils.util.LogUtils;

/**
 * 百度推送的广播接收者: 绑定成功后注册设备, 推送的应用id打开应用详情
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
		} else if ("com.baidu.android.pushservice.action.MESSAGE".equals(action)) {
			// 推送消息内容为应用id
			String message = intent.getStringExtra("message_string");
			try {
				Intent des = ToastUtils.jump2AppDesActivity(context,
						Integer.parseInt(message), ClassIdentify.PUSH_BSRT_RECEIVER);
				des.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(des);
			} catch (NumberFormatException e) {
				LogUtils.e("push message is no app id: " + message);
			}
		}
	}
}
