/*
 * Contract for applying a translucent status bar to an activity's window.
 */
package com.fenmera.appmarket.BIZ;

import android.app.Activity;
import android.view.Window;

public interface IStateBarTop {
	public void setTranslucentStatus(Window window, Activity activity);
}
