/*
 * Accessor contract for an entry holding an id and a name, both strings.
 */
package com.fenmera.appmarket.BO;

public interface ITagHotDataBO {
	
	public String getId();

	public String getName();
	
	public void setId(String id);

	public void setName(String name);

}
