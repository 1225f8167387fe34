/*
 * Contract that takes ITagHotBO data through change, passes text to a registered callback and
 * stops on shutDown.
 */
package com.fenmera.appmarket.BIZ;

import com.fenmera.appmarket.BO.ITagHotBO;

public interface ITagHotCycle {
	
	public void setCallBack(ITagHotCycleCallBack callBack);
	
	public void change(ITagHotBO bo);
	
	public void shutDown();

}
