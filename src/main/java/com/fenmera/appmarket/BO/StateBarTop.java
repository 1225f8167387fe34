package com.fenmera.appmarket.BO;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.fenmera.appmarket.BIZ.IStateBarTop;

/**
 * Makes the status bar translucent where the platform has it (API 19 and later).
 */
public class StateBarTop implements IStateBarTop {

	@Override
	public void setTranslucentStatus(Window window, Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

}
