/*
 * Contract for a request whose result goes to a callback that must be set before request is
 * called.
 */
package com.fenmera.appmarket.BIZ;

public interface ITagHotBIZ {
	
	public void setCallBack(ITagHotCallBack callBack);
	
	public void request();

}
