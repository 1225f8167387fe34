package com.fenmera.appmarket.domain;

import java.util.List;

/**
 * Reply of category/collection: the topics.
 */
public class Special extends BaseDomain {

	private List<SpecialData> data;

	public List<SpecialData> getData() {
		return data;
	}

}
