/*
 * Converts strings to and from Base64 with Android's DEFAULT flags, taking bytes in the platform
 * charset.
 */
package com.fenmera.appmarket.utils;

import android.util.Base64;

public class Base64Utils {

	public static String getBase64(String str) {
		return new String(android.util.Base64.encode(str.getBytes(), Base64.DEFAULT));
	}
	public static String getFromBase64(String str) {
		return new String(android.util.Base64.decode(str.getBytes(), Base64.DEFAULT));
	}
}
