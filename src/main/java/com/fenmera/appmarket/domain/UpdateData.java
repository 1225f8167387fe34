package com.fenmera.appmarket.domain;

import java.io.Serializable;

/**
 * One updatable app of apps/isUpdateVersion: name is the package name, version the new
 * versionName, smallIcon the icon URL. AppUpdateActivity reads every field back from JSON.
 */
public class UpdateData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String apkName;
	private String apkpath;
	private String apkSize;
	private String smallIcon;
	private String version;
	private String starNum;

	public String getName() {
		return name;
	}

	public String getSmallIcon() {
		return smallIcon;
	}

}
