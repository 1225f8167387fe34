/*
 * Shows the text passed in the launching Intent's "msg" extra and keeps its "url" extra. The
 * notify button passes that url to UpdateSelfService under the same "url" key, starts the service
 * and closes the screen. The cancel button only closes it.
 */
package com.fenmera.appmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenmera.appmarket.service.UpdateSelfService;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class NotifyCationActivity extends Activity {

    /**
     * Set once in onCreate and only passed on to the service; it is null when the launching Intent
     * had no "url" extra.
     */
    String url;
    @ViewInject(R.id.tv_content)
    private TextView tv_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifycation);
        ViewUtils.inject(this);
        Intent intent = getIntent();
        String msg = intent.getStringExtra("msg");
        url = intent.getStringExtra("url");
        tv_content.setText(msg);
    }

    @OnClick(R.id.btn_notify)
    public void btn_notify(View v) {
        Intent intent = new Intent(this, UpdateSelfService.class);
        intent.putExtra("url", url);
        startService(intent);
        finish();
    }

    @OnClick(R.id.btn_cancle)
    public void btn_cancle(View v) {
        finish();
    }
}
