/*
 * The values are kept as read, with no parsing; expires_in stays a string rather than a number.
 */
package com.fenmera.appmarket.domain;

/**
 * The QQ sign-in reply.
 */
public class TencentInfo {

	private String openid;
	private String access_token;
	private String expires_in;

	public String getOpenid() {
		return openid;
	}

	public String getAccess_token() {
		return access_token;
	}

	public String getExpires_in() {
		return expires_in;
	}

}
