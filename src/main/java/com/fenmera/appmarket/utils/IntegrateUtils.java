/*
 * Asks the server to credit the logged-in user with points and reports any gain through the
 * application's handler. The request is queued asynchronously with the stored cookie string, and
 * failures are only logged.
 */
package com.fenmera.appmarket.utils;

import android.content.Context;
import android.os.Message;

import com.fenmera.appmarket.domain.Integrate;
import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class IntegrateUtils {

	/**
	 * Reassigned on every call and read later by the callback.
	 */
	private static APPMarketApplication app;

	public static void addUserPoint(Context mContext) {
		app = (APPMarketApplication) mContext.getApplicationContext();
		Request request = new Request.Builder()
				.url(URLPaths.LURL_POINTS)
				.header("Cookie",
						new PersistentCookieStore(mContext).cookString).build();
		APPMarketApplication.client.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onFailure(Request failedRequest, IOException e) {
				LogUtils.i(e.getMessage());
				
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				Message msg = app.handler.obtainMessage();
				msg.what = HandlerConstant.SUCCESS;
				if (response.isSuccessful()) {
					Gson gson = new Gson();
					Integrate json = gson.fromJson(response.body().string(),
							Integrate.class);
					// A message is sent only when addPoints is present and not "0"; for example
					// "5" sends text that mentions 5 points.
					if(json.getAddPoints()!=null&&!"0".equals(json.getAddPoints())){
						msg.obj = "新增"+json.getAddPoints()+"积分";
						app.handler.sendMessage(msg);
					}
				} else {
					response.body().close();
				}
			}
		});
	}
}
