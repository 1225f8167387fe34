/*
 * Serves two modes chosen by the boolean "qq" extra. A plain account login is handed to UserInfo,
 * whose success, error and failure callbacks close the progress dialog. A QQ bind posts name and
 * password to the bind URL directly. The bind reply arrives on an OkHttp thread and becomes a
 * SUCCESS or ERROR message for LAHandler, which shows the toast on the main thread and, on
 * success, records the bind in the "tencent" preferences and closes the page. Coming from
 * registration, the account field is prefilled from the "ur" extra.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.BaseDomain;
import com.fenmera.appmarket.domain.UserInfo;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.ToastUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 登录页面和绑定页面的Activity
 * 
 */
public class LoginActivity extends Activity implements UserInfo.LoginCallBack {

	@ViewInject(value = R.id.btn_back)
	private Button btn_back;

	@ViewInject(value = R.id.et_account)
	private EditText et_account;

	@ViewInject(value = R.id.et_pwd)
	private EditText et_pwd;

	@ViewInject(value = R.id.btn_login)
	private Button btn_login;

	// 登录或绑定用户信息工具类
	UserInfo userInfo;
	// OkHttpClient实例
	OkHttpClient client = APPMarketApplication.client;

	// 状态栏颜色
	private StateBarTop barTop = new StateBarTop();
	private Context mContext;
	// dialog
	private AlertDialog alertDialog;
	// QQ状态值
	private static final int ERROR = 0;
	private static final int SUCCESS = 1;
	// 资源文件对象
	private Resources res;

	HandlerMsgTackle handler = new HandlerMsgTackle();
	
	/**
	 * Holds the activity only weakly, so a late network reply does not keep a closed page in
	 * memory; a reply arriving after the page is collected is dropped.
	 */
	LAHandler laHandler = new LAHandler(this);
	// 是否是绑定
	private boolean isBindQQ ;
	
	/**
	 * Private preferences file "tencent"; LAHandler writes TENCENT_IS_BIND here after a successful
	 * bind.
	 */
	private SharedPreferences sp_tencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userInfo = new UserInfo(this);
		userInfo.setLoginCallBack(this);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_login);
		res = this.getResources();
		ViewUtils.inject(this);
		sp_tencent = getSharedPreferences("tencent", MODE_PRIVATE);
		
		btn_back.setText("登陆");
		// 上下文对象
		mContext = this;
		Intent intent = getIntent();
		// After registration the account is prefilled and focus moves to the password field.
		boolean fromRegister = intent.getBooleanExtra("register", false);
		if (fromRegister) {
			String name = intent.getStringExtra("ur");
			et_account.setText(name);
			et_pwd.requestFocus();
		}
		// Bind mode keeps the same form but relabels the login button; btn_login then routes to
		// bindQQ instead of login.
		isBindQQ = intent.getBooleanExtra("qq",false);
		if(isBindQQ){
			btn_login.setText(res.getString(R.string.bind));
		}
	}

	@OnClick(value = { R.id.tv_register })
	public void tv_register(View view) {
		startActivity(new Intent(this, RegisterActivity.class));
	}

	@OnClick(value = { R.id.btn_login })
	public void btn_login(View view) {
		// isBindQQ is read once in onCreate, so the mode stays fixed for the life of the page.
		if(!isBindQQ){
			login();
		}else if(isBindQQ){
			bindQQ();
		}
	}

	private void bindQQ() {
		String qqID = et_account.getText().toString();
		String pwd = et_pwd.getText().toString();
		
		// Both fields must be non-empty. Unlike login, no progress dialog is shown here, and one
		// toast covers either missing field.
		if(!TextUtils.isEmpty(qqID)&&!TextUtils.isEmpty(pwd)){
			// POST 请求携带参数传入到服务器
			RequestBody body = new FormEncodingBuilder()
					.add("name", qqID)
					.add("password", pwd)
					.build();
			Request request = new Request.Builder().url(URLPaths.LURL_BIND_QQ)
					.post(body).build();

			// The callback runs on an OkHttp worker thread, so results reach the UI only through
			// laHandler.
			APPMarketApplication.client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
				@Override
				public void onResponse(Response response) throws IOException {
					// Only a 2xx reply whose code is "success" counts as bound. Any other code, or
					// a network failure, sends ERROR. A non-2xx reply only closes the body and
					// sends no message.
					if (response.isSuccessful()) {
						// 获得返回参数
						Gson gson = new Gson();
						BaseDomain domain = gson.fromJson(response.body().string(),BaseDomain.class);
						String code = domain.getCode();
						if ("success".equals(code)) {
							Message msg = new Message();
							msg.what = SUCCESS;
							laHandler.sendMessage(msg);
						} else {
							laHandler.sendEmptyMessage(ERROR);
						}
					} else {
						response.body().close();
					}
				}
				@Override
				public void onFailure(Request request, IOException e) {
					laHandler.sendEmptyMessage(ERROR);
				}
			});
		}else{
			ToastUtils.showCenter(mContext, res.getString(R.string.account_msg_advice), Toast.LENGTH_LONG);
		}
	}

	private void login() {
		// UI验证
		if ("".equals(et_account.getText().toString())) {
			Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
			Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
			et_account.startAnimation(shake);
		} else if ("".equals(et_pwd.getText().toString())) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
			et_pwd.startAnimation(shake);
		} else {
			// The dialog is shown before loginOrBind is called; mode 0 asks UserInfo to log in,
			// and the callbacks below dismiss the dialog.
			showDialog();
			userInfo.setName(et_account.getText().toString());
			userInfo.setPassword(et_pwd.getText().toString());
			// 登录操作
			userInfo.loginOrBind(0);
		}
	}

	@OnClick(value = { R.id.btn_back })
	public void btn_back(View view) {
		finish();
	}

	/**
	 * 显示dialog
	 */
	private void showDialog() {
		// setContentView is called after show because an AlertDialog installs its own layout when
		// it is first shown, which would replace a view set earlier.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		alertDialog = builder.create();
		alertDialog.show();
		View view = View.inflate(mContext, R.layout.dialog_update, null);
		((TextView) view.findViewById(R.id.tv_check)).setText("正在为您努力登陆...");
		alertDialog.setContentView(view);
	}

	// 成功回调
	@Override
	public void success(Object result) {
		// Unlike error and failure, this callback does not post to the UI thread; it closes the
		// dialog and the page directly.
		colseAlert();
		finish();
	}

	// 失败回调
	@Override
	public void error(Object result) {
		// Posted to the UI thread so the dialog and toast are touched there, whatever thread
		// UserInfo calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				colseAlert();
				Toast.makeText(mContext, "error", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 网络请求失败回调
	 */
	@Override
	public void failure(String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				colseAlert();
				Toast.makeText(mContext, "failure",Toast.LENGTH_SHORT).show();
			}
		});
	}

	// 关闭dialog
	private void colseAlert() {
		// Null until showDialog has run once.
		if (alertDialog != null)
			alertDialog.dismiss();
	}
	
	/**
	 * Created as a field on the main thread, so messages sent from the OkHttp callback are handled
	 * there.
	 */
	static class LAHandler extends Handler{
		WeakReference<LoginActivity> reference;
		
		LAHandler(LoginActivity activity){
			reference = new WeakReference<LoginActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case SUCCESS:
				ToastUtils.showCenter(activity, activity.res.getString(R.string.bind_success), Toast.LENGTH_SHORT);
				// commit writes synchronously before finish, so the flag is stored by the time the
				// page closes.
				SharedPreferences.Editor edit = activity.sp_tencent.edit();
				edit.putBoolean("TENCENT_IS_BIND", true);
				edit.commit();
				activity.finish();
				break;
			case ERROR:
				ToastUtils.showCenter(activity, activity.res.getString(R.string.net_error_advice), Toast.LENGTH_SHORT);
				break;
			}
		}
	}
}
