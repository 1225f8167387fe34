/*
 * Shared static cookie store that stays null until some code assigns it.
 */
package com.fenmera.appmarket.utils;

import java.net.CookieStore;

/**
 * 用户Cookie类，供所有请求使用
 */
public class UserCookie {	
	public static CookieStore cookieStore;
}
