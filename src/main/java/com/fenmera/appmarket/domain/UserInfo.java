/*
 * Runs account network calls on background threads and reports the results through listener
 * interfaces. loginOrBind() posts the stored name and password either to the login endpoint, with
 * the device push token if one is registered, or to the QQ bind endpoint. checkQQ() posts the
 * saved QQ openid and access token to the login endpoint to learn whether that QQ account is
 * bound. A successful login saves the returned name and head-picture URL in the login preferences.
 * A successful bind sets the bound flag in the tencent preferences. UserLoginState reads those
 * keys, and every callback runs on the worker thread.
 */
package com.fenmera.appmarket.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInfo {

	/**
	 * Type codes for loginOrBind; QQ_LOGIN starts no work there.
	 */
	public static final int BSRT_LOGIN = 0;
	public static final int BIND_QQ = 1;
	public static final int QQ_LOGIN = 2;

	private LoginCallBack loginCallBack;// 登录回调方法
	private CheckQQBindBsrtLinsener checkQQBindBsrtLinsener;// 检查QQ绑定监听器

	/**
	 * 设置检查QQ与Bsrt绑定的监听器
	 * 
	 * @param checkQQBindBsrtLinsener
	 */
	public void setCheckQQBindBsrtLinsener(
			CheckQQBindBsrtLinsener checkQQBindBsrtLinsener) {
		this.checkQQBindBsrtLinsener = checkQQBindBsrtLinsener;
	}

	private Context context;
	private String name;// 用户名
	private String password;// 用户密码
	private SharedPreferences sp;
	private SharedPreferences sp_tencent;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public UserInfo(Context context) {
		super();
		this.context = context;
		sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		sp_tencent = context.getSharedPreferences("tencent",
				Context.MODE_PRIVATE);
	}

	public UserInfo(Context context, String name, String password) {
		super();
		this.context = context;
		this.name = name;
		this.password = password;
		sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		sp_tencent = context.getSharedPreferences("tencent",
				Context.MODE_PRIVATE);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * 设置登录的回调方法
	 * 
	 * @param loginCallBack
	 */
	public void setLoginCallBack(LoginCallBack loginCallBack) {
		this.loginCallBack = loginCallBack;
	}

	/**
	 * 登录或绑定
	 * 
	 * @param type
	 *            :为0 登录浏思锐通 为1 绑定QQ 为2 登录QQ获取相关token信息
	 */
	public void loginOrBind(int type) {
		ExecutorService service = null;
		// An executor is built only for types that may submit a task; for QQ_LOGIN it stays null
		// and the switch never uses it.
		if (type != QQ_LOGIN) {
			service = Executors.newCachedThreadPool();
		}

		switch (type) {
		case BSRT_LOGIN:// 登录
			service.submit(new UserLoginTask());
			service.shutdown();
			break;
		case BIND_QQ:// 绑定QQ
			service.submit(new BindQQTask());
			service.shutdown();
			break;
		case QQ_LOGIN:// 登录QQ

			break;

		default:
			break;
		}
	}

	/**
	 * 检查QQ
	 */
	public void checkQQ() {
		// The Future from submit is dropped, so the Boolean result and any exception from call()
		// are never read; the caller learns the outcome only through the listener.
		ExecutorService service = Executors.newCachedThreadPool();
		service.submit(new CheckQQBindBsrtTask());
		service.shutdown();
	}

	class UserLoginTask implements Runnable {

		@Override
		public void run() {

			// 获取设备对象及id
			String token = "";
			// With no registered device, the token is sent as an empty string.
			if (DeviceService.regDevice != null) {
				token = DeviceService.regDevice.getToken();
			}
			RequestBody formBody = new FormEncodingBuilder()
					.add("name", name).add("password", password)
					.add("token", token).build();
			Request request = new Request.Builder().url(URLPaths.LURL_LOGIN)
					.post(formBody).build();
			try {
				Response response = APPMarketApplication.client.newCall(request)
						.execute();
				Gson gson = new Gson();
				UserRegister ur = gson.fromJson(response.body().string(),
						UserRegister.class);
				// With no login callback, the reply is parsed but nothing is saved; a code other
				// than error or success is ignored.
				if (loginCallBack != null) {
					if ("error".equals(ur.getCode())) {
						loginCallBack.error(ur);
					} else if ("success".equals(ur.getCode())) {
						// commit() writes synchronously before success is reported, so the
						// listener can read the new values at once.
						SharedPreferences.Editor edit = sp.edit();
						edit.putString("name", ur.getName());
						edit.putString("url", ur.getHeadpic());
						edit.commit();
						loginCallBack.success(ur);
					}
				}
			} catch (IOException e) {
				loginCallBack.failure(e.getMessage());
			}
		}
	}

	class BindQQTask implements Runnable {

		@Override
		public void run() {

			RequestBody formBody = new FormEncodingBuilder()
					.add("name", name).add("password", password).build();
			Request request = new Request.Builder()
					.url(URLPaths.LURL_BIND_QQ).post(formBody).build();
			try {
				Response res = APPMarketApplication.client.newCall(request)
						.execute();
				Gson gson = new Gson();
				BaseDomain domain = gson.fromJson(res.body().string(),
						BaseDomain.class);
				String code = domain.getCode();
				if (loginCallBack != null) {
					// Only success marks the account as bound; any other code goes to error.
					if ("success".equals(code)) {
						SharedPreferences.Editor edit = sp_tencent.edit();
						edit.putBoolean("TENCENT_IS_BIND", true);
						edit.commit();
						loginCallBack.success(domain);
					} else {
						loginCallBack.error(domain);
					}
				}
			} catch (IOException e) {
				loginCallBack.failure(e.getMessage());
			}
		}
	}

	class CheckQQBindBsrtTask implements Callable<Boolean> {

		private String openid;// 用户在腾讯的唯一标识
		private String access_token;// token

		public CheckQQBindBsrtTask() {
			// Read when the task is built, on the thread that calls checkQQ(); missing keys give
			// empty strings.
			this.openid = sp_tencent.getString("openid", "");
			this.access_token = sp_tencent.getString("access_token", "");
		}

		@Override
		public Boolean call() throws Exception {
			String token = "";
			if (DeviceService.regDevice != null) {
				token = DeviceService.regDevice.getToken();
			}
			RequestBody formBody = new FormEncodingBuilder()
					.add("openid", openid).add("access_token", access_token)
					.add("token", token).build();
			Request request = new Request.Builder().url(URLPaths.LURL_LOGIN)
					.post(formBody).build();
			try {
				Response response = APPMarketApplication.client.newCall(request)
						.execute();
				Gson gson = new Gson();
				UserRegister ur = gson.fromJson(response.body().string(),
						UserRegister.class);
				// A listener must be set before checkQQ(); without one the call ends in a
				// NullPointerException, which stays in the unread Future.
				if (checkQQBindBsrtLinsener == null) {
					throw new NullPointerException(
							"checkQQBindBsrtLinsener is null");
				} else {
					// On a success reply, sign 1 means bound and passes the reply to the listener.
					// Error, or success with any other sign, counts as unbound. Any other code
					// returns false without calling the listener.
					if ("error".equals(ur.getCode())) {
						checkQQBindBsrtLinsener.unBind();
						return false;
					} else if ("success".equals(ur.getCode())) {
						// 说明已经绑定
						if ("1".equals(ur.getSign())) {
							checkQQBindBsrtLinsener.bind(ur);
							return true;
						} else {
							checkQQBindBsrtLinsener.unBind();
							return false;
						}
					}
				}
			} catch (IOException e) {
				if (loginCallBack != null) {
					loginCallBack.failure(e.getMessage());
				}
				checkQQBindBsrtLinsener.unBind();
				return false;
			}
			return false;
		}
	}

	/**
	 * success and error get the parsed reply, a UserRegister for login and a BaseDomain for
	 * binding; failure gets the IO exception message.
	 */
	public interface LoginCallBack {
		void success(Object result);

		void error(Object result);

		void failure(String error);
	}

	/**
	 * 检查QQ是否绑定BSRT
	 * 
	 */
	public interface CheckQQBindBsrtLinsener {
		/**
		 * 绑定成功
		 * 
		 * @param ur
		 *            :相关响应数据
		 */
		void bind(UserRegister ur);

		/**
		 * 未绑定
		 */
		void unBind();
	}
}
