/*
 * Plain holder for one process row, with no logic of its own. Until set, memsize is 0 and both
 * flags are false, so an unfilled entry reads as an unchecked system app.
 */
package com.fenmera.appmarket.domain;

import android.graphics.drawable.Drawable;

/**
 * A running app process of the process manager; memsize is in bytes, userTask false for
 * system apps.
 */
public class TaskInfo {

	private String packname;
	private String name;
	private Drawable icon;
	private long memsize;
	/**
	 * Selection state of the row, kept here so it survives the row's view being reused.
	 */
	private boolean checked;
	private boolean userTask;

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public long getMemsize() {
		return memsize;
	}

	public void setMemsize(long memsize) {
		this.memsize = memsize;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isUserTask() {
		return userTask;
	}

	public void setUserTask(boolean userTask) {
		this.userTask = userTask;
	}

}
