/*
 * Holds the data for one row of a settings list: whether the row is a section title, its label,
 * whether it has a sliding switch, and an icon resource ID.
 */
package com.fenmera.appmarket.domain;

/*
 * 通用设置界面数据模型
 */
public class Setting {

	private boolean isTitle;
	private String name;
	private boolean sliding;
	private int ivId;

	public int getIvId() {
		return ivId;
	}

	public void setIvId(int ivId) {
		this.ivId = ivId;
	}

	public Setting() {
	}

	/**
	 * The icon ID stays 0 until setIvId is called.
	 */
	public Setting(boolean isTitle, String name, boolean sliding) {
		super();
		this.isTitle = isTitle;
		this.name = name;
		this.sliding = sliding;
	}

	public boolean isTitle() {
		return isTitle;
	}

	public void setTitle(boolean isTitle) {
		this.isTitle = isTitle;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSliding() {
		return sliding;
	}

	public void setSliding(boolean sliding) {
		this.sliding = sliding;
	}

}
