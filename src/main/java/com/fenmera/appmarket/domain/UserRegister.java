package com.fenmera.appmarket.domain;

/**
 * Reply of user/reg and user/login; sign "1" marks a QQ account bound to an own account.
 */
public class UserRegister extends BaseDomain {

	private String error;
	private String name;
	private String headpic;
	private String sign;

	public String getError() {
		return error;
	}

	public String getName() {
		return name;
	}

	public String getHeadpic() {
		return headpic;
	}

	public String getSign() {
		return sign;
	}

}
