package com.fenmera.appmarket.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtils {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/** A Chinese mobile number: 11 digits starting with 13 to 19. */
	private static final Pattern PHONE = Pattern.compile("^1[3-9][0-9]{9}$");

	private static final Pattern MILLIS = Pattern.compile("^[0-9]+$");

	public static boolean emailCheck(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	public static boolean phoneCheck(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	/**
	 * A server time, milliseconds since the epoch, as a local date "yyyy-MM-dd HH:mm". Any other
	 * text is returned as it is, null as "".
	 */
	public static String strToDatestr(String time) {
		if (time == null) {
			return "";
		}
		if (!MILLIS.matcher(time).matches()) {
			return time;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		return format.format(new Date(Long.parseLong(time)));
	}
}
