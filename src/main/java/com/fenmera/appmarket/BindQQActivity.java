/*
 * Screen for binding a QQ account: it injects two text fields and keeps a Resources handle. The
 * back button closes it, and the bind button reads both fields.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class BindQQActivity extends Activity {
	@ViewInject(R.id.et_ensure)
	private EditText et_ensure;
	@ViewInject(R.id.et_frist)
	private EditText et_frist;
	private Resources resources;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_qq);
		// Injection must follow setContentView, so the annotated fields find their views in the
		// inflated layout.
		ViewUtils.inject(this);
		resources = getResources();
		
	}
	@OnClick(R.id.btn_back)
	public void btn_back(View view){
		finish();
	}
	@OnClick(R.id.btn_bind)
	public void btn_bind(View view){
		et_ensure.getText().toString();
		et_frist.getText().toString();
	}
	
	
}
