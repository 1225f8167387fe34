/*
 * Response bean that adds a messagePath string to BaseDomain's fields.
 */
package com.fenmera.appmarket.domain;

public class ContactRestore extends BaseDomain {
	private String messagePath;

	public String getMessagePath() {
		return messagePath;
	}

	public void setMessagePath(String messagePath) {
		this.messagePath = messagePath;
	}
}
