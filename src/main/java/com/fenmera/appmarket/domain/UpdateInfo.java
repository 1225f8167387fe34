package com.fenmera.appmarket.domain;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of apps/isUpdateVersion. Carried in Intent extras, so it holds its own code (BaseDomain
 * is not serializable); AppUpdateActivity re-serialises it and reads code and data.
 */
public class UpdateInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private List<UpdateData> data;

	public List<UpdateData> getData() {
		return data;
	}

}
