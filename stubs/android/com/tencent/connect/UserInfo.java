// Stand-in for the Tencent QQ SDK's UserInfo: with no QQ session there is no profile to fetch.
package com.tencent.connect;

import android.content.Context;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

	public UserInfo(Context context, Object token) {
	}

	public void getUserInfo(IUiListener listener) {
		listener.onError(new UiError());
	}
}
