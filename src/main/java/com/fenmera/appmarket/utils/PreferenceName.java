/*
 * Names and keys for stored preferences, grouped under the LOGIN and TENCENT prefixes.
 */
package com.fenmera.appmarket.utils;

/**
 * Preference 名称
 */
public interface PreferenceName {
	String LOGIN = "login";
	String LOGIN_NAME = "name";
	String LOGIN_URL = "url";
	
	String TENCENT = "tencent";
	String TENCENT_ACCESS_TOKEN = "access_token";
	String TENCENT_OPENID = "openid";
	String TENCENT_EXPIRES_IN = "expires_in";
	String TENCENT_IS_BIND = "TENCENT_IS_BIND"; 
	String TENCENT_LOGIN = "TENCENT_LOGIN"; 
}
