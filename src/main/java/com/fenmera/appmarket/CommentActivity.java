/*
 * Posts a user comment for the item named by the "type" and "id" intent extras. btn_commit rejects
 * empty text, then sends a form POST to URLPaths.LURL_SAY through the application's shared OkHttp
 * client, using cookies from a PersistentCookieStore. OkHttp runs the callback off the main
 * thread, so results become messages for the handler, which shows toasts and closes the screen
 * only on success.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fenmera.appmarket.domain.CommitComment;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.PersistentCookieStore;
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
import java.net.CookieManager;
import java.net.CookiePolicy;

public class CommentActivity extends Activity {
	@ViewInject(R.id.et_content)
	private EditText et_content;

	private Context mContext;

	private String id;
	private String type;
	/**
	 * Shared with the application, so the cookie handler set in btn_commit applies to its other
	 * callers too.
	 */
	OkHttpClient client = APPMarketApplication.client;
	/**
	 * Created on the main thread during field initialisation, so the toasts and finish() run
	 * there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case HandlerConstant.FAILURE:
				// For FAILURE, msg.obj is the HTTP status code, so a server error shows as "500
				// 网络不给力...".
				Toast.makeText(mContext, msg.obj + " 网络不给力,请稍后再试~",
						Toast.LENGTH_LONG).show();
				break;
			case HandlerConstant.ERROR:
				String mMsgStr = (String) msg.obj;
				Toast.makeText(mContext, mMsgStr, Toast.LENGTH_LONG).show();
				break;
			case HandlerConstant.SUCCESS:
				Toast.makeText(mContext, "评论成功,在去看看其他应用吧!", Toast.LENGTH_LONG)
						.show();
				// The screen closes only on success, so after an error the typed text stays for a
				// retry.
				finish();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		ViewUtils.inject(this);
		mContext = this;
		Intent intent = getIntent();
		// Read once here and sent unchanged as form fields; a missing extra stays null.
		type = intent.getStringExtra("type");
		id = intent.getStringExtra("id");
	}

	@OnClick(R.id.btn_commit)
	public void btn_commit(View view) {
		// Only exactly empty text is rejected; text made only of spaces is still sent.
		if ("".equals(et_content.getText().toString())) {
			Toast.makeText(mContext, "请输入评论内容", Toast.LENGTH_LONG).show();
			return;
		} else {
			// Replaced on every commit, so the request carries the cookies kept in the persistent
			// store and response cookies are saved back to it.
			CookieManager manager = new CookieManager(
					new PersistentCookieStore(getApplicationContext()),
					CookiePolicy.ACCEPT_ALL);
			client.setCookieHandler(manager);
			RequestBody build = new FormEncodingBuilder().add("type", type)
					.add("id", id).add("content", et_content.getText().toString())
					.build();
			Request request = new Request.Builder().url(URLPaths.LURL_SAY)
					.post(build).build();
			// Asynchronous: the method returns at once and the outcome arrives through the
			// callback.
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Response res) throws IOException {
					// isSuccessful covers 2xx codes; other codes skip parsing and become FAILURE.
					if (res.isSuccessful()) {
						Gson gson = new Gson();
						// The body is read once and parsed as CommitComment; a code of "success"
						// means the server accepted the comment, and any other code passes its
						// error text to ERROR.
						CommitComment commitComment = gson.fromJson(res.body()
								.string(), CommitComment.class);
						String code = commitComment.getCode();
						if ("success".equals(code)) {
							handler.sendEmptyMessage(HandlerConstant.SUCCESS);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = HandlerConstant.ERROR;
							msg.obj = commitComment.getError();
							handler.sendMessage(msg);
						}
						LogUtils.i(commitComment.toString());
					} else {
						Message msg = handler.obtainMessage();
						msg.what = HandlerConstant.FAILURE;
						msg.obj = res.code();
						handler.sendMessage(msg);
					}
				}

				@Override
				public void onFailure(Request req, IOException e) {
					// Network failures go as UNTACKLE to a new HandlerMsgTackle rather than to
					// this activity's handler.
					new HandlerMsgTackle()
							.sendEmptyMessage(HandlerConstant.UNTACKLE);
					LogUtils.i(e.getMessage());
				}
			});
		}
	}
}
