/*
 * Plain id and name pair that fulfils the ITagHotDataBO contract; each method only reads or writes
 * its field.
 */
package com.fenmera.appmarket.domain;

import com.fenmera.appmarket.BO.ITagHotDataBO;

/**
 * One hot search tag (item of TagHot.data).
 */
public class TagHotData implements ITagHotDataBO {

	/**
	 * The id is kept as a string, exactly as it arrives.
	 */
	private String id;
	private String name;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

}
