package com.fenmera.appmarket.domain;

import java.util.List;

/**
 * Reply of paper/list; total is the number of pages.
 */
public class Wallpaper extends BaseDomain {

	private String total;
	private String error;
	private List<WallpagerData> data;

	public String getTotal() {
		return total;
	}

	public String getError() {
		return error;
	}

	public List<WallpagerData> getData() {
		return data;
	}

}
