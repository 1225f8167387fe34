package com.fenmera.appmarket.domain;

/**
 * One comment of comment/list (item of Comment.data).
 */
public class Recommended {

	private String content;
	private String name;
	private String time;

	public String getContent() {
		return content;
	}

	public String getName() {
		return name;
	}

	public String getTime() {
		return time;
	}

}
