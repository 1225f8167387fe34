/*
 * Works out the current login state from the login and tencent preferences, and reads back the
 * saved user name and head-picture URL.
 */
package com.fenmera.appmarket.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenmera.appmarket.enums.LoginState;

public class UserLoginState {

	private SharedPreferences spLogin;
	private SharedPreferences sp_tencent;
	private Context context;

	public UserLoginState(Context context) {
		this.context = context;
		this.spLogin = context.getSharedPreferences("login",
				Context.MODE_PRIVATE);
		this.sp_tencent = context.getSharedPreferences("tencent",
				Context.MODE_PRIVATE);
	}

	private String getLoginName() {
		return spLogin.getString("name", "");
	}

	private boolean isTencentLogin() {
		return sp_tencent.getBoolean("TENCENT_LOGIN", false);
	}

	private boolean isTencentBind() {
		return sp_tencent.getBoolean("TENCENT_IS_BIND", false);
	}

	public LoginState getLoginState() {
		// The QQ flag wins: when TENCENT_LOGIN is true the state is LOGIN_QQ whatever name is
		// stored. A stored name with the flag false gives LOGIN_BSRT, and neither gives LOGIN_UN.
		if (!"".equals(getLoginName()) && !isTencentLogin()) {
			return LoginState.LOGIN_BSRT;
		} else if (isTencentLogin()) {
			return LoginState.LOGIN_QQ;
		} else {
			return LoginState.LOGIN_UN;
		}
	}

	public String[] getUserInfo() {
		spLogin = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		// Returns the name then the URL, each an empty string when not saved.
		return new String[] { spLogin.getString("name", ""),spLogin.getString("url", "")};
	}
}
