package com.fenmera.appmarket.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenmera.appmarket.inet.MessageTackle;
import com.fenmera.appmarket.utils.HandlerConstant;

public class HandlerMsgTackle  extends Handler {
	private MessageTackle tackle;
	
	// Bound to the main looper, so it can be made on a thread without one (OkHttp's callbacks).
	public HandlerMsgTackle() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		// 1 is success, -1 failure and 2 error; other codes are ignored.
		switch (msg.what) {
		case HandlerConstant.SUCCESS:
			tackle.success(msg);
			break;
		case HandlerConstant.FAILURE:
			tackle.failure(msg);
			break;
		case HandlerConstant.ERROR:
			tackle.error(msg);
			break;

		default:
			break;
		}
	}
	public void setMessageTackle(MessageTackle tackle) {
		// A null argument is ignored, so the earlier tackle stays in place.
		if (tackle != null) {
			this.tackle = tackle;
		}
	}
}
