package com.fenmera.appmarket.domain;

import android.graphics.drawable.Drawable;

/**
 * An installed app of the app manager; version is its versionName, size code + data + cache in
 * bytes (set later from a binder thread).
 */
public class AppInfo {

	private String packname;
	private String version;
	private String appName;
	private Drawable appIcon;
	private boolean userApp;
	private long size;
	private boolean check;

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}

	public void setUserApp(boolean userApp) {
		this.userApp = userApp;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

}
