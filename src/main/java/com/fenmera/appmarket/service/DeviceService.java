package com.fenmera.appmarket.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fenmera.appmarket.HomeActivity;
import com.fenmera.appmarket.domain.RegDevice;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class DeviceService extends IntentService {
	OkHttpClient client = APPMarketApplication.client;
	public static RegDevice regDevice;

	public DeviceService() {
		super(DeviceService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String push_code = intent.getStringExtra("push_code");
		String channel_id = intent.getStringExtra("channel_id");

		if (null != push_code && null != channel_id) {
			regDevice(push_code, channel_id);
		}
	}
	/**
	 * 设备注册
	 * 
	 * @param push_code
	 * @param channel_id
	 */
	private void regDevice(String push_code, String channel_id) {

		TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		String device_code = tm.getDeviceId();
		// 设备注册信息
		String system = "android";
		String versions = "";
		String phone_model = Build.MODEL;
		String phone_brand = Build.BRAND;
		String resolution = HomeActivity.screenWidth + "x"
				+ HomeActivity.screenHeight;
		String api_level = Build.VERSION.SDK_INT + "";

		// 获取当前程序版本号
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			versions = packInfo.versionCode + "";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		RequestBody body = new FormEncodingBuilder()
				.add("system", system)
				.add("device_code", device_code == null ? "" : device_code)
				.add("versions", versions)
				.add("push_code", push_code)
				.add("channel_id", channel_id)
				.add("phone_model", phone_model)
				.add("phone_brand", phone_brand)
				.add("resolution", resolution)
				.add("api_level", api_level)
				.build();
		Request request = new Request.Builder().url(URLPaths.LURL_DEVICE_REGISTER)
				.post(body).build();
		try {
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				Gson gson = new Gson();
				regDevice = gson
						.fromJson(response.body().string(), RegDevice.class);
			}
		} catch (IOException e) {
			LogUtils.i(e.getMessage());
		}

	}
}
