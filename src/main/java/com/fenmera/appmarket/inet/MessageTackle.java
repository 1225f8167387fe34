/*
 * Callbacks that receive an android.os.Message for success, failure or error outcomes.
 */
package com.fenmera.appmarket.inet;

public interface MessageTackle {
	void success(android.os.Message msg);

	void failure(android.os.Message msg);

	void error(android.os.Message msg);
}
