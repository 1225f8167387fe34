package com.fenmera.appmarket.domain;

/**
 * One search suggestion (item of KeySearch.data): the app's display name.
 */
public class KeySearchData {

	private String apkName;

	public String getApkName() {
		return apkName;
	}

}
