/*
 * Gives BaseFragment's loadData and tackleError hooks empty bodies, doing nothing.
 */
package com.fenmera.appmarket.fragment;

public class GameFragmentRecommend extends BaseFragment{

	@Override
	public void loadData() {
		
	}

	@Override
	public void tackleError() {
		
	}

}
