// Stand-in for the Baidu push SDK's PushManager. There is no push service here: startWork answers at
// once with the bind result the service would send, so the app's registration can go on.
// Protocol: a broadcast to this package (setPackage) with action
//   "com.baidu.android.pushservice.action.RECEIVE" and extras
//   "method" = "method_bind", "error_msg" (int) = 0 (bound), "user_id", "channel_id" (Strings, made once
//   for this install and kept in the SharedPreferences file "baidu_push_standin").
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = context.getSharedPreferences("baidu_push_standin", Context.MODE_PRIVATE);
		String userId = sp.getString("user_id", null);
		String channelId = sp.getString("channel_id", null);
		if (userId == null || channelId == null) {
			UUID uuid = UUID.randomUUID();
			userId = Long.toString(uuid.getMostSignificantBits() & Long.MAX_VALUE);
			channelId = Long.toString(uuid.getLeastSignificantBits() & Long.MAX_VALUE);
			sp.edit().putString("user_id", userId).putString("channel_id", channelId).commit();
		}
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "method_bind");
		intent.putExtra("error_msg", 0);
		intent.putExtra("user_id", userId);
		intent.putExtra("channel_id", channelId);
		context.sendBroadcast(intent);
	}
}
