/*
 * Shared message codes for Handler messages; IntegrateUtils sends SUCCESS.
 */
package com.fenmera.appmarket.utils;

public interface HandlerConstant {
	int SUCCESS  = 1;
	int ERROR  = 2;
	/** 服务器错误 */
	int FAILURE  = -1;
	int UNTACKLE  = -5;
}
