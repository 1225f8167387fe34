/*
 * Before start() is called, the caller sets a context for reading the installed packages and any
 * callbacks. start() runs RequestTask on a new executor. RequestTask builds the form, blocks on
 * the HTTP call, and parses the reply into UpdateInfo. It then posts the result to the main
 * looper, so fromJson is written and both callbacks run on the main thread.
 */
package com.fenmera.appmarket.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fenmera.appmarket.engine.AppInfoProvider;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An installed package as sent to apps/isUpdateVersion (the fields Gson writes into the "info"
 * form field), and the worker that sends the whole list as AppUpdateService does, on a worker
 * thread. A reply with data is kept for getFromJson() and reported with A2SComplate(); close()
 * follows in every case. Both run on the main thread.
 */
public class Appinfo2Server {

	/**
	 * Only these three fields appear in the JSON, because Gson skips the transient fields below.
	 */
	private String packageName;
	private String versionCode;
	private String versionName;

	/**
	 * Must be set before start(), because RequestTask passes it to AppInfoProvider.
	 */
	private transient Context context;
	private transient CallBack callBack;
	private transient CloseCallBack closeCallBack;
	/**
	 * Stays null until a reply with non-null data arrives; it is written on the main thread just
	 * before A2SComplate() runs.
	 */
	private transient UpdateInfo fromJson;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public void setCloseCallBack(CloseCallBack closeCallBack) {
		this.closeCallBack = closeCallBack;
	}

	public UpdateInfo getFromJson() {
		return fromJson;
	}

	public void start() {
		// Each call makes its own executor; calling shutdown right after submit still lets the
		// submitted task finish.
		ExecutorService service = Executors.newCachedThreadPool();
		service.submit(new RequestTask());
		service.shutdown();
	}

	private class RequestTask implements Runnable {

		@Override
		public void run() {
			String json = new Gson().toJson(AppInfoProvider.getAppinfo2Server(context));
			// Until a device token is registered, the form carries an empty token.
			String token = "";
			if (DeviceService.regDevice != null) {
				token = DeviceService.regDevice.getToken();
			}
			RequestBody body = new FormEncodingBuilder().add("info", json)
					.add("token", token).build();
			Request request = new Request.Builder().url(URLPaths.LURL_UPDATE)
					.post(body).build();
			UpdateInfo info = null;
			try {
				// execute() blocks until the reply arrives, which is why this runs off the main
				// thread; an unsuccessful status leaves info null.
				Response res = APPMarketApplication.client.newCall(request).execute();
				if (res.isSuccessful()) {
					info = new Gson().fromJson(res.body().string(), UpdateInfo.class);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A final copy is needed because the posted Runnable captures it.
			final UpdateInfo result = info;
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					if (result != null && result.getData() != null) {
						fromJson = result;
						if (callBack != null) {
							callBack.A2SComplate();
						}
					}
					// Runs after a failure or an empty reply as well, so close() always follows a
					// request.
					if (closeCallBack != null) {
						closeCallBack.close();
					}
				}
			});
		}
	}

	public interface CallBack {
		void A2SComplate();
	}

	public interface CloseCallBack {
		void close();
	}

}
