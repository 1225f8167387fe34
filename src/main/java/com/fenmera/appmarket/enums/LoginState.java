/*
 * Three login-state constants, declared in a fixed order.
 */
package com.fenmera.appmarket.enums;

public enum LoginState {
	LOGIN_BSRT,
	LOGIN_QQ,
	LOGIN_UN
}
