/*
 * Looks up a string resource by id through the given context's resources.
 */
package com.fenmera.appmarket.utils;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {
	public static String getString(Context context,int rId) {
		Resources res = context.getResources();
		return res.getString(rId);
	}
}
