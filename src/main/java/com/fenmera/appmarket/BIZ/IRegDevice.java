/*
 * Contract for one action that registers the device, taking no arguments and returning nothing.
 */
package com.fenmera.appmarket.BIZ;

public interface IRegDevice {
	public void regDevice();
}
