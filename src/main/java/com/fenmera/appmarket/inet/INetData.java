/*
 * Contract for loading data from string parameters and handling a returned JSON string.
 */
package com.fenmera.appmarket.inet;

public interface INetData {
	void loadData(String... param);

	void preData(String jsonSTR);
}
