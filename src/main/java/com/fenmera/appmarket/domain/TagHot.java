/*
 * Acts both as the Gson model of the hot-tag reply (code, update, sign and a list of tag entries)
 * and as the object that fetches that reply. request() runs one blocking GET on a new worker
 * thread. The reply is parsed into a new TagHot, not into this instance, and that object is passed
 * to the registered callback on the worker thread.
 */
package com.fenmera.appmarket.domain;

import com.fenmera.appmarket.BIZ.ITagHotBIZ;
import com.fenmera.appmarket.BIZ.ITagHotCallBack;
import com.fenmera.appmarket.BO.ITagHotBO;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TagHot implements ITagHotBO, ITagHotBIZ {

	private String code;
	private String update;
	private String sign;
	private List<TagHotData> data;
	private ITagHotCallBack callBack;

	@Override
	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public void setUpdate(String update) {
		this.update = update;
	}

	@Override
	public String getUpdate() {
		return update;
	}

	@Override
	public void setSign(String sign) {
		this.sign = sign;
	}

	@Override
	public String getSing() {
		return sign;
	}

	@Override
	public void request() {
		// A new pool for each call; shutdown lets the task finish, after which its threads end.
		ExecutorService service = Executors.newCachedThreadPool();
		service.submit(new RequestTask());
		service.shutdown();
	}

	private class RequestTask implements Runnable {

		@Override
		public void run() {
			// Stays null unless the reply is 2xx and parses.
			ITagHotBO tag = null;// 存贮结果的标签云业务对象
			Request request = new Request.Builder().url(URLPaths.LURL_TAG_HOT)
					.build();
			try {
				// 同步请求，等待返回
				Response response = APPMarketApplication.client.newCall(request)
						.execute();
				if (response.isSuccessful()) {
					String string = response.body().string();
					Gson gson = new Gson();
					tag = gson.fromJson(string, TagHot.class);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Placed in finally so the callback fires on every outcome, with null after an IO
				// error or a non-2xx status.
				if (callBack != null) {
					callBack.callBack(tag);
				}
			}
		}
	}

	@Override
	public void setCallBack(ITagHotCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public List<TagHotData> getData() {
		return data;
	}

	@Override
	public void setData(List<TagHotData> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "TagHot [code=" + code + ", update=" + update + ", sign=" + sign
				+ ", data=" + data + ", callBack=" + callBack + "]";
	}

}
