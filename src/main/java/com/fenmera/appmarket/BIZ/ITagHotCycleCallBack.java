/*
 * Receives the text an ITagHotCycle hands to its registered callback.
 */
package com.fenmera.appmarket.BIZ;

public interface ITagHotCycleCallBack {
	
	public void callBack(String text);

}
