/*
 * Dialog screen that runs a self-update check through UpdateSelf and closes itself depending on
 * the outcome. event registers this screen as UpdateSelf's callback and context; if check()
 * returns true, the dialog finishes at once. Otherwise it waits: noUpdate shows the up-to-date
 * toast and finishes, and complate finishes directly.
 */
package com.fenmera.appmarket;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.fenmera.appmarket.domain.UpdateSelf;

import java.util.concurrent.ExecutionException;

public class UpdateDialog extends BaseDialogActivity implements UpdateSelf.CallBack {
    private static final int NO_UPDATE = 0;

    @Override
    public int setLay() {
        return R.layout.dialog_updatesoft;
    }

    @Override
    public void event() {
        UpdateSelf self = new UpdateSelf();
        self.setCallBack(this);
        self.setContext(this);
        try {
            if (self.check()) {
                finish();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init() {

    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NO_UPDATE:
                Toast.makeText(getBaseContext(), "已经是最新版本!", Toast.LENGTH_SHORT)
                        .show();
                finish();
                break;
            }

        }

    };

    @Override
    public void complate() {
        finish();
    }

    @Override
    public void noUpdate() {
        // Goes through the handler so the toast and finish run on the thread the field was created
        // on, which is the activity's main thread.
        handler.sendEmptyMessage(NO_UPDATE);
    }
}
