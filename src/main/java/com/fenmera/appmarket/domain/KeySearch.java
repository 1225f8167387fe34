package com.fenmera.appmarket.domain;

import java.util.List;

/**
 * Reply of apps/search read for the search suggestions; total is the number of pages, page
 * the page of this reply.
 */
public class KeySearch extends BaseDomain {

	private List<KeySearchData> data;
	private String total;
	private String page;

	public List<KeySearchData> getData() {
		return data;
	}

	public String getTotal() {
		return total;
	}

	public String getPage() {
		return page;
	}

}
