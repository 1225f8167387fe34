package com.fenmera.appmarket.domain;

/**
 * A large file found on the storage; size is its length in bytes as a decimal string, source its
 * absolute path.
 */
public class BigFile {

	private String name;
	private String size;
	private String source;
	private boolean check;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

}
