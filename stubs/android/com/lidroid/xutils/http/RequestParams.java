// Stand-in for xUtils 2's RequestParams: the form fields of a request (a null value is sent as empty).
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<String[]> bodyParams = new ArrayList<String[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value == null ? "" : value });
	}

	/** name/value pairs in the order they were added. */
	public List<String[]> getBodyParams() {
		return bodyParams;
	}
}
