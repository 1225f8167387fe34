package com.fenmera.appmarket.domain;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.fenmera.appmarket.NotifyCationActivity;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Gson target of the apps/version reply (update is "true" or "false", url the new APK), and the
 * "检查更新" worker that makes the same request as MainActivity's start-up check.
 */
public class UpdateSelf extends BaseDomain {

	private String update;
	private String updateContent;
	private String url;

	private transient Context context;
	private transient CallBack callBack;

	public String getUpdate() {
		return update;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public String getUrl() {
		return url;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Asks the server on a worker thread and waits for the reply. With a newer version the
	 * update screen (NotifyCationActivity) opens, complate() is called and true returned;
	 * otherwise noUpdate() is called and false returned. A network error ends in an
	 * ExecutionException.
	 */
	public boolean check() throws InterruptedException, ExecutionException {
		ExecutorService service = Executors.newSingleThreadExecutor();
		Future<UpdateSelf> future = service.submit(new CheckTask());
		service.shutdown();
		UpdateSelf reply = future.get();
		if (reply != null && "success".equals(reply.getCode())
				&& Boolean.valueOf(reply.getUpdate())) {
			Intent intent = new Intent(context, NotifyCationActivity.class);
			intent.putExtra("msg", reply.getUpdateContent());
			intent.putExtra("url", reply.getUrl());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			if (callBack != null) {
				callBack.complate();
			}
			return true;
		}
		if (callBack != null) {
			callBack.noUpdate();
		}
		return false;
	}

	private class CheckTask implements Callable<UpdateSelf> {

		@Override
		public UpdateSelf call() throws Exception {
			int versionCode = 0;
			try {
				versionCode = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			RequestBody body = new FormEncodingBuilder().add("system", "android")
					.add("version", String.valueOf(versionCode)).build();
			Request request = new Request.Builder().url(URLPaths.LURL_APP_VERSION)
					.post(body).build();
			Response res = APPMarketApplication.client.newCall(request).execute();
			if (res.isSuccessful()) {
				return new Gson().fromJson(res.body().string(), UpdateSelf.class);
			}
			return null;
		}
	}

	public interface CallBack {
		void complate();

		void noUpdate();
	}

}
