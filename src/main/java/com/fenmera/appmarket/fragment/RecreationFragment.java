/*
 * Builds the side menu screen that shows the signed-in user's name and avatar and opens tools such
 * as contact backup, cache cleaning, update checks and settings. onCreateView registers a receiver
 * for the update-count action, sends that broadcast once, injects the annotated views, loads the
 * menu entries and calls loginShow. loginShow fills the header from the "login" preferences and,
 * if a saved QQ token exists, fetches the QQ profile in the background. Results from the login and
 * user-info screens arrive in onActivityResult and are matched on resultCode. Background callbacks
 * reach the UI only through the handler, and onStart repaints the header from UserLoginState every
 * time the fragment starts.
 */
package com.fenmera.appmarket.fragment;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.AppManagerActivity;
import com.fenmera.appmarket.CleanCacheActivity;
import com.fenmera.appmarket.DownloadActivity;
import com.fenmera.appmarket.LoginActivity;
import com.fenmera.appmarket.MainActivity;
import com.fenmera.appmarket.R;
import com.fenmera.appmarket.SettingActivity;
import com.fenmera.appmarket.UpdateDialog;
import com.fenmera.appmarket.UpdateSoftDialog;
import com.fenmera.appmarket.UserActivity;
import com.fenmera.appmarket.UserAdviceActivity;
import com.fenmera.appmarket.UserInfoActivity;
import com.fenmera.appmarket.domain.Connect;
import com.fenmera.appmarket.domain.ContactBackups;
import com.fenmera.appmarket.domain.LeftMenuInfo;
import com.fenmera.appmarket.domain.RestoreContact;
import com.fenmera.appmarket.domain.UserLoginState;
import com.fenmera.appmarket.domain.UserRegister;
import com.fenmera.appmarket.enums.LoginState;
import com.fenmera.appmarket.ui.CircularImage;
import com.fenmera.appmarket.ui.RippleView;
import com.fenmera.appmarket.utils.IntegrateUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RecreationFragment extends Fragment {

	@ViewInject(R.id.iv_icon)
	private CircularImage iv_icon;

	@ViewInject(R.id.tv_des)
	private TextView tv_des;

	@ViewInject(R.id.tv_new_msg)
	private TextView tv_new_msg;

	/**
	 * Menu entries built from the "login" preferences. Entry 0 receives the QQ nickname and
	 * avatar, and entry 8 supplies the feedback screen's title.
	 */
	private List<LeftMenuInfo> leftMenuInfos;

	private Context mContext;
	private SharedPreferences spLogin; //登陆标志

	private SharedPreferences sp_tencent;
	private Tencent mTencent;
	private UserInfo mInfo;
	private static final int qq_bind = 1;// 用户登陆QQ并且把qq号绑定手机账号,成功执行
	private static final int qq_unBind = 2;// 用户登陆了qq但是没有绑定到手机账号,或者登陆出错,
	private com.fenmera.appmarket.domain.UserInfo userInfo;
	private Resources resources;
	/**
	 * Created without a Looper argument, so it runs on the thread that built the fragment. This
	 * lets the worker thread in updateUserInfo and the QQ bind callbacks act on the UI. Code 10
	 * has no constant and marks that QQ profile data was saved.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case qq_bind:
				contactAction();
				break;
			case qq_unBind:
				Toast.makeText(mContext, "需要绑定示例账号", Toast.LENGTH_SHORT).show();
				Intent loginintent = new Intent(mContext, LoginActivity.class);
				loginintent.putExtra("qq", true);
				startActivity(loginintent);
				break;

			case 10:

				MainActivity.isThreadLogin = true;

				break;

			}
		}
	};

	/**
	 * ARGB colour that each rv_ click handler applies to its ripple, together with a 0.2 factor.
	 */
	private int color = 0xff2ba3ff;

	/**
	 * Action string shared by the broadcast sent in onCreateView and the receiver's filter, so the
	 * two must stay equal.
	 */
	private static final String upateNumber = "com.fenmera.updatemsg";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {

		// The receiver is registered before the broadcast is sent so that this fragment receives
		// its own broadcast. Delivery is asynchronous on the main thread after onCreateView
		// returns, so tv_new_msg is already injected when onReceive uses it.
		numberReceiver = new UpateNumberReceiver();
		IntentFilter filter = new IntentFilter(upateNumber);
		getActivity().registerReceiver(numberReceiver, filter);
		Intent  intent= new Intent(upateNumber);
		getActivity().sendBroadcast(intent);
		View view = inflater.inflate(R.layout.fragment_recreation, container,
				false);
		// mContext must be assigned before any of the preference lookups below.
		mContext = getActivity();

		LogUtils.e("onCreateView");
		spLogin = mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
		sp_tencent = mContext.getSharedPreferences("tencent", Context.MODE_PRIVATE);
		resources = getResources();
		// Binds the @ViewInject fields and the @OnClick methods. loginShow must come after this
		// because it writes to tv_des and iv_icon.
		ViewUtils.inject(this, view);

		LeftMenuInfo info = new LeftMenuInfo();
		leftMenuInfos = info.getLeftMenuInfos(mContext.getSharedPreferences(
				"login", Context.MODE_PRIVATE));
		userInfo = new com.fenmera.appmarket.domain.UserInfo(mContext);

		loginShow();

		return view;
	}

	@OnClick(R.id.tv_des)
	public void tv_des(View view) {

		login();
	}

	@OnClick(R.id.iv_icon)
	public void iv_icon(View view) {

		login();
	}

	/**
	 * The header is replaced only when both the stored name and url are non-empty; otherwise the
	 * layout's default stays. A QQ session is rebuilt only when all three saved token fields are
	 * non-empty.
	 */
	private void loginShow() {

		String name = spLogin.getString("name", "");
		String url = spLogin.getString("url", "");
		if (!"".equals(name) && !"".equals(url)) {
			tv_des.setText(name);
			Picasso.with(mContext).load(url).into(iv_icon);
		}

		// 当前用户qq登陆是否成功
		String token = sp_tencent.getString("access_token", "");
		String openID = sp_tencent.getString("openid", "");
		String expires = sp_tencent.getString("expires_in", "");
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(openID) && !TextUtils.isEmpty(expires)) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
			mTencent.setOpenId(openID);
			mTencent.setAccessToken(token, expires);
			updateUserInfo();
		}
	}

	/**
	 * Asks for the QQ profile only when the session is valid. onComplete parses the result on a
	 * new thread and copies the nickname and figureurl_qq_2 into menu entry 0 and the "login"
	 * preferences, then posts code 10. The header views are not touched here.
	 */
	private void updateUserInfo() {

		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(final Object response) {

					new Thread() {
						@Override
						public void run() {
							JSONObject json = (JSONObject) response;
							// The check looks for "figureurl" but the code reads "figureurl_qq_2".
							// If either read key is missing, the JSONException is swallowed and
							// nothing is saved.
							if (json.has("figureurl")) {
								try {
									String tencent_head = json
											.getString("figureurl_qq_2");
									String tencent_name = json
											.getString("nickname");

									if (!TextUtils.isEmpty(tencent_name)
											&& !TextUtils.isEmpty(tencent_head)) {

										LeftMenuInfo menuInfo = leftMenuInfos
												.get(0);
										menuInfo.setName(tencent_name);
										menuInfo.setUrl(tencent_head);
										// 保存信息
										SharedPreferences sp = mContext
												.getSharedPreferences("login",
														Context.MODE_PRIVATE);
										SharedPreferences.Editor edit = sp.edit();
										edit.putString("name", tencent_name);
										edit.putString("url", tencent_head);

										edit.commit();
										handler.sendEmptyMessage(10);
									}

								} catch (JSONException e) {

								}
							}

						};

					}.start();

				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(mContext, mTencent.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	/**
	 * A stored name or MainActivity.isThreadLogin opens UserInfoActivity with request 0. Otherwise
	 * UserActivity opens with request 1. Either way the result comes back to onActivityResult.
	 */
	private void login() {
		Intent intent = new Intent();
		String name = spLogin.getString("name", "");

		if (!"".equals(name)) { // 本地存储过用户名
			intent.setClass(mContext, UserInfoActivity.class);
			startActivityForResult(intent, 0);
		} else {
			if (MainActivity.isThreadLogin) {
				intent.setClass(mContext, UserInfoActivity.class);
				startActivityForResult(intent, 0);
			} else {
				Intent loginIntent = new Intent(mContext, UserActivity.class);
				startActivityForResult(loginIntent, 1);
			}

		}

	}

	/**
	 * Only resultCode is examined, not requestCode. Code 2 is a login with url and name and awards
	 * user points. Code 3 is a logout and restores the default icon and text. Code 4 updates the
	 * avatar only. Code 6 is the QQ login outcome.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// 获取个人信息
		if (resultCode == 2) {
			String url = data.getStringExtra("url");
			String name = data.getStringExtra("name");

			tv_des.setText(name);
			Picasso.with(mContext).load(url).into(iv_icon);
			IntegrateUtils.addUserPoint(mContext);

		}
		// 获取退出信息
		else if (resultCode == 3) {
			iv_icon.setImageResource(R.drawable.left_login);
			tv_des.setText("登陆");

		}
		// 修改信息后,
		else if (resultCode == 4) {
			if (data != null) {
				String headPic = data.getStringExtra("headPic");
				if (headPic != null && !"".equals(headPic)) {
					Picasso.with(mContext).load(headPic).into(iv_icon);
				}

			}

		} else if (resultCode == 6) {

			// 更新显示
			if (data == null) {
				// With no data, the "tencent" preferences are cleared, so the next loginShow finds
				// no token and skips rebuilding a QQ session.
				Toast.makeText(mContext, "登陆失败", Toast.LENGTH_SHORT).show();
				SharedPreferences sharedPreferences = mContext
						.getSharedPreferences("tencent", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.clear();
				edit.commit();
			} else {
				String url = data.getStringExtra("url");
				String name = data.getStringExtra("name");

				// Either value empty only shows the failure toast. Unlike the null case, the saved
				// token is kept.
				if (TextUtils.isEmpty(url) || TextUtils.isEmpty(name)) {
					Toast.makeText(mContext, "登陆失败", Toast.LENGTH_SHORT).show();

				}

				else {

					// Setting this flag sends later header taps in login to UserInfoActivity, even
					// though no name is stored.
					MainActivity.isThreadLogin = true;
					Picasso.with(mContext).load(url).into(iv_icon);
					tv_des.setText(name);

				}
			}
		}

	}

	@OnClick(R.id.rv_0)
	public void rv_0(View view) {

		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);

		NotificationManager mNotifyManager = (NotificationManager) mContext
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);

		// Connect gets the notification service and a fresh builder so it can report progress in
		// the notification area.
		Connect connect = new Connect(mNotifyManager, mBuilder, resources,
				mContext, 11);
		connect.startContact();

	}

	// 清除缓存
	@OnClick(R.id.rv_1)
	public void rv_1(View view) {

		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);

		startActivity(new Intent(mContext, CleanCacheActivity.class));
	}

	// 软件更新
	@OnClick(R.id.rv_2)
	public void rv_2(View view) {

		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);

		Intent intent = new Intent();
		intent.setClass(mContext, UpdateSoftDialog.class);
		// Started through mContext, which is the host activity, rather than the fragment.
		mContext.startActivity(intent);

	}

	// 应用管理
	@OnClick(R.id.rv_3)
	public void rv_3(View view) {

		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);

		startActivity(new Intent(mContext, AppManagerActivity.class));
	}

	// 下载记录
	@OnClick(R.id.rv_4)
	public void rv_4(View view) {
		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);
		startActivity(new Intent(mContext, DownloadActivity.class));
	}

	// 备份或还原通讯录
	@OnClick(R.id.rv_5)
	public void rv_5(View view) {
		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);
		showContactDialog();

	}

	// 检查更新
	@OnClick(R.id.rv_6)
	public void rv_6(View view) {
		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);

		Intent intent = new Intent();
		intent.setClass(mContext,UpdateDialog.class);
		startActivity(intent);
	}

	// 设置
	@OnClick(R.id.rv_7)
	public void rv_7(View view) {
		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);

		startActivity(new Intent(mContext, SettingActivity.class));

	}

	// 意见反馈
	@OnClick(R.id.rv_8)
	public void rv_8(View view) {
		RippleView rippleView = (RippleView) view;
		rippleView.setRippleColor(color, 0.2f);

		// Requires at least nine menu entries; a shorter list throws IndexOutOfBoundsException
		// here.
		LeftMenuInfo leftMenuInfo = leftMenuInfos.get(8);
		Intent intent = new Intent();
		intent.setClass(mContext, UserAdviceActivity.class);
		intent.putExtra("title", leftMenuInfo.getName());

		startActivity(intent);
	}

	/**
	 * Order matters: index 0 backs up and index 1 restores. Index 2 ("cancel") matches no switch
	 * case in contactAction and only closes the dialog.
	 */
	private String[] items = { "备份通讯录", "还原通讯录", "取消" };

	/**
	 * With no login the user is sent to UserActivity, and an ordinary login goes straight to
	 * contactAction. A QQ login first checks the account binding asynchronously, and both
	 * callbacks are routed through the handler so the dialog or the bind prompt is shown on the
	 * handler's thread.
	 */
	private void showContactDialog() { // 先判断是否登陆,如果登陆,则显示对话框,如果没登陆,则弹出登陆界面

		UserLoginState userLoginState = new UserLoginState(mContext);
		LoginState loginState = userLoginState.getLoginState();

		if (loginState == LoginState.LOGIN_UN) {

			Toast.makeText(mContext, "您还未登录,请先登录", Toast.LENGTH_SHORT).show();

			Intent intent = new Intent(mContext, UserActivity.class);
			startActivityForResult(intent, 1);

		} else if (loginState == LoginState.LOGIN_QQ) {// 验证qq是否绑定了账号
			userInfo.setCheckQQBindBsrtLinsener(new com.fenmera.appmarket.domain.UserInfo.CheckQQBindBsrtLinsener() {

				@Override
				public void unBind() {// 用户登陆了qq但是没有绑定到手机账号

					handler.sendEmptyMessage(qq_unBind);

				}

				@Override
				public void bind(UserRegister ur) {// 用户登陆qq并且把qq号绑定手机账号,成功执行

					handler.sendEmptyMessage(qq_bind);

				}
			});
			userInfo.checkQQ();

		} else {// 用户登陆普通用户名

			contactAction();
		}

	}

	/**
	 * One notification builder is shared by whichever task is chosen. Backup uses ContactBackups'
	 * factory and init before start, while restore takes its dependencies in the constructor.
	 */
	private void contactAction() {
		final NotificationManager mNotifyManager = (NotificationManager) mContext
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		final NotificationCompat.Builder contactBuilder = new NotificationCompat.Builder(mContext);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("通讯录备份");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
				case 0:
					Toast.makeText(mContext, "通讯录备份开始,请在通知中心查看备份状态",
							Toast.LENGTH_LONG).show();
					ContactBackups backups = ContactBackups.createContactBackups();
					backups.init(mContext, mNotifyManager, contactBuilder);
					backups.start();

					break;
				case 1:
					Toast.makeText(mContext, "通讯录还原开始,请在通知中心查看备份状态",
							Toast.LENGTH_LONG).show();
					RestoreContact contact = new RestoreContact(mContext,
							mNotifyManager, contactBuilder);
					contact.start();
					break;
				}

			}
		});
		builder.show();
	}

	/**
	 * nameAndUrl holds the name at index 0 and the avatar url at index 1. The header changes only
	 * when both are non-empty.
	 */
	@Override
	public void onStart() {

		super.onStart();
		UserLoginState userLoginState = new UserLoginState(mContext);
		LoginState loginState = userLoginState.getLoginState();

		if (loginState != LoginState.LOGIN_UN) {
			String[] nameAndUrl = userLoginState.getUserInfo();

			if (TextUtils.isEmpty(nameAndUrl[1]) || TextUtils.isEmpty(nameAndUrl[0])) {

			} else {
				Picasso.with(mContext).load(nameAndUrl[1]).into(iv_icon);
				tv_des.setText(nameAndUrl[0]);

			}

		}

	}

	/**
	 * Shows the size of MainActivity.data as a badge. An empty or null list leaves the badge
	 * unchanged rather than hiding it.
	 */
	class UpateNumberReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (upateNumber.equals(action)) {
				if (MainActivity.data != null && MainActivity.data.size() > 0) {
					int size = MainActivity.data.size();
					tv_new_msg.setVisibility(View.VISIBLE);
					tv_new_msg.setText(size + "");
				}
			}
		}

	}

	UpateNumberReceiver numberReceiver;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView.
		mContext.unregisterReceiver(numberReceiver);
	}

}
