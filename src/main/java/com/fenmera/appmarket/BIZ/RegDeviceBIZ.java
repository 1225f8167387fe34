/*
 * Registers the device with the server and reports the token it gets back. regDevice gathers the
 * device id, model, brand, the screen size held in HomeActivity's static fields, the API level and
 * this app's version code, then posts them as a form on the shared client. A successful reply is
 * parsed into RegDevice and stored in the static DeviceService.regDevice, so other code reads it
 * from there. The call blocks on the network, which is why the class is also a Runnable: running
 * it on a worker thread keeps it off the UI thread. Set the callback before running to learn the
 * token.
 */
package com.fenmera.appmarket.BIZ;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.fenmera.appmarket.HomeActivity;
import com.fenmera.appmarket.domain.RegDevice;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class RegDeviceBIZ implements Runnable,
								     IRegDevice{
	
	private Context context;
	
	private RegDeviceBIZCallBack callBack;
	
	/**
	 * Optional; when it is null the result is kept only in DeviceService.regDevice.
	 */
	public void setCallBack(RegDeviceBIZCallBack callBack) {
		this.callBack = callBack;
	}
	
	public RegDeviceBIZ(Context context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		regDevice();
	}
	
	@Override
	public void regDevice() {
		// Stays empty unless a successful reply is parsed, so the callback gets an empty token
		// after any caught failure.
		String token = "";
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null; the form below sends an empty string in that case.
		String device_code = tm.getDeviceId();
		
		String phone_model = Build.MODEL;
		String phone_brand = Build.BRAND;
		// Relies on HomeActivity having stored the screen size first; for example, 1080 and 1920
		// give "1080x1920".
		String resolution = HomeActivity.screenWidth+"x"+HomeActivity.screenHeight;
		String api_level = Build.VERSION.SDK_INT+"";
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
			String versions = versionCode + "";
			
			RequestBody body = new FormEncodingBuilder()
						.add("system", "android")
						.add("device_code", device_code == null ? "" : device_code)
						.add("versions", versions)
						.add("phone_model", phone_model)
						.add("phone_brand", phone_brand)
						.add("resolution", resolution)
						.add("api_level", api_level)
						.build();

			Request request = new Request.Builder()
							.url(URLPaths.LURL_DEVICE_REGISTER)
							.post(body)
							.build();

			// Blocking execute on the shared client, so this must not run on the main thread.
			Response response = APPMarketApplication.client.newCall(request).execute();

			if (response.isSuccessful()) {
				Gson gson = new Gson();
				// The parsed object is shared through DeviceService's static field before the
				// token is read from it.
				DeviceService.regDevice = gson.fromJson(response.body().string(), RegDevice.class);
				token = DeviceService.regDevice.getToken();
			} else {
				// The unread body is closed so its connection is released.
				response.body().close();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			LogUtils.i(e.getMessage());
		}finally {
			// Runs on every path through the try, including the caught exceptions, so a waiting
			// caller is answered with the token or an empty string.
			if(callBack!=null){
				callBack.regDeviceBIZComple(token);
			}
		}
	}
	
	/**
	 * Receives the registration token, or an empty string when registration did not succeed.
	 */
	public interface RegDeviceBIZCallBack{
		
		public void regDeviceBIZComple(String token);
	}

}
