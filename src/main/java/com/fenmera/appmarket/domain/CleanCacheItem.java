/*
 * Plain holder for one row; the values are shown as set and nothing is checked.
 */
package com.fenmera.appmarket.domain;

/**
 * One row of the clean-up screen; icon and infoIcon are drawable resource ids.
 */
public class CleanCacheItem {

	/**
	 * Defaults to 0 until setIcon is called, and 0 is not a valid resource id.
	 */
	private int icon;
	private int infoIcon;
	private String title;
	private String description;

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getInfoIcon() {
		return infoIcon;
	}

	public void setInfoIcon(int infoIcon) {
		this.infoIcon = infoIcon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
