/*
 * Login screen offering QQ sign-in through the Tencent SDK, plus links to an account login screen
 * and to registration. A QQ click restores any saved openid and token into the Tencent instance
 * and starts a login only when that session is not valid. The SDK result comes back through
 * onActivityResult to loginListener, which stores the credentials in the "tencent" preferences,
 * posts them to the login URL and requests the QQ profile. A worker thread saves the nickname and
 * avatar URL to the "login" preferences, and UAHandler then closes the progress dialog and
 * finishes the activity on message 1; onStart also closes the screen whenever the stored login
 * state is not LOGIN_UN.
 */
package com.fenmera.appmarket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.TencentInfo;
import com.fenmera.appmarket.domain.UserLoginState;
import com.fenmera.appmarket.enums.LoginState;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.PersistentCookieStore;
import com.fenmera.appmarket.utils.ResourceUtil;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户及操作界面
 */
public class UserActivity extends Activity {

    @ViewInject(R.id.tv_des)
    TextView tv_des;
	@ViewInject(R.id.btn_back)
	Button btnBack;
	@ViewInject(R.id.btn_bsrt)
	Button btnBsrt;
	@ViewInject(R.id.tv_register)
	TextView tvRegister;
	/**
	 * Created lazily on the first QQ click; updateUserInfo does nothing while it is still null.
	 */
	private Tencent mTencent;
	private SharedPreferences tencentPre;
	private Context mContext;
	private UserInfo mInfo;	
	private String tencent_head;
	private String tencent_name;
	
	/**
	 * Built by showDialog; UAHandler cancels it for every message it handles, so results 1, -1 and
	 * -2 all dismiss it.
	 */
	private AlertDialog dialog;
	OkHttpClient client=APPMarketApplication.client;
	/**
	 * Created along with the activity on the main thread, so handleMessage runs there even when
	 * the profile worker thread sends 1, which lets it touch the dialog and call finish.
	 */
	UAHandler handler=new UAHandler(this);
	private StateBarTop barTop=new StateBarTop();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_user);
		ViewUtils.inject(this);
		mContext = this;	
		
		btnBack.setText(" 登陆");
        btnBsrt.setText(ResourceUtil.getString(mContext, R.string.app_name)+"账号登陆");
        tv_des.setText(ResourceUtil.getString(mContext, R.string.app_name)+"账号");
	}
	@SuppressLint("NewApi")
	private void sendMsg2Server(String token,String tencent_openId){
		RequestBody body=new FormEncodingBuilder()
		.add("access_token", token)
		.add("openid", tencent_openId)
		.build();
		Request request=new Request.Builder()
		.url(URLPaths.LURL_LOGIN)
		.post(body)
		.build();
		APPMarketApplication.client.setCookieHandler(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ALL));
		APPMarketApplication.client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {			
			@Override
			public void onResponse(Response response) throws IOException {
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
			}
		});
	}
	
	/**
	 * Runs only after BaseUiListener has rejected null or empty responses. initOpenidAndToken must
	 * come first: it puts the token on mTencent, and updateUserInfo does nothing unless
	 * mTencent.isSessionValid() is true. The same fields are parsed with Gson into TencentInfo and
	 * committed to the "tencent" preferences, where btn_qq reads them back so a later click can
	 * skip a fresh login.
	 */
	IUiListener loginListener=new BaseUiListener(){
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
			Gson gson=new Gson();
			TencentInfo info=gson.fromJson(values.toString(), TencentInfo.class);
			tencentPre = getSharedPreferences("tencent", Context.MODE_PRIVATE);
			String tencent_openId=info.getOpenid();
			String tencent_token=info.getAccess_token();
			SharedPreferences.Editor edit=tencentPre.edit();
			edit.putString("openid", tencent_openId);			
			edit.putString("access_token", tencent_token);
			edit.putString("expires_in", info.getExpires_in());
			edit.putBoolean("TENCENT_LOGIN", true);
			edit.commit();
			sendMsg2Server(tencent_token, tencent_openId);
			updateUserInfo();
		}
	};
	
	/**
	 * Every result is passed to the Tencent SDK with loginListener. In addition, request code
	 * 11101 shows the progress dialog, and request code 10100 with result code 10101 also hands
	 * the data to handleResultData. Results from LoginActivity or RegisterActivity (request code
	 * 0) go only through the first call.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);		
		if(requestCode==11101){
			showDialog();
		}else if(requestCode == 10100){
			if (resultCode == 10101) {
		    	Tencent.handleResultData(data, loginListener);
		    }
		}
	}
	
	/**
	 * Requests the QQ profile only when a Tencent instance exists and its session is valid;
	 * otherwise no message is sent.
	 */
	private void updateUserInfo() {
        if (mTencent != null && mTencent.isSessionValid()) {
            IUiListener listener = new IUiListener() {

                @Override
                public void onError(UiError e) {
                    
                }

                @Override
                public void onComplete(final Object response) {
                    // The response is handled on a new thread, so the synchronous commit() runs
                    // off the calling thread; the result reaches the UI only through handler
                    // message 1.
                    new Thread(){
                        
                        @Override
                        public void run() {
                            JSONObject json = (JSONObject)response;
                            // The profile is used only if it has "figureurl", yet the avatar is
                            // read from "figureurl_qq_2". A missing key makes getString throw
                            // JSONException, which is dropped, so nothing is saved and no message
                            // is sent.
                            if(json.has("figureurl")){
                                try {
                                    tencent_head = json.getString("figureurl_qq_2");
                                    tencent_name=json.getString("nickname");
                                    // Both values must be non-empty; for example, a blank nickname
                                    // means nothing is stored and the activity stays open.
                                    if (!"".equals(tencent_head) && !"".equals(tencent_name)) {
                                    	SharedPreferences sp=mContext.getSharedPreferences("login", Context.MODE_PRIVATE);
                                    	SharedPreferences.Editor edit = sp.edit();
                                    	edit.putString("name", tencent_name);
                                    	edit.putString("url", tencent_head);
                                    	edit.commit();
                                    	handler.sendEmptyMessage(1);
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
	
	/**
	 * Copies access_token, expires_in and openid onto mTencent only when all three are non-empty.
	 * A missing key makes getString throw; the exception is only logged and mTencent is left as it
	 * was.
	 */
	public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch(Exception e) {
        	LogUtils.i(e.getMessage());
        }
    }
	
	/**
	 * Restores the saved values only when none of the three is empty, so a partial record is
	 * ignored. login starts only when the resulting session is not valid; with a still-valid saved
	 * session the click does nothing further.
	 */
	@OnClick(R.id.btn_qq)
	public void btn_qq(View v){
		if (mTencent==null) {
			mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
		}
		tencentPre = getSharedPreferences("tencent", Context.MODE_PRIVATE);
		String tencent_openId=tencentPre.getString("openid", "");
		String tencent_token=tencentPre.getString("access_token", "");
		String tencent_expire=tencentPre.getString("expires_in", "");
		if (!TextUtils.isEmpty(tencent_openId)&&!TextUtils.isEmpty(tencent_token)&&!TextUtils.isEmpty(tencent_expire)) {
			mTencent.setOpenId(tencent_openId);
			mTencent.setAccessToken(tencent_token, tencent_expire);
		}
		if (!mTencent.isSessionValid()) {
			mTencent.login(UserActivity.this, "all", loginListener);
        }        
    }
	
	@OnClick(R.id.btn_back)
	public void btnBack(View v){
		finish();
	}
	
	
	@OnClick(R.id.btn_bsrt)
	public void btnBsrtLogin(View v){		
		Intent intent=new Intent(UserActivity.this,LoginActivity.class);
		startActivityForResult(intent, 0);
	}
	
	private void showDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("正在登陆...");
		dialog=builder.create();
		dialog.show();
	}
	
	/**
	 * Filters SDK login results: a null response, or a JSONObject with no keys, shows a failure
	 * toast and stops; anything else is passed to doComplete. Errors become handler message -1 and
	 * cancels become -2; only -1 shows a toast, but both close the dialog.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
        public void onComplete(Object response) {
            if (null == response) {
            	Toast.makeText(mContext, "登录失败",Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
            	Toast.makeText(mContext, "登录失败",Toast.LENGTH_SHORT).show();               
                return;
            }
            doComplete((JSONObject)response);
        }

        protected void doComplete(JSONObject values) {
        }

        @Override
        public void onError(UiError e) {
        	handler.sendEmptyMessage(-1);
        }

        @Override
        public void onCancel() {
        	handler.sendEmptyMessage(-2);
        }     
    }
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity alive.
	 */
	static class UAHandler extends Handler{
		WeakReference<UserActivity> reference;
		UAHandler(UserActivity activity){
			reference=new WeakReference<UserActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			UserActivity activity=reference.get();
			// the activity may already have been collected
			if (activity==null) {
				return;
			}
			// Cancelled for every message, including -2 and any unknown code that falls through to
			// default.
			if (activity.dialog!=null) {
				activity.dialog.cancel();
			}
			switch (msg.what) {
			case -1:
				Toast.makeText(activity, "登陆失败" , Toast.LENGTH_SHORT).show();
				break;
			case 1:
				if (activity.dialog!=null) {
					activity.dialog.cancel();
				}
				activity.finish();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The register screen receives the link's visible text under the "title" extra.
	 */
	@OnClick(R.id.tv_register)
	public void btnRegister(View v){
		Intent intent=new Intent(UserActivity.this,RegisterActivity.class);
		intent.putExtra("title", tvRegister.getText().toString());
		startActivityForResult(intent, 0);
		
	}
	
	
	/**
	 * Runs each time the screen becomes visible, including on return from LoginActivity or
	 * RegisterActivity, so any login state other than LOGIN_UN closes this screen.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		UserLoginState state=new UserLoginState(this);
		LoginState loginState=state.getLoginState();
		if(loginState!=LoginState.LOGIN_UN){
			finish();
		}
	}
}
