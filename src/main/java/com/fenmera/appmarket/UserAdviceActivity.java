/*
 * Feedback form: the user picks a category, types advice and a contact, and submits them to the
 * feedback URL. The chosen category is kept as an index string in btnCategory's tag;
 * categoryDialog sets it and btn_clear resets it. The network callback runs off the UI thread and
 * reports only by sending a Message to msgTackle, which onCreate wires to this activity as its
 * MessageTackle, and success, error and failure each show msg.obj as a toast.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenmera.appmarket.BO.StateBarTop;
import com.fenmera.appmarket.domain.BaseDomain;
import com.fenmera.appmarket.engine.HandlerMsgTackle;
import com.fenmera.appmarket.inet.MessageTackle;
import com.fenmera.appmarket.service.DeviceService;
import com.fenmera.appmarket.utils.APPMarketApplication;
import com.fenmera.appmarket.utils.HandlerConstant;
import com.fenmera.appmarket.utils.URLPaths;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class UserAdviceActivity extends Activity implements MessageTackle{
	
	private Button btnBack;
	private Button btnCategory;
	/**
	 * A label's array position is the type code that gets sent; for example, "功能建议" is sent as
	 * "3".
	 */
	private String[] categorys;
	
	@ViewInject(R.id.et_advice)
	private EditText et_advice;
	
	@ViewInject(R.id.et_contact)
	private EditText et_contact;
	private HandlerMsgTackle msgTackle;
	private StateBarTop barTop=new StateBarTop();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		barTop.setTranslucentStatus(getWindow(), this);
		setContentView(R.layout.activity_advice);
		ViewUtils.inject(this);
		msgTackle=new HandlerMsgTackle();
		msgTackle.setMessageTackle(this);
		
		// The caller's "title" extra becomes the back button text after a leading space; if the
		// extra is absent, string concatenation makes it " null".
		String title=getIntent().getStringExtra("title");
		
		btnBack=(Button) findViewById(R.id.btn_back);
		btnBack.setText(" "+title);
		btnCategory=(Button) findViewById(R.id.btn_category);
		
		categorys=new String[]{"默认","产品安装","产品使用","功能建议","bug反馈","无法下载","网络异常"};
		btnCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				categoryDialog();
				
			}
		});
		
		
	}
	
	@OnClick(R.id.btn_commit)
	public void btn_commit(View v){
		String token="";
		if(DeviceService.regDevice!=null){
			token=DeviceService.regDevice.getToken();
		}
		String type=(String) btnCategory.getTag();
		if(type==null||"".equals(type)){
			type="0";
		}
		RequestBody body=new FormEncodingBuilder()
		.add("token", token)
		.add("type", type)
		.add("content", et_advice.getText().toString())
		.add("contact", et_contact.getText().toString())
		.build();
		
		Request request=new Request.Builder()
		.post(body)
		.url(URLPaths.LURL_FEEDBACK)
		.build();
		
		APPMarketApplication.client.newCall(request).enqueue(new Callback() {						
			@Override
			public void onResponse(Response response) throws IOException {
				// A non-2xx response is shown as a network error.
				if (response.isSuccessful()) {					
					Gson gson=new Gson();
					BaseDomain baseDomain=gson.fromJson(response.body().string(), BaseDomain.class);
					// Only the code "success" counts as accepted; any other code is sent on as the
					// message text itself, so the error toast shows the raw code.
					if("success".equals(baseDomain.getCode())){
						Message msg=msgTackle.obtainMessage();
						msg.what=HandlerConstant.SUCCESS;
						msg.obj="提交成功,感谢您的宝贵建议!";
						msgTackle.sendMessage(msg);
					}else{
						Message msg=msgTackle.obtainMessage();
						msg.what=HandlerConstant.ERROR;
						msg.obj=baseDomain.getCode();
						msgTackle.sendMessage(msg);
					}
					
				}else{
					// The body is never read on this path, so it is closed here to release the
					// response.
					response.body().close();
					Message msg=msgTackle.obtainMessage();
					msg.what=HandlerConstant.FAILURE;
					msg.obj=getString(R.string.net_error_advice);
					msgTackle.sendMessage(msg);
				}
			}
			
			@Override
			public void onFailure(Request request, IOException e) {
				Message msg=msgTackle.obtainMessage();
				msg.what=HandlerConstant.FAILURE;
				msg.obj=e.getMessage();
				msgTackle.sendMessage(msg);
				
			}
		});
		
	}
	
	@OnClick(R.id.btn_back)
	public void btn_back(View v){
		finish();
	}
	/**
	 * The list always opens with index 0 preselected rather than the current choice. Picking an
	 * item stores its index as a string tag; for example, which 5 gives tag "5" and the text
	 * "无法下载".
	 */
	private void categoryDialog(){
		new AlertDialog.Builder(this)
		.setTitle("请选择")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(categorys, 0, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				btnCategory.setTag(which+"");
				btnCategory.setText(categorys[which]);
				dialog.dismiss();
			}
		})
		.setNegativeButton("取消", null)
		.show();
		
	}
	
	@OnClick(R.id.btn_clear)
	public void btn_clear(View v){
		et_advice.setText("");
		et_contact.setText("");
		btnCategory.setText("默认");
		btnCategory.setTag("0");
	}

	/**
	 * For a network failure the text shown is the IOException message; otherwise it is the string
	 * set in btn_commit's callback.
	 */
	@Override
	public void success(Message msg) {
		Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void error(Message msg) {
		Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void failure(Message msg) {
		Toast.makeText(this, (String)msg.obj, Toast.LENGTH_SHORT).show();
	}	
}
