/*
 * Receives the ITagHotBO result passed back through ITagHotBIZ.setCallBack.
 */
package com.fenmera.appmarket.BIZ;

import com.fenmera.appmarket.BO.ITagHotBO;

public interface ITagHotCallBack {
	
	public void callBack(ITagHotBO bo);

}
