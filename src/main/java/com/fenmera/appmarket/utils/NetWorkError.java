/*
 * Swaps a screen's content for a no-network layout and back. showError hides the given views and
 * adds the error layout to the root, and showView and removeView undo those two steps separately.
 */
package com.fenmera.appmarket.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.fenmera.appmarket.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络错误布局
 */
public class NetWorkError {
	
	public Button btn;
	public ImageView iv;
	/**
	 * Holds the views hidden by showError until showView makes them visible again and empties the
	 * list.
	 */
	public List<View> views = new ArrayList<View>();
	private View errorView;
	
	public void showError(Context context,ViewGroup rootView,View... hiddenViews) {
		for (View view : hiddenViews) {
			view.setVisibility(View.GONE);
			views.add(view);
		}
		// Each call inflates a new error view; errorView keeps only the latest one, which is the
		// one removeView takes out.
		errorView = View.inflate(context, R.layout.no_network, null);
		// Exposed so the caller can configure the button and image after showError returns.
		btn = (Button) errorView.findViewById(R.id.btn);
		iv = (ImageView) errorView.findViewById(R.id.iv);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.addView(errorView, params);
	}
	public void showView() {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
		views.clear();
	}
	public void removeView(ViewGroup rootView) {
		rootView.removeView(errorView);
	}
}
