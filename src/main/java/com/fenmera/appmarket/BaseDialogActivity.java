/*
 * Template for dialog-style activities: onCreate sets the layout that setLay returns, then calls
 * init, then event; initAfter is an empty hook.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.os.Bundle;

/**
 * 
 * dialog基类
 * 
 * 
 */
public abstract class BaseDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(setLay());
		init();
		event();
	}

	public abstract int setLay();

	public abstract void init();

	public abstract void event();

	public void initAfter() {
	}
}
