/*
 * Sends a Handler a message carrying a fixed what and text built from MainActivity.serarchName. It
 * sends once at once and then every time ms, 3000 by default, on a one-thread scheduler.
 * serarchName is read again on each tick, so the text follows its latest value. start begins the
 * schedule and finish ends it for good.
 */
package com.fenmera.appmarket.domain;

import android.os.Handler;
import android.os.Message;

import com.fenmera.appmarket.MainActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CycleTask implements Runnable {
	
	private int what;
	private int time=3000;
	
	private Handler handler;
	private ScheduledExecutorService pool;
	
	public CycleTask(Handler handler,int what) {
		this.handler=handler;
		this.what=what;
		pool= Executors.newScheduledThreadPool(1);
	}
	
	public CycleTask(Handler handler,int what,int time) {
		this(handler, what);
		this.time=time;
	}
	
	public void start() {
		// Fixed rate: with the default, ticks fall at 0, 3000, 6000 ms and so on.
		pool.scheduleAtFixedRate(this, 0, time, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void run() {
		Message msg=handler.obtainMessage();
		msg.what=what;
		msg.obj="大家都在搜:"+MainActivity.serarchName;
		handler.sendMessage(msg);
	}
	
	public void finish(){
		// shutdownNow cancels the schedule; start cannot be used again after this.
		pool.shutdownNow();
	}
	
}
