/*
 * Accessor contract for a response made of a TagHotData list plus sign, code and update strings.
 */
package com.fenmera.appmarket.BO;

import com.fenmera.appmarket.domain.TagHotData;

import java.util.List;

public interface ITagHotBO {

	public List<TagHotData> getData();

	public String getSing();

	public String getCode();

	public String getUpdate();

	public void setData(List<TagHotData> data);

	public void setSign(String sign);

	public void setCode(String code);

	public void setUpdate(String update);

}
