/*
 * Shows the ringtone page: it loads a fixed rank URL into a WebView with overview mode on, and the
 * back button closes the activity.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 
 * 铃声页面
 *
 */
public class AudioActivity extends Activity {
	private final String url = "http://pc.ijibao.com/rank";
	@ViewInject(R.id.wv)
	private WebView webView;
	@ViewInject(R.id.btn_back)
	private Button btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio);
		ViewUtils.inject(this);
		btn_back.setText("铃声");
		// Overview mode zooms the page out so its content width fits the WebView.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.loadUrl(url);
	}
	@OnClick(R.id.btn_back)
	public void btn_back(View view){
		finish();
	}

}
