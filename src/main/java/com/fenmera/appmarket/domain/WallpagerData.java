package com.fenmera.appmarket.domain;

/**
 * One wallpaper album or picture of paper/list.
 */
public class WallpagerData {

	private String appid;
	private String smallImage;
	private String largeImage;
	private String createTime;
	private String updateTime;

	public String getAppid() {
		return appid;
	}

	public String getSmallImage() {
		return smallImage;
	}

	public String getLargeImage() {
		return largeImage;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

}
