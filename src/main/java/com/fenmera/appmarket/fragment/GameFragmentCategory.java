/*
 * Overrides both BaseFragment hooks, loadData and tackleError, with empty bodies.
 */
package com.fenmera.appmarket.fragment;

public class GameFragmentCategory extends BaseFragment{

	@Override
	public void loadData() {
		
	}

	@Override
	public void tackleError() {
		
	}

}
