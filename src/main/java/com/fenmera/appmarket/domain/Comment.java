package com.fenmera.appmarket.domain;

import java.util.List;

/**
 * Reply of comment/list; total is the number of pages, error the message of a failure.
 */
public class Comment extends BaseDomain {

	private List<Recommended> data;
	private String total;
	private String error;

	public List<Recommended> getData() {
		return data;
	}

	public String getTotal() {
		return total;
	}

	public String getError() {
		return error;
	}

}
