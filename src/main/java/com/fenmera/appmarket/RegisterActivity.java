/*
 * Runs the account registration form. onCreate, and any tap on the code image, fetch a
 * verification-code image over the shared OkHttp client. The OK button checks the account,
 * password and confirmation on the device before posting the form. Network callbacks run off the
 * main thread, so they send their results as Messages to RAHandler, which shows errors, draws the
 * code image or opens LoginActivity. When LoginActivity returns, onActivityResult either passes
 * its result on to the caller or closes this screen.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.UserRegister;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.PersistentCookieStore;
import com.fenmera.appmarket.utils.ResourceUtil;
import com.fenmera.appmarket.utils.StringUtils;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class RegisterActivity extends Activity {
	@ViewInject(R.id.btn_back)
	private Button btnBack;
	@ViewInject(R.id.et_account)
	private EditText etAccount;
	@ViewInject(R.id.et_pwd)
	private EditText etPwd;
	@ViewInject(R.id.et_con_pwd)
	private EditText etConPwd;
	@ViewInject(R.id.et_check)
	private EditText etCheck;
	@ViewInject(R.id.iv_check)
	private ImageView ivCheck;
	@ViewInject(R.id.btn_ok)
	private Button btnOk;
	@ViewInject(R.id.cb_protocol)
	private CheckBox cbProtocol;
	@ViewInject(R.id.tv_protocol)
	private TextView tvProtocol;
	private Context mContext;
	/**
	 * These "what" codes are handled in RAHandler.handleMessage: USER_ERROR carries a String,
	 * USER_CHECK the raw image bytes, and USER_SUCCESS the parsed UserRegister.
	 */
	protected static final int USER_ERROR = 1;
	protected static final int USER_CHECK = 2;
	protected static final int USER_SUCCESS = 3;
	/**
	 * Messages that arrive after the activity has been collected are dropped by the null check in
	 * handleMessage.
	 */
	RAHandler handler = new RAHandler(this);
	private StateBarTop barTop = new StateBarTop();
	/**
	 * A static nested class holding only a weak reference, so messages still waiting in the queue
	 * don't keep the activity reachable.
	 */
	static class RAHandler extends Handler {
		WeakReference<RegisterActivity> mReference;

		public RAHandler(RegisterActivity activity) {
			mReference = new WeakReference<RegisterActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RegisterActivity activity = mReference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case USER_ERROR:
				Toast.makeText(activity.mContext, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				break;
			case USER_CHECK:
				byte[] bytes = (byte[]) msg.obj;
				// decodeByteArray returns null for bytes it cannot decode, and
				// setImageBitmap(null) then leaves the ImageView empty.
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				activity.ivCheck.setImageBitmap(bitmap);
				break;
			case USER_SUCCESS:
				UserRegister ur = (UserRegister) msg.obj;
				Toast.makeText(activity.mContext, ur.getError(),
						Toast.LENGTH_LONG).show();
				// The toast shows the getError() text from the server reply. LoginActivity then
				// receives the registered name under "ur" and the flag "register"=true, and its
				// reply for request code 0 comes back in onActivityResult.
				Intent intent = new Intent(activity.mContext,
						LoginActivity.class);
				intent.putExtra("ur", ur.getName());
				intent.putExtra("register", true);
				activity.startActivityForResult(intent, 0);
				break;
			}
		}
	}

	OkHttpClient client = APPMarketApplication.client;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With no result data this screen closes as well. With data, it finishes only when both
		// "name" and "url" are present, passing the same Intent back with result code 1; otherwise
		// it stays open.
		if (data == null) {
			finish();
		} else {
			String name = data.getStringExtra("name");
			String url = data.getStringExtra("url");
			if (name != null && url != null) {
				setResult(1, data);
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(),this);
		setContentView(R.layout.activity_register);
		ViewUtils.inject(this);
		mContext = this;
		String title = getIntent().getStringExtra("title");
		btnBack.setText(title);
		// The first code image is requested as soon as the form is built.
		loadCheck();
		cbProtocol.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK is enabled only while the protocol box is checked; until the first click, the
				// layout decides whether it is enabled.
				btnOk.setEnabled(cbProtocol.isChecked());
			}
		});
		// Shows the app name inside 《》 followed by the agreement label.
		tvProtocol.setText("《" + ResourceUtil.getString(mContext,R.string.app_name)+"用户协议》");
	}

	@OnClick(R.id.iv_check)
	public void iv_check(View v) {
		loadCheck();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	private void loadCheck() {
		// A new CookieManager backed by PersistentCookieStore and accepting all cookies is set on
		// the shared client before each image request. Any cookie the server sets with the code
		// image is therefore stored and sent with the later registration post on that client.
		PersistentCookieStore pcs = new PersistentCookieStore(this);
		CookieManager manager = new CookieManager(pcs,
				CookiePolicy.ACCEPT_ALL);
		client.setCookieHandler(manager);
		Request request = new Request.Builder().url(URLPaths.LURL_VALIDATECODE)
				.build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response res) throws IOException {
				// Only a successful response replaces the image; otherwise the body is closed and
				// the current image stays.
				if (res.isSuccessful()) {
					byte[] bytes = res.body().bytes();
					Message msg = handler.obtainMessage();
					msg.obj = bytes;
					msg.what = USER_CHECK;
					handler.sendMessage(msg);
				} else {
					res.body().close();
				}
			}

			@Override
			public void onFailure(Request request, IOException e) {
				// A network failure is reported by sending HandlerConstant.UNTACKLE to a new
				// HandlerMsgTackle, not to this activity's handler.
				new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
			}
		});
	}

	@OnClick(R.id.btn_back)
	public void btnBack(View v) {
		finish();
	}

	@OnClick(R.id.btn_ok)
	public void btnOk(View v) {
		// An empty code field stops here with a toast and a shake, before any other field is
		// checked.
		if ("".equals(etCheck.getText().toString())) {
			Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_LONG).show();
			Animation shake = AnimationUtils.loadAnimation(mContext,
					R.anim.shake);
			etCheck.startAnimation(shake);
			return;
		}
		boolean checkAccount = false;
		boolean isPhone = false;
		boolean isEmail = false;
		boolean checkPwd = false;
		boolean checkConfirm = false;
		// The account passes if either emailCheck or phoneCheck accepts it; if both do, the phone
		// branch below wins and the value is sent as "tel".
		String str = etAccount.getText().toString();
		/* 判断是否是邮箱 */
		if (StringUtils.emailCheck(str)) {
			checkAccount = true;
			isEmail = true;
		}
		/* 判断是否是手机号 */
		if (StringUtils.phoneCheck(str)) {
			checkAccount = true;
			isPhone = true;
		}
		/* 判断密码是否至少6位 */
		if (etPwd.getText().toString().length() >= 6) {
			checkPwd = true;
		}
		/* 验证两次密码是否一致 */
		if (etPwd.getText().toString().equals(etConPwd.getText().toString())) {
			checkConfirm = true;
		}
		// 获取设备Token
		String token = "";
		if (DeviceService.regDevice != null) {
			token = DeviceService.regDevice.getToken();
		}
		if (checkAccount && checkPwd && checkConfirm) {
			// 进行注册
			RequestBody formBody = null;
			// The two forms differ only in whether the account goes under "tel" or "email", and
			// nickname is always empty. Because checkAccount is true here, one of the two branches
			// has always set formBody.
			if (isPhone) {
				formBody = new FormEncodingBuilder()
						.add("password", etPwd.getText().toString())
						.add("nickname", "")
						.add("valCode", etCheck.getText().toString())
						.add("tel", etAccount.getText().toString())
						.add("token", token).build();
			} else if (isEmail) {
				formBody = new FormEncodingBuilder()
						.add("password", etPwd.getText().toString())
						.add("nickname", "")
						.add("valCode", etCheck.getText().toString())
						.add("token", token)
						.add("email", etAccount.getText().toString()).build();
			}
			Request request = new Request.Builder()
					.url(URLPaths.LURL_REGISTER).post(formBody).build();
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Response res) throws IOException {
					// A non-success HTTP status posts no message, so the user sees nothing; its body
					// is closed unread.
					if (res.isSuccessful()) {
						Gson gson = new Gson();
						UserRegister userRegister = gson.fromJson(res.body()
								.string(), UserRegister.class);
						// Only the code "error" is treated as failure; any other code, null
						// included, leads to the success path.
						if ("error".equals(userRegister.getCode())) {
							Message msg = handler.obtainMessage();
							msg.obj = userRegister.getError();
							msg.what = USER_ERROR;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = USER_SUCCESS;
							msg.obj = userRegister;
							handler.sendMessage(msg);
						}
						LogUtils.i(userRegister.toString());
					} else {
						res.body().close();
					}
				}

				@Override
				public void onFailure(Request request, IOException e) {
					new HandlerMsgTackle().sendEmptyMessage(HandlerConstant.UNTACKLE);
					LogUtils.i(e.getMessage());
				}
			});
		} else if (!checkAccount) {
			Toast.makeText(this, "请输入正确的手机号或邮箱", Toast.LENGTH_LONG).show();
			Animation shake = AnimationUtils.loadAnimation(mContext,
					R.anim.shake);
			etAccount.startAnimation(shake);
		} else if (!checkPwd) {
			Toast.makeText(this, "密码至少6位数", Toast.LENGTH_LONG).show();
			Animation shake = AnimationUtils.loadAnimation(mContext,
					R.anim.shake);
			etPwd.startAnimation(shake);
		} else if (!checkConfirm) {
			Animation shake = AnimationUtils.loadAnimation(mContext,
					R.anim.shake);
			etConPwd.startAnimation(shake);
			Toast.makeText(this, "两次密码不一致", Toast.LENGTH_LONG).show();
		}
	}
}
