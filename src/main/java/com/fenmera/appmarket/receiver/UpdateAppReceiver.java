/*
 * Forwards UpdateInfo from an update broadcast to the Handler given at construction. Only intents
 * whose action matches the action field are handled; the Serializable "list" extra is sent as the
 * message object with what set to 1.
 */
package com.fenmera.appmarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.fenmera.appmarket.domain.UpdateInfo;

public class UpdateAppReceiver extends BroadcastReceiver {

	private String action = "com.fenmera.updateinfo";
	private Handler handler;

	public UpdateAppReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (action.equals(intent.getAction())) {
			UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("list");
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = info;
			handler.sendMessage(msg);
		}
	}
}
