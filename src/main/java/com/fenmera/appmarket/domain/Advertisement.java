package com.fenmera.appmarket.domain;

/**
 * One banner of the "ad" array: type "1" opens the app whose id is md5, image_large is the
 * banner image.
 */
public class Advertisement {

	private String type;
	private String md5;
	private String image_large;
	private String image_small;
	private String url;

	public Advertisement(String type, String md5, String image_large,
			String image_small, String url) {
		this.type = type;
		this.md5 = md5;
		this.image_large = image_large;
		this.image_small = image_small;
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public String getMd5() {
		return md5;
	}

	public String getImage_large() {
		return image_large;
	}

}
