package com.fenmera.appmarket.domain;

/**
 * Reply of device/saveMobile: the device token sent with later requests.
 */
public class RegDevice {

	private String token;

	public String getToken() {
		return token;
	}

}
