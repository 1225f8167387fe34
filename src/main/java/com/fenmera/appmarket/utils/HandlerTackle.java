package com.fenmera.appmarket.utils;

/**
 * handler的处理接口
 */
public interface HandlerTackle {
	/** 更新UI元素 */
	int UPDATE_UI  = 0;
}
