/*
 * Only the error text is added to the inherited code.
 */
package com.fenmera.appmarket.domain;

/**
 * Reply of comment/say.
 */
public class CommitComment extends BaseDomain {

	private String error;

	public String getError() {
		return error;
	}

}
