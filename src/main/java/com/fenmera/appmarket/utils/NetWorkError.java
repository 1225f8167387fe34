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
	public List<View> views = new ArrayList<View>();
	private View inflate;
	
	public void showError(Context context,ViewGroup rootView,View... view) {
		for (View view2 : view) {
			view2.setVisibility(View.GONE);
			views.add(view2);
		}
		inflate = View.inflate(context, R.layout.no_network, null);
		btn = (Button) inflate.findViewById(R.id.btn);
		iv = (ImageView) inflate.findViewById(R.id.iv);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootView.addView(inflate, params);
	}
	public void showView() {
		for (View view2 : views) {
			view2.setVisibility(View.VISIBLE);
		}
		views.clear();
	}
	public void removeView(ViewGroup rootView) {
		rootView.removeView(inflate);
	}
}
