package com.fenmera.appmarket.domain;

/**
 * Common part of the server's JSON replies: the "code" key ("success" on success).
 */
public class BaseDomain {

	private String code;

	public String getCode() {
		return code;
	}

}
