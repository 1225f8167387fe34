package com.fenmera.appmarket.domain;

import android.graphics.Bitmap;

/**
 * An APK file found on the storage; size is its length in bytes as a decimal string, state the
 * label shown for it.
 */
public class UnInstallApk {

	private boolean check;
	private Bitmap icon;
	private String name;
	private String size;
	private String state;
	private String version;
	private String path;

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
