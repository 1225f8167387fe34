/*
 * Toast helpers plus a builder for the intent that opens the app description screen.
 */
package com.fenmera.appmarket.utils;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.fenmera.appmarket.AppDescriptionActivity;

public class ToastUtils {
	Context context;
	/**
	 * True by default; setShow(false) makes show() do nothing.
	 */
	private boolean isShow = true;
	public ToastUtils(Context context) {
		this.context=context;
	}
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
	public void show() {
		if(isShow)
		Toast.makeText(context, "没有更多数据了", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only builds the intent, and the caller must start it; the target screen gets the position
	 * and className extras.
	 */
	public static Intent jump2AppDesActivity(Context mAppContext,int position,String className) {
		Intent intent = new Intent(mAppContext, AppDescriptionActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("className", className);
		return intent;
	}
	/**
	 * 居中显示toas
	 * @param context
	 * @param msg
	 * @param time
	 */
	public static void showCenter(Context context,String msg,int time){
		Toast toast = Toast.makeText(context, msg, time);
		// Centers the toast with zero x and y offset.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
