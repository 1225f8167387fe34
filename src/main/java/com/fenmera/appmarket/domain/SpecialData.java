package com.fenmera.appmarket.domain;

/**
 * One topic of category/collection; mtypeCode is the code its apps are requested with.
 */
public class SpecialData {

	private String name;
	private String image;
	private String time;
	private String mtypeCode;

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getTime() {
		return time;
	}

	public String getMtypeCode() {
		return mtypeCode;
	}

}
