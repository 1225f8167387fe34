/*
 * Dialog screen whose init starts an Appinfo2Server run, with itself as context and as both
 * callbacks. close finishes the dialog. A2SComplate opens AppUpdateActivity, passing
 * server.getFromJson() as the "info" extra, and leaves this dialog open.
 */
package com.fenmera.appmarket;

import android.content.Intent;

import com.fenmera.appmarket.domain.Appinfo2Server;

public class UpdateSoftDialog extends BaseDialogActivity implements
        Appinfo2Server.CloseCallBack, Appinfo2Server.CallBack {
    private Appinfo2Server server;

    @Override
    public int setLay() {
        return R.layout.dialog_updatesoft;
    }

    @Override
    public void event() {

    }

    @Override
    public void init() {
        server = new Appinfo2Server();
        server.setContext(this);
        server.setCloseCallBack(this);
        server.setCallBack(this);
        server.start();
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void A2SComplate() {
        Intent intent = new Intent();
        intent.setClass(this, AppUpdateActivity.class);
        // server is set in init, so this relies on init having run before the callback arrives.
        intent.putExtra("info", server.getFromJson());
        startActivity(intent);
    }

}
