/*
 * Declares the backup and restore action strings as constants; its onReceive does nothing with any
 * broadcast it receives.
 */
package com.fenmera.appmarket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ContactReceiver extends BroadcastReceiver {
	public static final String ACTION_BACKUP = "com.fenmera.appmarket.backup";
	public static final String ACTION_RESTORE = "com.fenmera.appmarket.restore";
	public void onReceive(Context context, Intent intent) {
	}
}
