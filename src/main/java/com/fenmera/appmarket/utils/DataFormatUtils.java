package com.fenmera.appmarket.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DataFormatUtils {

	/**
	 * Milliseconds since the epoch as an HTTP date (RFC 1123), e.g. 0 gives
	 * "Thu, 01 Jan 1970 00:00:00 GMT".
	 */
	public static String MS2GMT(long millis) {
		SimpleDateFormat format = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(millis));
	}
}
