/*
 * Shows the signed-in user's profile screen (name, avatar and points) and handles log-out and
 * avatar upload. The static flag MainActivity.isThreadLogin picks the account kind. When it is
 * false, the name and avatar URL come from the "login" preferences and the points are fetched over
 * HTTP with the stored cookie string. When it is true, the token saved in the "tencent"
 * preferences rebuilds a Tencent session, and the QQ user-info call supplies the nickname and
 * avatar. HTTP and SDK callbacks run off the main thread and report to UIAHandler by message code,
 * 0 for points and 10 for the QQ profile, which then updates the views. Log-out ends the screen
 * with result 3, and a finished avatar upload sets result 4 carrying the new URL.
 */
package com.fenmera.appmarket;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.Integrate;
import com.fenmera.appmarket.domain.UserHead;
import com.fenmera.appmarket.domain.UserLoginState;
import com.fenmera.appmarket.enums.LoginState;
import com.fenmera.appmarket.ui.CircularImage;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.PersistentCookieStore;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心界面
 */

public class UserInfoActivity extends Activity {

	/**
	 * Fields marked ViewInject are null until ViewUtils.inject runs in onCreate. iv_icon is public
	 * because the handler and the result code also set it.
	 */
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	@ViewInject(R.id.iv_icon)
	public CircularImage iv_icon;
	@ViewInject(R.id.lv)
	private ListView lv;
	@ViewInject(R.id.tv_integral)
	private TextView tv_integral;
	@ViewInject(R.id.tv_name)
	private TextView tv_name;
	/**
	 * 界面主体ListView数据
	 */
	private List<String> list = new ArrayList<String>();
	/**
	 * The "login" preferences hold the name and avatar URL shown here. clearCookie wipes the whole
	 * file.
	 */
	private SharedPreferences sp;
	/**
	 * Only assigned when the screen opens for a QQ account.
	 */
	private SharedPreferences sp_tencent;
	/**
	 * Built in onCreate only when all three stored token values exist. Log-out creates one on
	 * demand if it is still null.
	 */
	private Tencent mTencent;
	private UserInfo mInfo;
	/**
	 * 用户QQ互联获得的个人信息
	 */
	String tencentName;
	String tencentUrl;
	/**
	 * Passed to Tencent.createInstance both when restoring the session and when logging out.
	 */
	private String tencentID="YOUR_QQ_APP_ID";
	private StateBarTop barTop = new StateBarTop();
	/**
	 * 上下文
	 */
	Context mContext;
	/**
	 * Created during field initialisation, which happens on the main thread, so handleMessage runs
	 * where views may be touched.
	 */
	UIAHandler handler = new UIAHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_userinfo);
		// Must run before any injected view is used below.
		ViewUtils.inject(this);

		sp = getSharedPreferences("login", MODE_PRIVATE);

		// The adapter wraps the same list instance that getData returns, so rows appear only if
		// that list is filled.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.item_userinfo, R.id.tv, getData());
		lv.setAdapter(adapter);
		mContext = this;
		// 获取用户登陆后的积分信息
		if (!MainActivity.isThreadLogin) {
			addUserPoint(mContext);
		}
		btn_back.setText(" 个人中心");

		//如果是腾讯的账号
		if (MainActivity.isThreadLogin) {
			sp_tencent = getSharedPreferences("tencent", MODE_PRIVATE);
			String token = sp_tencent.getString("access_token","");
			String openID = sp_tencent.getString("openid","");
			String expires = sp_tencent.getString("expires_in", "");
			// If any stored value is empty, no session is built, updateUserInfo is skipped and the
			// points label keeps its layout text.
			if (!TextUtils.isEmpty(token)&&!TextUtils.isEmpty(openID)&&!TextUtils.isEmpty(expires)) {
				mTencent = Tencent.createInstance(tencentID,getApplicationContext());
				mTencent.setOpenId(openID);
				mTencent.setAccessToken(token, expires);
				updateUserInfo();
				// Placeholder text until handler message 10 replaces it.
				tv_integral.setText("我的积分:查询中...");
			}
		} else {
			String name = sp.getString("name", ""); // 用户名
			tv_name.setText(name);
			String url = sp.getString("url", ""); // 头像URL
			// An empty URL means no saved avatar, so the layout's image stays.
			if (!"".equals(url)) {
				Picasso.with(mContext).load(url).into(iv_icon);
			}
			tv_integral.setText("我的积分:查询中...");
		}

	}

	@Override
	@TargetApi(9) // OKHttp Cookies in 2.3-
	protected void onStart() {
		super.onStart();

		// A new cookie manager replaces the handler on the client shared through
		// APPMarketApplication, so every request made with that client is affected.
		CookieManager cookieManager = new CookieManager(
				new PersistentCookieStore(mContext), CookiePolicy.ACCEPT_ALL);
		APPMarketApplication.client.setCookieHandler(cookieManager);
	}

	/** 退出当前登陆的账号 */
	@OnClick(R.id.btn_loginout)
	@TargetApi(9)
	public void btn_loginout(View v) {
		// The negative button has an empty listener, so "取消" just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("是否需要退出")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The login state is read when the user confirms, not when the screen
						// opened.
						UserLoginState state=new UserLoginState(mContext);
						LoginState loginState=state.getLoginState();
						// 如果是官方账号退出
						if(loginState==LoginState.LOGIN_BSRT){
							// 设置退出的地址
							Request request = new Request.Builder().url(
									URLPaths.LURL_LOGOUT).build();
							// 设置CookieHandler
							APPMarketApplication.client
									.setCookieHandler(new CookieManager(
											new PersistentCookieStore(
													getApplicationContext()),
											CookiePolicy.ACCEPT_ALL));
							// 异步网络请求
							APPMarketApplication.client.newCall(request)
									.enqueue(new Callback() {

										@Override
										public void onResponse(Response res)
												throws IOException {
											// Any status closes the screen with result 3, as a
											// failure does: the local login data is already cleared.
											if (res.isSuccessful()) {
												LogUtils.i(res.body()
														.string());
												clearCookie();// 清除Cookie信息
												setResult(3);
												finish();
												// 开辟CookieStore 清除Cookie
												new PersistentCookieStore(
														mContext).removeAll();
											} else {
												res.body().close();
												setResult(3);
												finish();
											}

										}

										@Override
										public void onFailure(Request req,
												IOException e) {
											clearCookie();// 清除Cookie信息
											setResult(3);
											finish();
											// 开辟CookieStore 清除Cookie
											new PersistentCookieStore(mContext)
													.removeAll();
										}
									});
							
						}else if(loginState==LoginState.LOGIN_QQ){
							// 开辟CookieStore 清除Cookie
							new PersistentCookieStore(mContext)
									.removeAll();
							// mTencent is still null when onCreate found no stored token, so an
							// instance is made just to call logout.
							if (mTencent==null) {
								mTencent=Tencent.createInstance(tencentID, mContext);

							}
							mTencent.logout(mContext);
						    SharedPreferences tencentShare=getSharedPreferences("tencent", MODE_PRIVATE);
						    Editor tencentEdit=tencentShare.edit(); 
							tencentEdit.clear();
							tencentEdit.commit();
							// The result is set before finish so the caller receives 3.
							setResult(3);
							// Resetting the static flag makes MainActivity and the next onCreate
							// treat the user as not logged in with QQ.
							MainActivity.isThreadLogin=false;
							 finish();
						}
						// This runs for every login state, including one that matches neither
						// branch. For the site account it runs as soon as the request is queued,
						// before any reply arrives.
						clearCookie();// 清除Cookie信息
						SharedPreferences tencentShare=getSharedPreferences("tencent", MODE_PRIVATE);
						Editor tencentEdit=tencentShare.edit(); 
						tencentEdit.clear();
						tencentEdit.commit();
						// 开辟CookieStore 清除Cookie
						new PersistentCookieStore(mContext)
								.removeAll();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@OnClick(R.id.btn_back)
	public void btn_back(View v) {
		finish();
	}

	@OnClick(R.id.iv_icon)
	public void iv_icon(View v) {
		if (MainActivity.isThreadLogin) {
		} else {
			// Request code 10. For a QQ account the tap does nothing.
			startActivityForResult(new Intent(mContext,UserSettingActivity.class),10);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 20 and 30 both show and upload the Bitmap under "bitmap", and 30 shows a toast
		// instead when it is null. Code 40 only reports that the image could not be loaded. Any
		// other code, a cancel included, leaves the avatar as it was.
		if (20==resultCode) {
			Bitmap btm=data.getParcelableExtra("bitmap");
			iv_icon.setImageBitmap(btm);
			Toast.makeText(mContext, "设置成功", Toast.LENGTH_SHORT).show();
			uploadHead(btm);
		}else if (30==resultCode) {
			Bitmap bitmap=data.getParcelableExtra("bitmap");
			if (bitmap!=null) {
				iv_icon.setImageBitmap(bitmap);
				Toast.makeText(mContext, "设置成功", Toast.LENGTH_SHORT).show();
				uploadHead(bitmap);
			}else {
				Toast.makeText(mContext, "无法加载图片", Toast.LENGTH_SHORT).show();
			}
		}
		else if (40==resultCode) {
			Toast.makeText(mContext, "无法加载图片", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The upload is a multipart form with one image part.
	 */
	private static final MediaType MEDIA_TYPE_MULTIPART = MediaType
			.parse("multipart/form-data");
	private static final MediaType MEDIA_TYPE_IMG = MediaType
			.parse("image/*");

	/**
	 * The PNG is encoded at quality 100, and Android ignores that quality for PNG. It is sent in
	 * the "headpic" field with the saved cookie string as a header. On success the new URL is
	 * returned as result 4 and stored under "url", so the next onCreate loads it. Failures are
	 * only logged.
	 */
	private void uploadHead(Bitmap btm) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		btm.compress(Bitmap.CompressFormat.PNG, 100, bos);

		RequestBody body = new MultipartBuilder() //
				.type(MEDIA_TYPE_MULTIPART) //
				.addFormDataPart("headpic", "defult.png",
						RequestBody.create(MEDIA_TYPE_IMG, bos.toByteArray()))
				.build();
		Request request = new Request.Builder()
				.url(URLPaths.LURL_TOUPLOADPIC)
				.header("Cookie",
						new PersistentCookieStore(mContext).cookString)
				.post(body).build();
		
		APPMarketApplication.client.newCall(request).enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					Gson gson=new Gson();
					UserHead head=gson.fromJson(response.body().string(),UserHead.class);
					Intent intent=new Intent();
					intent.putExtra("headPic", head.getHeadpic());
					// Called from OkHttp's thread. The result reaches the caller only when this
					// screen finishes.
					setResult(4,intent);
					SharedPreferences sp =mContext.getSharedPreferences(
							"login", MODE_PRIVATE);
					Editor edit = sp.edit();
					edit.putString("url",head.getHeadpic());
					edit.commit();
				}else {
					LogUtils.i(response.code()+response.body().string());
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				LogUtils.i(e.getMessage());
			}
		});
	}

	/**
	 * 获取到当前登陆的积分
	 * 
	 * @param context
	 */
	private void addUserPoint(Context context) {
		// The Cookie header is set by hand from the stored string rather than left to the client's
		// cookie handler.
		Request request = new Request.Builder().url(URLPaths.LURL_POINTS)
				.header("Cookie", new PersistentCookieStore(context).cookString)
				.build();

		APPMarketApplication.client.newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response res) throws IOException {
				if (res.isSuccessful()) {
					Gson gson = new Gson();
					Integrate integrate = gson.fromJson(res.body().string(),
							Integrate.class);
					// Parsing happens on the worker thread. Only the points value goes to the main
					// thread, as message 0.
					Message msg = handler.obtainMessage();
					msg.what = 0;
					msg.obj = integrate.getPoints();
					handler.sendMessage(msg);
				} else {
					// A non-success status only closes the body, so the label keeps "查询中...".
					res.body().close();
				}

			}

			@Override
			public void onFailure(Request req, IOException e) {
				LogUtils.i(e.getMessage());
			}
		});
	}

	/** 获取QQ用户信息(昵称、头像) */
	private void updateUserInfo() {
		// Does nothing without a valid session, so the label keeps its placeholder.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {
				@Override
				public void onError(UiError e) {
				}

				@Override
				public void onComplete(final Object response) {
					// The response is read on a new thread. Message 10 is posted only when both
					// the avatar URL and the nickname are non-empty.
					new Thread() {
						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							// Presence is checked on "figureurl", but "figureurl_qq_2" and
							// "nickname" are read. If either is missing, JSONException is
							// swallowed and no message is sent.
							if (json.has("figureurl")) {
								try {
									tencentUrl = json
											.getString("figureurl_qq_2");
									tencentName = json.getString("nickname");
									if (!TextUtils.isEmpty(tencentUrl)&&!TextUtils.isEmpty(tencentName)) {
										handler.sendEmptyMessage(10); 
									 }
								} catch (JSONException e) {

								}
							}
						}

					}.start();

				}

				@Override
				public void onCancel() {
				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	/** 为主体的ListView提供的数据 */
	private List<String> getData() {
		return list;
	}

	/**
	 * Static, holding the activity weakly, so a pending message does not keep a finished screen in
	 * memory.
	 */
	static class UIAHandler extends Handler {
		WeakReference<UserInfoActivity> mReference;

		UIAHandler(UserInfoActivity activity) {
			mReference = new WeakReference<UserInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			UserInfoActivity activity = mReference.get();
			// 界面已被回收
			if (activity == null) {
				// Messages arriving after the activity is collected are dropped.
				super.handleMessage(msg);
				return;
			}
			switch (msg.what) {
			case 0:
				String msgStr = (String) msg.obj;
				// A null or empty points value shows the "查询中..." placeholder again.
				if (TextUtils.isEmpty(msgStr)) {
					msgStr = "查询中...";
				}
				activity.tv_integral.setText("我的积分:" + msgStr);
				break;
				
			case 10:
				/*
				 * 设置头像 姓名
				 */
				Picasso.with(activity).load(activity.tencentUrl)
				.into(activity.iv_icon);
				activity.tv_name.setText(activity.tencentName);
				// QQ accounts have no points, so this replaces the placeholder.
				activity.tv_integral.setText("三方登录暂无积分");
				break;

			
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/** 清除Cookie with SharePreference */
	private void clearCookie() {
		// Clears the entire "login" preferences, including the name and avatar URL, not only
		// cookie data. commit writes them synchronously.
		Editor edit = sp.edit();
		edit.clear();
		edit.commit();
	}
}
