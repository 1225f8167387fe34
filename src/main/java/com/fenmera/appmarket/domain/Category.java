package com.fenmera.appmarket.domain;

import java.io.Serializable;

/**
 * One category tile of category/list. type is only set on the grid's header and spacer entries;
 * it stays null for real categories.
 */
public class Category implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String mtypeCode;
	private String typeCode;
	private String image;
	private String type;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMtypeCode() {
		return mtypeCode;
	}

	public void setMtypeCode(String mtypeCode) {
		this.mtypeCode = mtypeCode;
	}

	public String getTypeCode() {
		return typeCode;
	}

	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
