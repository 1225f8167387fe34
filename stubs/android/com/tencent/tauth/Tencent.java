// Stand-in for the Tencent QQ SDK's Tencent (QQ sign-in service): it signs nobody in. No session is
// ever valid, login answers onError at once, and there is no token to hand on.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Tencent {

	/** What login returns: sign-in is not available. */
	public static final int LOGIN_UNAVAILABLE = -1;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void setOpenId(String openId) {
	}

	public void setAccessToken(String accessToken, String expiresIn) {
	}

	public boolean isSessionValid() {
		return false;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		listener.onError(new UiError());
		return LOGIN_UNAVAILABLE;
	}

	public void logout(Context context) {
	}

	/** Only handed on to UserInfo; there is never a token. */
	public Object getQQToken() {
		return null;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public static void handleResultData(Intent data, IUiListener listener) {
	}
}
