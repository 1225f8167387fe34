/*
 * Reports a download or install event to the server by posting the id, the type and the registered
 * device's token as a form to one endpoint. loadData reads params[0] and params[1], so it needs at
 * least two arguments. It blocks on OkHttp's execute, so it has to run off the main thread. The
 * reply is only logged. preData does nothing.
 */
package com.fenmera.appmarket.engine;

import com.fenmera.appmarket.inet.INetData;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.URLPaths;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class DownloadInstallRecord implements INetData {
	
	OkHttpClient client = APPMarketApplication.client;
	HandlerMsgTackle handler = new HandlerMsgTackle();
	@Override
	public void loadData(String... params) {
		RequestBody body = new FormEncodingBuilder()
		          .add("id", params[0])
		          .add("type", params[1])
		          .add("token",DeviceService.regDevice == null ?
		        		  "" : DeviceService.regDevice.getToken())
		          .build();
		  
		  Request request = new Request.Builder()
		      .url(URLPaths.LURL_DOWNINSTALL)
		      .post(body)
		      .build();
		  try {
			  Response response = client.newCall(request).execute();
			  if (response.isSuccessful()) {
				  LogUtils.i(response.body().string());
			  }else {
				  LogUtils.i(response.code() + "----");
			  }
		} catch (IOException e) {
			// A network failure is passed to the main-thread handler as UNTACKLE, and the message
			// is logged.
			handler.sendEmptyMessage(HandlerConstant.UNTACKLE);
			LogUtils.e(e.getMessage());
		}
		
	}

	@Override
	public void preData(String json) {
		
	}

}
